/*
 * Each added point rebuilds a four-wall preview in slots 0 to 3 from the first point and the
 * latest one, which may still be the moving cursor. Walls are aligned to the left so that, going
 * counterclockwise, their thickness falls inside the rectangle. Once two points are committed, the
 * tool either finishes the room or takes back the second click.
 */
package eltabex.mv.tools;

import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;

import melvotra.geometry.objs.WallGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.MouseHistory;

/**
 * Draws a room in plan: two clicks give opposite corners, and four walls of the thickness and height of the settings
 * enclose the rectangle from inside.
 */
public class DrawRoomTool extends DrawWallGeomTool
{
	public DrawRoomTool(IToolController mv, DrawProps toolProps)
	{
		super(mv, toolProps);
	}

	@Override
	public void pointAdded(MouseHistory history, MouseHistory.Point p)
	{
		List<Point3d> pts = getPoints();
		boolean complete = false;
		if (pts.size() >= 2)
		{
			Point3d a = pts.get(0), c = pts.get(pts.size() - 1);
			// Either pair of opposite corners gives the same box: a=(5,1) and c=(2,4) yield x from
			// 2 to 5 and y from 1 to 4.
			double minx = Math.min(a.x, c.x), maxx = Math.max(a.x, c.x), miny = Math.min(a.y, c.y), maxy = Math.max(a.y, c.y);
			// counterclockwise: the inside is on the left of each wall
			Point3d[] corners = { new Point3d(minx, miny, 0), new Point3d(maxx, miny, 0), new Point3d(maxx, maxy, 0),
					new Point3d(minx, maxy, 0) };
			// A zero width or height, as when both clicks share an x, leaves complete false, so
			// every slot is removed below.
			complete = maxx - minx > 1e-9 && maxy - miny > 1e-9;
			for (int m = 0; m < 4; m++)
			{
				WallGeom wall = complete ? getWall(corners[m], corners[(m + 1) % 4], WallGeom.Alignment.LEFT) : null;
				if (wall != null)
				{
					fireUpdate(m, GeomNodeUtil.newNode(wall), null);
				}
				else
				{
					fireRemove(m);
				}
			}
		}
		else
		{
			// With fewer than two points, any leftover preview walls from an earlier state are
			// cleared.
			for (int m = 0; m < 4; m++)
			{
				fireRemove(m);
			}
		}
		if (getNumCommitted() >= 2)
		{
			if (complete)
			{
				fireFinish(true);
				finish();
			}
			else
			{
				// A flat rectangle is not accepted: the second click is taken back so the user can
				// click again.
				history.undo();
			}
		}
		repaintSurface();
	}

	@Override
	protected String getStatusMessage()
	{
		List<Point3d> pts = getPoints();
		if (pts.isEmpty())
		{
			return Intl.intl("Click a corner of the room");
		}
		String loc = toString(pts.get(pts.size() - 1));
		return getNumCommitted() == 0 ? String.format(Intl.intl("Click a corner of the room: %s"), loc)
				: String.format(Intl.intl("Click the opposite corner of the room: %s"), loc);
	}
}
