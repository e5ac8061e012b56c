package eltabex.mv.tools;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point2d;

import eltabex.domain.IPyroObject;
import eltabex.gui.MouseSelectionLogic;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.ISelectionLogic;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;

/**
 * Selection in the 3D view: finds the model objects under a click (front-most first) or in a dragged rectangle
 * and hands them to the selection logic of EltaBex, which selects them.
 */
public class Pyro3DSelector implements ISelectionLogic
{
	private final MouseSelectionLogic d_logic;

	public Pyro3DSelector(MouseSelectionLogic logic)
	{
		d_logic = logic;
	}

	/** Model objects, on their own geometry (not on snapping guides). */
	protected IIsectFilter getSelectionFilter()
	{
		DefaultIsectFilter filter = new DefaultIsectFilter(o -> o instanceof IPyroObject);
		filter.geomType = (o, t) -> !t.isCalculated;
		return filter;
	}

	@Override
	public void selectSingle(CursorTool tool, MouseEvent e, Point2d viewPoint, GeomPicker picker)
	{
		Collection<IsectInfo> isects = ISelectionLogic.find(tool, picker, viewPoint, getSelectionFilter());
		List<Object> objs = new ArrayList<>();
		for (IsectInfo isect : isects)
		{
			if (!objs.contains(isect.obj))
			{
				objs.add(isect.obj);
			}
		}
		d_logic.selectSingle(e, objs);
	}

	@Override
	public void selectMultiple(CursorTool tool, MouseEvent e, Point2d viewPoint1, Point2d viewPoint2, GeomPicker picker)
	{
		d_logic.selectMultiple(e, ISelectionLogic.find(tool, picker, viewPoint1, viewPoint2, getSelectionFilter()));
	}
}
