package evdator.mv.snappers;

import java.util.Observable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;
import melvotra.units.UnitDouble;

import evdator.geom.Geometry;

/**
 * Snapping to the drawing grid: the crossings of the grid lines, at the grid spacing, in the axis plane
 * through the origin that faces the pick ray (the plane the grid display draws), or the origin alone.
 * While the grid or the origin is shown it is kept in the model's geometry locator, so picking finds its
 * points as guide points near the pick ray. Observers hear of spacing changes.
 */
public class GridSnapper extends Observable implements IDisplayableGeomSrc, IPickable
{
	private UnitDouble d_spacing;
	private boolean d_originOnly = false;
	private boolean d_visible = true;

	public GridSnapper(UnitDouble spacing)
	{
		d_spacing = spacing;
	}

	public UnitDouble getSpacing()
	{
		return d_spacing;
	}

	public void setSpacing(UnitDouble spacing)
	{
		// Observers are notified only when the spacing actually changes.
		if (spacing.equals(d_spacing))
			return;
		d_spacing = spacing;
		setChanged();
		notifyObservers();
	}

	/** @param originOnly whether only the origin is snapped to (the grid is hidden, the origin shown) */
	public void setOriginOnly(boolean originOnly)
	{
		// Observers are not notified of this change.
		d_originOnly = originOnly;
	}

	/**
	 * @return the grid point nearest to where the ray crosses the grid plane (the axis plane through the
	 *         origin most nearly facing the ray), null if the ray runs along that plane or away from it
	 */
	public Point3d snap(Point3d rayBegin, Vector3d rayDir)
	{
		double[] b = {rayBegin.x, rayBegin.y, rayBegin.z}, d = {rayDir.x, rayDir.y, rayDir.z};
		// The axis with the largest direction component; ties go to the lower axis. The grid plane
		// is where that coordinate is 0.
		int n = Math.abs(d[0]) >= Math.abs(d[1]) && Math.abs(d[0]) >= Math.abs(d[2]) ? 0 : Math.abs(d[1]) >= Math.abs(d[2]) ? 1 : 2;
		if (Math.abs(d[n]) < 1e-12)
			return null;
		// The ray parameter at the plane. A negative value means the plane lies behind the ray's
		// start.
		double t = -b[n] / d[n];
		if (t < 0)
			return null;
		double s = d_spacing.getValue(Geometry.LENGTH_UNIT);
		double[] p = new double[3];
		for (int i = 0; i < 3; i++)
			p[i] = i == n || d_originOnly || !(s > 0) ? 0 : Math.rint((b[i] + t * d[i]) / s) * s;
		return new Point3d(p);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester, IDisplayProps props)
	{
		Point3d p = snap(rayBegin, rayDirN);
		// The tester sees the snapped point as a box of zero size.
		if (p != null && filter.acceptGeomType(this, GeomType.GUIDE_POINT) && tester.test(new AABox(p, p)).positive)
			isects.addInfinite(this, p, GeomType.GUIDE_POINT, null);
	}

	/** The grid has no extent: region picking never finds it. */
	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps props)
	{
	}

	/** The grid is drawn by its own display, not as display geometry. */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return DisplayGeom.EMPTY;
	}

	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible)
	{
		d_visible = visible;
	}

	/** @return null: the grid is unbounded */
	@Override
	public AABox getBounds()
	{
		return null;
	}
}
