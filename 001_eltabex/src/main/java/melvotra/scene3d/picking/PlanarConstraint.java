/*
 * Moves tool points onto the plane and wraps each result as a single FACE intersection owned by
 * this constraint. A point already within EPS of the plane is returned unchanged, and rays meet
 * the plane only in front of their origin.
 */
package melvotra.scene3d.picking;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;
import melvotra.util.Pair;

/** Keeps tool points on a plane. */
public class PlanarConstraint implements ISnapConstraint
{
	private static final double EPS = 1e-9;
	public final Plane3d plane;

	public PlanarConstraint(Plane3d plane)
	{
		this.plane = plane.normalize();
	}

	private Collection<IsectInfo> result(Point3d p)
	{
		return Collections.singleton(new IsectInfo(GeomType.FACE, this, p));
	}

	/** @return parameter t of the point origin + t * dir on the plane, NaN if the line is parallel to it */
	double intersect(Point3d origin, Vector3d dir)
	{
		double denom = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
		// The threshold scales with the direction's length, so a long, unnormalized direction is
		// judged by its angle to the plane and not by its size.
		return Math.abs(denom) < EPS * dir.length() ? Double.NaN : -plane.distance(origin) / denom;
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p)
	{
		return result(plane.projectOntoPlane(p));
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir)
	{
		if (snaps.isEmpty())
			return snaps;
		Point3d p = snaps.iterator().next().isectPoint;
		if (Math.abs(plane.distance(p)) < EPS)
			return snaps; // already on the plane: keep what was snapped
		// NaN stands for both a missing direction and one parallel to the plane, so both fall back
		// to perpendicular projection.
		double t = projectionDir != null ? intersect(p, projectionDir) : Double.NaN;
		if (Double.isNaN(t))
			return snapPoint(validateProgress, p);
		Point3d q = new Point3d(p);
		q.scaleAdd(t, projectionDir, q);
		return result(q);
	}

	@Override
	public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Point3d rayBegin, Vector3d rayDir)
	{
		double t = intersect(rayBegin, rayDir);
		// A negative t means the plane lies behind the ray origin, so nothing is reported.
		if (Double.isNaN(t) || t < 0)
			return null;
		Point3d q = new Point3d(rayBegin);
		q.scaleAdd(t, rayDir, q);
		return new Pair<>(q, result(q));
	}
}
