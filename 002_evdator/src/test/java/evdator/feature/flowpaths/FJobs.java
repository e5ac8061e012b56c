package evdator.feature.flowpaths;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.gui.ValueField;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapInfo;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;

import evdator.EntryPointFactory;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.feature.GJobs;
import evdator.geom.GeomUtil;

/** What the flow path and AHS job tests share: clicks of the model view's tools on room faces, paths, errors. */
public final class FJobs
{
	private FJobs()
	{
	}

	/**
	 * A left click of the tool at p, with the faces of the rooms there snapped as the picker snaps them (room, face
	 * normal, component), the nearest first.
	 */
	public static void click(CursorTool tool, EvdatorData md, Point3d p) throws Exception
	{
		List<IsectInfo> snaps = new ArrayList<>();
		// Each room that findRooms reports becomes a face hit carrying its room, point, normal and
		// elements, kept in the order they are reported.
		GJobs.edt(() -> GeomUtil.findRooms(md, p, 1, () -> {}, r -> snaps.add(new IsectInfo(GeomType.FACE, r.room, r.p, null,
			() -> r.faceNormal, r.elements, null, null))));
		SnapInfo snap = new SnapInfo(0, new Point2d(), p, snaps);
		// These are CursorTool's own declared fields, set by reflection. Renaming them there makes
		// this throw NoSuchFieldException. Both fields get the same snap.
		for (String name : new String[] {"d_p0", "d_p1"})
		{
			Field f = CursorTool.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(tool, snap);
		}
		// A throwaway panel serves as the source of both events.
		JPanel c = new JPanel();
		GJobs.edt(() -> {
			// The press carries BUTTON1_DOWN_MASK and the release has no modifiers, as in a real
			// left click.
			tool.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 0, 0, 1, false, MouseEvent.BUTTON1));
			tool.mouseReleased(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1));
		});
	}

	public static List<FlowPath> paths(EvdatorData md) throws Exception
	{
		return GJobs.edt(() -> ((FlowPathRoot) md.getComponentData(FlowPathsFeature.GUID)).flatten(FlowPath.class).stream().toList());
	}

	/** The causes of the object's errors: its data errors, or those found when a simulation starts. */
	public static List<String> errors(EvdatorData md, IMerlinObj obj, boolean runtime) throws Exception
	{
		return GJobs.edt(() -> {
			var ep = EntryPointFactory.get(obj).tvEntryPoint;
			// Each error comes out as "LEVEL cause", for example "CRITICAL … is not connected to
			// any zones."
			return (runtime ? ep.getRuntimeErrors(md, obj) : ep.getErrors(md, obj)).stream().map(e -> e.level + " " + e.cause).toList();
		});
	}

	/** Types the text into the ribbon's field (typing marks it modified) and presses Enter. */
	public static void enter(ValueField<?> f, String text) throws Exception
	{
		GJobs.edt(() -> {
			f.setText(text);
			// The field is marked modified before the "enter" action, as typing would mark it.
			f.setModified(true);
			((JComponent) f).getActionMap().get("enter").actionPerformed(new ActionEvent(f, ActionEvent.ACTION_PERFORMED, null));
		});
	}

	/** The PRJ row of the flow path with this name, flags to Fahs, its zones by name. */
	public static String row(String prj, String name)
	{
		// The path's name is its last column. Several paths whose names end the same way would
		// give the first match.
		String[] r = GJobs.section(prj, "! flow paths:").stream().filter(l -> l.endsWith(" " + name)).findFirst().orElseThrow().split(" ");
		// In a zone row, z[0] is the zone number and z[10] its name.
		for (String[] z : GJobs.section(prj, "! zones:").stream().map(l -> l.split(" ")).filter(z -> z.length > 10).toList())
			for (int i = 2; i < 4; i++)
				r[i] = r[i].equals(z[0]) ? z[10] : r[i];
		// Column 0, the path number, is dropped. The 18 columns from the flags through Fahs are
		// kept, for example "8 A _global__Ret_ … 0.1".
		return String.join(" ", List.of(r).subList(1, 19));
	}
}
