/*
 * Each mouse change calls pointAdded, which either closes the polygon or redraws the preview from
 * getPoints. A committed click within the tolerance of isSamePoint from the first committed corner
 * ends the drawing through getSlab, or is undone if the corners enclose no area. Otherwise the
 * preview is a slab once the points enclose an area, a dashed white line for two points, and
 * nothing for fewer. getSlab flattens the corners onto the drawing plane and orders them so the
 * base faces along the extrusion.
 */
package eltabex.mv.tools;

import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.geom.Geometry;

import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.MouseHistory;

/**
 * Draws a slab: the clicks give the corners of a polygon on the drawing plane, clicking the first corner again
 * closes it; the slab reaches from the location over the thickness of the settings.
 */
public class DrawExtrudedPolyTool extends ADrawTool
{
	public DrawExtrudedPolyTool(IToolController mv, DrawProps toolProps)
	{
		super(mv, toolProps, DrawProps.GeomSpace.S3D);
	}

	@Override
	public Class<? extends IGeom> getGeomType()
	{
		return ExtrudedPoly.class;
	}

	/** True if p is shown within the click tolerance of q. */
	private boolean isSamePoint(Point3d p, Point3d q)
	{
		if (getView() == null)
		{
			// Without a view there is no screen projection, so only points that coincide in the
			// model count as the same.
			return p.distance(q) < 1e-9;
		}
		Point2d ps = toScreen(p), qs = toScreen(q);
		// Comparing in screen pixels lets the closing click miss the first corner by a few pixels
		// at any zoom.
		return ps.distance(qs) <= CursorTool.PIXEL_TOL || p.distance(q) < 1e-9;
	}

	/** The slab over the polygon of the points, null if they give no area. */
	private ExtrudedPoly getSlab(List<Point3d> pts)
	{
		if (pts.size() < 3)
		{
			return null;
		}
		int axis = getWorkingAxis();
		Point3d[] loop = new Point3d[pts.size()];
		for (int m = 0; m < loop.length; m++)
		{
			loop[m] = new Point3d(pts.get(m));
			// Every corner is moved onto the drawing plane at the location, so the base stays
			// planar even if a point snapped off the plane.
			setCoord(loop[m], axis, getLocation());
		}
		Vector3d normal = new Vector3d();
		// Each edge adds its share to the area normal, which is zero for collinear corners such as
		// (0,0), (1,0), (2,0), so they give no slab.
		for (int m = 0; m < loop.length; m++)
		{
			Point3d a = loop[m], b = loop[(m + 1) % loop.length];
			normal.x += (a.y - b.y) * (a.z + b.z);
			normal.y += (a.z - b.z) * (a.x + b.x);
			normal.z += (a.x - b.x) * (a.y + b.y);
		}
		if (normal.length() < 1e-12)
		{
			return null;
		}
		double[] d = new double[3];
		// The extrusion runs only along the working axis, as long as the thickness.
		d[axis] = getDrawProps().get(DrawProps.THICKNESS).getValue(Geometry.LU);
		Vector3d dir = new Vector3d(d);
		// With Z as working axis and positive thickness, a square traced clockwise seen from +Z
		// has a -Z normal, so its corners are reversed.
		if (normal.dot(dir) < 0)
		{
			// the base faces away from the extrusion
			Point3d[] rev = new Point3d[loop.length];
			for (int m = 0; m < loop.length; m++)
			{
				rev[m] = loop[loop.length - 1 - m];
			}
			loop = rev;
		}
		return new ExtrudedPoly(PolyUtil.newPoly(loop), dir);
	}

	@Override
	public void pointAdded(MouseHistory history, MouseHistory.Point p)
	{
		List<Point3d> committed = getCommittedPoints();
		if (p != null && p.committed && committed.size() >= 2 && isSamePoint(p.p, committed.get(0)))
		{
			// The closing click is the last committed point; dropping it keeps the first corner
			// from appearing twice.
			committed.remove(committed.size() - 1);
			ExtrudedPoly slab = getSlab(committed);
			if (slab != null)
			{
				fireUpdate(0, GeomNodeUtil.newNode(slab), null);
				fireFinish(true);
				finish();
			}
			else
			{
				// Taking back the closing click lets the user go on adding corners.
				history.undo();
			}
			repaintSurface();
			return;
		}
		List<Point3d> pts = getPoints();
		ExtrudedPoly slab = getSlab(pts);
		if (slab != null)
		{
			fireUpdate(0, GeomNodeUtil.newNode(slab), null);
		}
		else if (pts.size() >= 2)
		{
			fireUpdate(0, GeomNodeUtil.newNode(new PolyLine(pts.toArray(new Point3d[0]))),
					new IPrimProps.Edge(java.awt.Color.WHITE, 2, IPrimProps.DEF_STIPPLE, 0));
		}
		else
		{
			fireRemove(0);
		}
		repaintSurface();
	}

	@Override
	protected String getStatusMessage()
	{
		List<Point3d> pts = getPoints();
		if (pts.isEmpty())
		{
			return Intl.intl("Click the first corner of the slab");
		}
		String loc = toString(pts.get(pts.size() - 1));
		// Closing is offered only from three committed corners, the fewest that can enclose an
		// area.
		return getNumCommitted() < 3 ? String.format(Intl.intl("Click the next corner of the slab: %s"), loc)
				: String.format(Intl.intl("Click the next corner, or the first corner to close the slab: %s"), loc);
	}
}
