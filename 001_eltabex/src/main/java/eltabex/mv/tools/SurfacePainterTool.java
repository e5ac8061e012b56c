package eltabex.mv.tools;

import java.awt.Color;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroTaskManager;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.Obstruction;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayManager;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.tools.AdvancedTool;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.util.AUndoableTask;

/**
 * Paints the faces of obstructions and vents: a click on a face gives it the surface and color of the settings
 * (as far as they are to be applied). A face of a block is painted alone, any other object all over. Each paint is
 * one undoable task.
 */
public class SurfacePainterTool extends AdvancedTool
{
	private final PyroMod d_mediator;
	private final ModelView d_mv;

	public SurfacePainterTool(PyroMod mediator, ModelView mv, DisplayManager dispMgr, DrawProps props)
	{
		super(mv, PyroToolHooks.INSTANCE);
		d_mediator = mediator;
		d_mv = mv;
		setProp(PyroToolHooks.DRAW_PROPS, props);
		DefaultIsectFilter filter = new DefaultIsectFilter(o -> o instanceof ISurfObj);
		filter.geomType = (o, t) -> t.type == GeomType.FACE;
		setSnapInfo(SnapMode.FILTERED_ONE_PASS, filter);
	}

	/** The surfaces that can be painted. */
	public static Predicate<Surface> getSurfFilter()
	{
		return Obstruction.getSurfaceFilter();
	}

	/** The index of the face of a block along the normal (x-, x+, y-, y+, z-, z+), -1 if not axis aligned. */
	static int getBoxFace(IsectInfo isect)
	{
		Supplier<Vector3d> normal = isect.getFaceNormal;
		Vector3d n = normal == null ? null : normal.get();
		if (n == null || n.length() == 0)
		{
			return -1;
		}
		n.normalize();
		double[] c = { n.x, n.y, n.z };
		for (int m = 0; m < 3; m++)
		{
			if (Math.abs(c[m]) > 1 - 1e-6)
			{
				return 2 * m + (c[m] > 0 ? 1 : 0);
			}
		}
		return -1;
	}

	/** The face clicked on an object that takes surfaces, null if none. */
	static IsectInfo getFace(MouseHistory.Point p)
	{
		if (p == null || p.snap == null)
		{
			return null;
		}
		for (IsectInfo isect : p.snap.getFinalSnaps())
		{
			if (isect.obj instanceof ISurfObj && isect.type == GeomType.FACE)
			{
				return isect;
			}
		}
		for (IsectInfo isect : p.snap.snaps)
		{
			if (isect.obj instanceof ISurfObj && isect.type == GeomType.FACE)
			{
				return isect;
			}
		}
		return null;
	}

	/** The face of obj the isect lies on as an index of its per-face settings, -1 for all faces. */
	static int getFaceIndex(ISurfObj obj, IsectInfo isect)
	{
		return obj.getGeom() != null && obj.getGeom().flatten().getLocalGeom() instanceof AABoxGeom ? getBoxFace(isect) : -1;
	}

	@Override
	protected void pointsChanged(boolean committed)
	{
		MouseHistory history = getClickHistory();
		MouseHistory.Point p = history.getHistory().isEmpty() ? null : history.getHistory().getLast();
		if (committed)
		{
			IsectInfo face = getFace(p);
			history.clear();
			if (face != null)
			{
				paint((ISurfObj) face.obj, getFaceIndex((ISurfObj) face.obj, face));
			}
		}
		updateStatusMessage();
	}

	/** The per-face values with face ix (all faces if -1) set to value; proto gives the array type. */
	private static <T> T[] setFace(T[] values, int ix, T value, T[] proto)
	{
		if (ix < 0)
		{
			T[] one = Arrays.copyOf(proto, 1);
			one[0] = value;
			return one;
		}
		T[] out = Arrays.copyOf(proto, 6);
		for (int m = 0; m < 6; m++)
		{
			out[m] = values == null || values.length == 0 ? null : m < values.length ? values[m] : values[0];
		}
		out[ix] = value;
		return out;
	}

	/** Gives the face ix of the object (all faces if -1) the surface and color of the settings. */
	private void paint(ISurfObj obj, int ix)
	{
		DrawProps props = getProp(PyroToolHooks.DRAW_PROPS);
		boolean setSurf = props.get(DrawProps.SPECIFY_SURFACE);
		boolean setColor = props.get(DrawProps.SPECIFY_COLOR) && obj instanceof AFDSObject;
		if (!setSurf && !setColor)
		{
			return;
		}
		Surface surf = props.get(DrawProps.SURFACE) != null ? props.get(DrawProps.SURFACE) : d_mediator.getDefaultSurface();
		Color color = props.get(DrawProps.COLOR);
		Surface[] oldSurfs = obj.getSurfaces();
		Color[] oldColors = obj instanceof AFDSObject fo ? fo.getColors() : null;
		Surface[] newSurfs = setSurf ? setFace(oldSurfs, ix, surf, new Surface[0]) : oldSurfs;
		Color[] newColors = setColor ? setFace(oldColors, ix, color, new Color[0]) : oldColors;
		d_mediator.getTaskManager().exec(new AUndoableTask()
		{
			@Override
			public void run()
			{
				apply(newSurfs, newColors);
			}

			@Override
			public void undo()
			{
				apply(oldSurfs, oldColors);
			}

			private void apply(Surface[] surfs, Color[] colors)
			{
				obj.setSurfaces(surfs);
				if (obj instanceof AFDSObject fo)
				{
					fo.setColors(colors);
				}
			}
		}, Intl.intl("Paint Surface"), PyroTaskManager.OPT_RETAIN_CURR_TOOL);
		d_mv.getRenderComponent().repaint();
	}

	@Override
	protected String getStatusMessage()
	{
		return Intl.intl("Click a face of an obstruction or vent to paint it");
	}
}
