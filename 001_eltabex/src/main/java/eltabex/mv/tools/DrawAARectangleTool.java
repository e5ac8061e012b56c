package eltabex.mv.tools;

import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;

import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.scene3d.tools.MouseHistory;

/**
 * Draws an axis aligned rectangle (a vent): two clicks give opposite corners. The rectangle lies on the axis plane
 * of the face the first corner is snapped on, or else on the drawing plane.
 */
public class DrawAARectangleTool extends ADrawTool
{
	/** The axis (0 X, 1 Y, 2 Z) across the rectangle and its coordinate, once the first corner is clicked. */
	private int d_axis = -1;
	private double d_planeVal;

	public DrawAARectangleTool(IToolController mv, DrawProps toolProps)
	{
		super(mv, toolProps, DrawProps.GeomSpace.S2D);
		// the second corner lies in the plane of the first; the first on what it snaps to (the drawing plane in 2D)
		setConstraintGen(tool -> {
			if (d_axis >= 0)
			{
				double[] n = new double[3];
				n[d_axis] = 1;
				Point3d p = new Point3d();
				setCoord(p, d_axis, d_planeVal);
				return new PlanarConstraint(new Plane3d(new Vector3d(n), p));
			}
			return getView() != null && getView().getCamera() instanceof OrthoCamera ? DRAW_PLANE.getConstraint(tool) : null;
		});
	}

	/** The default snapping filter of the tool: any object, any geometry. */
	public static DefaultIsectFilter getDefaultFilter()
	{
		return new DefaultIsectFilter();
	}

	@Override
	public Class<? extends IGeom> getGeomType()
	{
		return AARectangle.class;
	}

	/** The axis across the face the point is snapped on, if the face is axis aligned; else the working axis. */
	private int getAxis(MouseHistory.Point p)
	{
		if (p.snap != null && p.snap.getFinalSnap() != null)
		{
			IsectInfo isect = p.snap.getFinalSnap();
			Supplier<Vector3d> normal = isect.getFaceNormal;
			if (normal != null)
			{
				Vector3d n = normal.get();
				if (n != null && n.length() > 0)
				{
					n.normalize();
					for (int m = 0; m < 3; m++)
					{
						if (Math.abs(m == 0 ? n.x : m == 1 ? n.y : n.z) > 1 - 1e-9)
						{
							return m;
						}
					}
				}
			}
		}
		return getWorkingAxis();
	}

	@Override
	public void pointAdded(MouseHistory history, MouseHistory.Point p)
	{
		List<MouseHistory.Point> committed = history.getCommitted();
		if (committed.isEmpty())
		{
			d_axis = -1;
		}
		else if (d_axis < 0)
		{
			d_axis = getAxis(committed.get(0));
			d_planeVal = getCoord(committed.get(0).p, d_axis);
		}
		List<Point3d> pts = getPoints();
		AARectangle rect = d_axis >= 0 && pts.size() >= 2 ? getRect(pts.get(0), pts.get(pts.size() - 1)) : null;
		if (rect != null)
		{
			fireUpdate(0, GeomNodeUtil.newNode(rect), null);
		}
		else
		{
			fireRemove(0);
		}
		if (committed.size() >= 2)
		{
			if (rect != null)
			{
				fireFinish(true);
				finish();
			}
			else
			{
				history.undo();
			}
		}
		repaintSurface();
	}

	private AARectangle getRect(Point3d p1, Point3d p2)
	{
		int u = d_axis == 0 ? 1 : 0, v = d_axis == 2 ? 1 : 2;
		double minu = Math.min(getCoord(p1, u), getCoord(p2, u)), maxu = Math.max(getCoord(p1, u), getCoord(p2, u));
		double minv = Math.min(getCoord(p1, v), getCoord(p2, v)), maxv = Math.max(getCoord(p1, v), getCoord(p2, v));
		if (maxu - minu < 1e-9 || maxv - minv < 1e-9)
		{
			return null;
		}
		return new AARectangle((byte) d_axis, d_planeVal, minu, minv, maxu, maxv, false);
	}

	@Override
	public void reset()
	{
		d_axis = -1;
		super.reset();
	}

	@Override
	public boolean cancel()
	{
		d_axis = -1;
		return super.cancel();
	}

	@Override
	protected String getStatusMessage()
	{
		List<Point3d> pts = getPoints();
		if (pts.isEmpty())
		{
			return Intl.intl("Click the first corner of the vent");
		}
		String loc = toString(pts.get(pts.size() - 1));
		return getNumCommitted() == 0 ? String.format(Intl.intl("Click the first corner of the vent: %s"), loc)
				: String.format(Intl.intl("Click the opposite corner of the vent: %s"), loc);
	}
}
