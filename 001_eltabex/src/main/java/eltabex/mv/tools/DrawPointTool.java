/*
 * Each call to pointAdded moves a one-point preview to the cursor location, and a committed click
 * finishes the tool with that point.
 */
package eltabex.mv.tools;

import eltabex.Intl;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.MouseHistory;

/** Draws a point: each click gives one. */
public class DrawPointTool extends ADrawTool
{
	public DrawPointTool(IToolController mv, DrawProps toolProps)
	{
		super(mv, toolProps, DrawProps.GeomSpace.S0D);
	}

	@Override
	public Class<? extends IGeom> getGeomType()
	{
		return Point.class;
	}

	@Override
	public void pointAdded(MouseHistory history, MouseHistory.Point p)
	{
		// With no point, the preview is taken away and nothing is repainted.
		if (p == null)
		{
			fireRemove(0);
			return;
		}
		fireUpdate(0, GeomNodeUtil.newNode(new Point(p.p)), null);
		// Only a committed click finishes; uncommitted points just move the preview.
		if (p.committed)
		{
			fireFinish(true);
			finish();
		}
		repaintSurface();
	}

	@Override
	protected String getStatusMessage()
	{
		java.util.List<javax.vecmath.Point3d> pts = getPoints();
		return pts.isEmpty() ? Intl.intl("Click to place the point")
				: String.format(Intl.intl("Click to place the point: %s"), toString(pts.get(pts.size() - 1)));
	}
}
