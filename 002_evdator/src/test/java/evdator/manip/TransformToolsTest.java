/*
 * Runs the rotate, mirror and translate tools and the Set Z dialog on one 4 × 3 room and compares
 * the room's bounds, formatted to three decimals, with expected strings. clicks selects the room,
 * activates the tool and feeds it points on the EDT. It then checks that the tool is no longer
 * current, which shows that it finished. The copy test drives the translate panel's properties
 * directly, and the Set Z test loads edited properties back into the dialog before firing OK.
 */
package evdator.manip;

import static evdator.TestTools.areas;
import static evdator.TestTools.click;
import static evdator.TestTools.rect;
import static evdator.TestTools.rooms;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.awt.Window;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.gui.guiDialog;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.IPropertySet;

import evdator.TestApp;
import evdator.TestTools;
import evdator.actions.SetZAction;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.gui.SetZDialog;
import evdator.mv.tools.MirrorTool;
import evdator.mv.tools.RotateTool;
import evdator.mv.tools.TranslateTool;

/** The transform tools run by clicks or by their panel's button, and Set Z run by its dialog. */
class TransformToolsTest
{
	private static String box(SchematicRoom room)
	{
		// Formats min x, min y, max x, max y, then min z, so equal rooms give equal strings
		// despite small rounding.
		AABox b = room.getBounds();
		return String.format("%.3f %.3f %.3f %.3f z=%.3f", b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY(), b.getMinZ());
	}

	/** Selects the room, picks the tool and clicks the points; the tool ends once it has transformed. */
	private static void clicks(Class<? extends CursorTool> type, SchematicRoom room, Point3d... pts) throws Exception
	{
		EvdatorData md = TestApp.get().getData();
		SwingUtilities.invokeAndWait(() -> md.selection.set(List.of(room)));
		CursorTool tool = TestTools.useTool(type);
		SwingUtilities.invokeAndWait(() -> {
			for (Point3d p : pts)
				click(tool, null, p);
		});
		// An empty task run after the clicks lets any events they queued finish before the current
		// tool is checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertNotSame(tool, TestApp.get().getModelView().getTools().getCurrentTool());
	}

	@Test
	void rotateAndMirrorByClicks() throws Exception
	{
		EvdatorData md = TestTools.newModel();
		rect(0, 0, 4, 3);
		SchematicRoom room = rooms(md).get(0);
		// A turn about the origin from direction (1, 0) to (0, 1) is a quarter turn
		// counterclockwise: x 0..4, y 0..3 becomes x −3..0, y 0..4.
		clicks(RotateTool.class, room, new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 1, 0));
		assertEquals("-3.000 0.000 0.000 4.000 z=0.000", box(room));
		// Mirroring in the line x = 5 maps x to 10 − x, so x −3..0 becomes 10..13.
		clicks(MirrorTool.class, room, new Point3d(5, 0, 0), new Point3d(5, 1, 0));
		assertEquals("10.000 0.000 13.000 4.000 z=0.000", box(room));
	}

	@Test
	void copiesAreNamedPlacedAndCutFromWhatTheyOverlap() throws Exception
	{
		EvdatorData md = TestTools.newModel();
		rect(0, 0, 4, 3);
		SchematicRoom room = rooms(md).get(0);
		SwingUtilities.invokeAndWait(() -> md.selection.set(List.of(room)));
		TranslateTool tool = TestTools.useTool(TranslateTool.class);
		ToolManager tools = TestApp.get().getModelView().getTools();
		TranslateManip move = TestApp.get().getModelView().findToolProps(tool, TranslateManip.class).orElseThrow();
		SwingUtilities.invokeAndWait(() -> {
			move.setCopyMode(true);
			// Two copies, each moved a further 3 m along x: the copies land at x 3..7 and 6..10.
			move.setNumCopies(2);
			move.setMoveVec(new UnitPoint3D(3, 0, 0, SI.METER));
			move.transform(null, () -> {}); // the panel's Copy/Move button
		});
		// Cancelling ends the translate tool so it does not stay active for later tests.
		SwingUtilities.invokeAndWait(() -> tools.cancelCurrentTool());
		// each later copy cuts its area out of the rooms before it
		assertEquals(List.of("Zone00 0.000 0.000 3.000 3.000 z=0.000", "Zone00_1 3.000 0.000 6.000 3.000 z=0.000",
			"Zone00_2 6.000 0.000 10.000 3.000 z=0.000"), rooms(md).stream().map(r -> r.getName() + " " + box(r)).toList());
		// Original 0..4 loses 3..4 to the first copy: 3 × 3 = 9. That copy loses 6..7 to the
		// second: 9. The last copy stays whole: 4 × 3 = 12.
		assertEquals(List.of(9.0, 9.0, 12.0), areas(md));
	}

	@Test
	void setZMovesBySetOffset() throws Exception
	{
		EvdatorData md = TestTools.newModel();
		rect(0, 0, 4, 3);
		SchematicRoom room = rooms(md).get(0);
		SwingUtilities.invokeAndWait(() -> {
			md.selection.set(List.of(room));
			// The dialog is looked for among the windows in the same EDT task, right after run
			// opens it.
			SetZAction.UI_HOOK.run(null);
			for (Window w : Window.getWindows())
				if (w instanceof SetZDialog d && d.isShowing())
				{
					// The dialog's properties are saved, changed and loaded back, then OK applies
					// them as if typed.
					IPropertySet p = d.save();
					// A relative move of 2 m raises the room's floor from z 0 to z 2 and leaves x
					// and y as they were.
					p.set(SetZDialog.PROP_MOVE_OPTION, SetZDialog.MoveOption.MOVE_REL);
					p.set(SetZDialog.PROP_OFFSET_LOCATION, new UnitDouble(2, SI.METER));
					d.load(p);
					d.fireButtonPressed(guiDialog.OK);
				}
		});
		assertEquals("0.000 0.000 4.000 3.000 z=2.000", box(room));
	}
}
