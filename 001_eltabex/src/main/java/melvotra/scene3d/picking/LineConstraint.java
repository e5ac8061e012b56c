package melvotra.scene3d.picking;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.util.Pair;

/**
 * Keeps tool points on an infinite line. It is also a snapping guide: picking finds it where it passes near
 * the pick ray.
 */
public class LineConstraint implements ISnapConstraint, IPickable
{
	public final Point3d p;
	/** unit direction */
	public final Vector3d dir;

	public LineConstraint(Point3d p, Vector3d dir)
	{
		this.p = new Point3d(p);
		this.dir = new Vector3d(dir);
		this.dir.normalize();
	}

	private Collection<IsectInfo> result(Point3d q)
	{
		return Collections.singleton(new IsectInfo(GeomType.GUIDE_LINE, this, q));
	}

	/** @return the point of the line nearest to q */
	public Point3d closest(Point3d q)
	{
		Vector3d d = new Vector3d();
		d.sub(q, p);
		Point3d r = new Point3d(p);
		r.scaleAdd(d.dot(dir), dir, r);
		return r;
	}

	/** @return the point of this line nearest to the line origin + t * lineDir, null if parallel */
	public Point3d closest(Point3d origin, Vector3d lineDir)
	{
		Vector3d u = new Vector3d(lineDir);
		u.normalize();
		Vector3d w = new Vector3d();
		w.sub(p, origin);
		double b = dir.dot(u), d = dir.dot(w), e = u.dot(w);
		double denom = 1 - b * b;
		if (denom < 1e-12)
			return null;
		double s = (b * e - d) / denom;
		Point3d r = new Point3d(p);
		r.scaleAdd(s, dir, r);
		return r;
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d q)
	{
		return result(closest(q));
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir)
	{
		if (snaps.isEmpty())
			return snaps;
		Point3d q = snaps.iterator().next().isectPoint;
		if (closest(q).epsilonEquals(q, 1e-9))
			return snaps; // already on the line: keep what was snapped
		Point3d r = projectionDir != null ? closest(q, projectionDir) : null;
		return result(r != null ? r : closest(q));
	}

	@Override
	public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Point3d rayBegin, Vector3d rayDir)
	{
		Point3d r = closest(rayBegin, rayDir);
		return r == null ? null : new Pair<>(r, result(r));
	}

	/** Finds the line where it passes near the ray: the tester tells what is near. */
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester, IDisplayProps props)
	{
		Point3d r = closest(rayBegin, rayDirN);
		if (r != null && filter.acceptGeomType(this, GeomType.GUIDE_LINE) && tester.test(new AABox(r, r)).positive)
			isects.addInfinite(this, r, GeomType.GUIDE_LINE, null);
	}

	/** A guide has no extent: box picking never finds it. */
	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps props)
	{
	}
}
