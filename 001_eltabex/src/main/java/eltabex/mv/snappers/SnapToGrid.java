package eltabex.mv.snappers;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.GridSnapperDisp;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;

/**
 * The sketch grid of the 2D view: lines at a spacing in the axis plane through the origin that faces the camera,
 * drawn on the grid scene; while its points are shown, picking finds the crossings of the lines as guide points
 * (the drawing plane of a tool then takes them along the view direction).
 */
public class SnapToGrid extends GridSnapperDisp implements IGridSnapper, IDisplayableGeomSrc, IPickable
{
	private static final int MAJOR_EVERY = 10;

	private final View d_view;
	private double d_spacing;
	private boolean d_pointsVisible = true;

	public SnapToGrid(View view, double spacing)
	{
		super(MAJOR_EVERY);
		d_view = view;
		setSpacing(spacing);
	}

	public double getSpacing()
	{
		return d_spacing;
	}

	@Override
	public void setSpacing(double spacing)
	{
		d_spacing = spacing;
		super.setSpacing(spacing);
	}

	/** Shows or hides the grid lines and whether picking finds the grid points. */
	public void setVisibility(boolean gridVisible, boolean pointsVisible)
	{
		setVisible(gridVisible);
		d_pointsVisible = pointsVisible;
	}

	/** The axis across the grid plane: the one the view looks along in 2D, else the one the ray most runs along. */
	private int getAxis(Vector3d rayDir)
	{
		Vector3d d = d_view != null && d_view.getCamera() instanceof OrthoCamera ? d_view.getCamera().getViewVector() : rayDir;
		double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
		return ax >= ay && ax >= az ? 0 : ay >= az ? 1 : 2;
	}

	/** The grid point nearest to where the ray crosses the grid plane, null if it runs along the plane. */
	public Point3d snap(Point3d rayBegin, Vector3d rayDir)
	{
		int n = getAxis(rayDir);
		double[] b = { rayBegin.x, rayBegin.y, rayBegin.z }, d = { rayDir.x, rayDir.y, rayDir.z };
		if (Math.abs(d[n]) < 1e-12)
		{
			return null;
		}
		double t = -b[n] / d[n];
		double[] p = new double[3];
		for (int m = 0; m < 3; m++)
		{
			p[m] = m == n || !(d_spacing > 0) ? 0 : Math.rint((b[m] + t * d[m]) / d_spacing) * d_spacing;
		}
		return new Point3d(p);
	}

	@Override
	public AABox getCell(Point3d p, int axis)
	{
		if (!(d_spacing > 0))
		{
			return null;
		}
		double[] c = { p.x, p.y, p.z }, min = new double[3], max = new double[3];
		for (int m = 0; m < 3; m++)
		{
			if (m == axis)
			{
				min[m] = max[m] = c[m];
			}
			else
			{
				min[m] = Math.floor(c[m] / d_spacing) * d_spacing;
				max[m] = min[m] + d_spacing;
			}
		}
		return new AABox(min[0], min[1], min[2], max[0], max[1], max[2]);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester, IDisplayProps props)
	{
		if (!d_pointsVisible)
		{
			return;
		}
		Point3d p = snap(rayBegin, rayDirN);
		if (p != null && filter.acceptGeomType(this, GeomType.GUIDE_POINT) && tester.test(new AABox(p, p)).positive)
		{
			isects.addInfinite(this, p, GeomType.GUIDE_POINT, null);
		}
	}

	/** The grid has no extent: region picking never finds it. */
	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps props)
	{
	}

	/** The grid is painted by itself, not as display geometry. */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return DisplayGeom.EMPTY;
	}

	/** @return null: the grid is unbounded */
	@Override
	public AABox getBounds()
	{
		return null;
	}
}
