package eltabex.mv.tools;

import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.geom.Geometry;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.WallGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.MouseHistory;

/**
 * Draws walls in plan: each click after the first ends a wall from the previous point, of the thickness and height
 * of the settings, standing on the location; the next wall starts where the last one ended.
 */
public class DrawWallGeomTool extends ADrawTool
{
	public DrawWallGeomTool(IToolController mv, DrawProps toolProps)
	{
		super(mv, toolProps, DrawProps.GeomSpace.S2D);
	}

	@Override
	public Class<? extends IGeom> getGeomType()
	{
		return WallGeom.class;
	}

	/** The wall from p1 to p2 standing on the location, null if the points coincide. */
	protected WallGeom getWall(Point3d p1, Point3d p2, WallGeom.Alignment alignment)
	{
		Point3d a = new Point3d(p1.x, p1.y, getLocation()), b = new Point3d(p2.x, p2.y, getLocation());
		if (a.distance(b) < 1e-9)
		{
			return null;
		}
		double thickness = getDrawProps().get(DrawProps.THICKNESS).getValue(Geometry.LU);
		return new WallGeom(new LineSeg(a, b), alignment, thickness, getHeight(), 0);
	}

	@Override
	public void pointAdded(MouseHistory history, MouseHistory.Point p)
	{
		List<Point3d> pts = getPoints();
		WallGeom wall = pts.size() >= 2 ? getWall(pts.get(pts.size() - 2), pts.get(pts.size() - 1), WallGeom.Alignment.CENTER)
				: null;
		if (wall != null)
		{
			fireUpdate(0, GeomNodeUtil.newNode(wall), null);
		}
		else
		{
			fireRemove(0);
		}
		if (p != null && p.committed && getNumCommitted() >= 2)
		{
			if (wall == null)
			{
				history.undo();
				return;
			}
			fireFinish(true);
			finish();
			// the next wall starts at the end of this one
			getClickHistory().addPoint(p.snap, true);
		}
		repaintSurface();
	}

	@Override
	protected String getStatusMessage()
	{
		List<Point3d> pts = getPoints();
		if (pts.isEmpty())
		{
			return Intl.intl("Click the start of the wall");
		}
		String loc = toString(pts.get(pts.size() - 1));
		return getNumCommitted() == 0 ? String.format(Intl.intl("Click the start of the wall: %s"), loc)
				: String.format(Intl.intl("Click the end of the wall: %s (Esc ends)"), loc);
	}
}
