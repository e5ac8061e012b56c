package eltabex.mv.tools;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.ISurfObj;
import eltabex.mv.ModelView;

import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.tools.AdvancedTool;
import melvotra.scene3d.tools.MouseHistory;

/**
 * Picks up the surface and color of a face of an obstruction or vent: a click on a face makes them the surface and
 * color of the drawing tools' settings (each as far as the picker's own settings say).
 */
public class SurfacePickerTool extends AdvancedTool
{
	private final PyroMod d_mediator;
	private final ModelView d_mv;
	private final List<DrawProps> d_targets;

	/**
	 * @param props the picker's settings: whether surfaces and colors are picked.
	 * @param targets the settings that take what is picked.
	 */
	public SurfacePickerTool(PyroMod mediator, ModelView mv, DrawProps props, DrawProps... targets)
	{
		super(mv, PyroToolHooks.INSTANCE);
		d_mediator = mediator;
		d_mv = mv;
		d_targets = Arrays.asList(targets);
		setProp(PyroToolHooks.DRAW_PROPS, props);
		DefaultIsectFilter filter = new DefaultIsectFilter(o -> o instanceof ISurfObj);
		filter.geomType = (o, t) -> t.type == GeomType.FACE;
		setSnapInfo(SnapMode.FILTERED_ONE_PASS, filter);
	}

	@Override
	protected void pointsChanged(boolean committed)
	{
		MouseHistory history = getClickHistory();
		MouseHistory.Point p = history.getHistory().isEmpty() ? null : history.getHistory().getLast();
		if (committed)
		{
			IsectInfo face = SurfacePainterTool.getFace(p);
			history.clear();
			if (face != null)
			{
				pick((ISurfObj) face.obj, SurfacePainterTool.getFaceIndex((ISurfObj) face.obj, face));
			}
		}
		updateStatusMessage();
	}

	private static <T> T at(T[] values, int ix)
	{
		if (values == null || values.length == 0)
		{
			return null;
		}
		return ix >= 0 && ix < values.length ? values[ix] : values[0];
	}

	private void pick(ISurfObj obj, int ix)
	{
		DrawProps props = getProp(PyroToolHooks.DRAW_PROPS);
		Surface surf = at(obj.getSurfaces(), ix);
		Color color = obj instanceof AFDSObject fo ? at(fo.getColors(), ix) : null;
		for (DrawProps target : d_targets)
		{
			if (props.get(DrawProps.SPECIFY_SURFACE) && surf != null && surf.getDomain() == d_mediator)
			{
				target.set(DrawProps.SURFACE, surf);
			}
			if (props.get(DrawProps.SPECIFY_COLOR))
			{
				target.set(DrawProps.COLOR, color);
			}
		}
		d_mv.getStatusMessage().setMessage(String.format(Intl.intl("Picked %s"), surf != null ? surf.getName() : ""));
	}

	@Override
	protected String getStatusMessage()
	{
		return Intl.intl("Click a face of an obstruction or vent to pick its surface");
	}
}
