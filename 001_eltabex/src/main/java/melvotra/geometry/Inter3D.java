package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Static intersection and distance tests in 3D. */
public final class Inter3D
{
	private Inter3D()
	{
	}

	/**
	 * @return t of the point p + t*dir on the plane, or NaN if the line is parallel to it (|normal . dir| &lt;=
	 * tol)
	 */
	public static double linePlaneIntersectionT(Point3d p, Vector3d dir, Plane3d plane, double tol)
	{
		double denom = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
		if (Math.abs(denom) <= tol)
			return Double.NaN;
		return -plane.distance(p) / denom;
	}

	/** @return where the ray p + t*dir (t &gt;= 0) meets the plane, or null */
	public static Point3d rayPlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double tol)
	{
		double t = linePlaneIntersectionT(p, dir, plane, tol);
		if (Double.isNaN(t) || t < -tol)
			return null;
		return Util3D.linePoint(p, dir, t);
	}

	/** @return the squared distance from p to the nearest point of the segment p1-p2 */
	public static double distSqToNearestPtOnLineSeg(Point3d p1, Point3d p2, Point3d p)
	{
		Vector3d seg = Util3D.vector(p1, p2);
		double len2 = seg.lengthSquared();
		double t = len2 == 0 ? 0 : Util.clampT(Util3D.vector(p1, p).dot(seg) / len2, 0, 1);
		return Util3D.linePoint(p1, seg, t).distanceSquared(p);
	}

	/**
	 * Intersects the segments p1-p2 and q1-q2.
	 * @param distTol how far apart the nearest points of the two lines may be
	 * @param paramTol how far outside [0, 1] a parameter may lie
	 * @return {t on p1-p2, s on q1-q2} of the intersection, or null if they miss or are parallel
	 */
	public static double[] getLineSegLineSegIntersection(Point3d p1, Point3d p2, Point3d q1, Point3d q2,
		double distTol, double paramTol)
	{
		Vector3d d1 = Util3D.vector(p1, p2), d2 = Util3D.vector(q1, q2), r = Util3D.vector(q1, p1);
		double a = d1.dot(d1), e = d2.dot(d2), b = d1.dot(d2), c = d1.dot(r), f = d2.dot(r);
		double denom = a * e - b * b;
		if (a == 0 || e == 0 || denom <= 1e-12 * a * e)
			return null;
		double t = (b * f - c * e) / denom;
		double s = (a * f - b * c) / denom;
		if (t < -paramTol || t > 1 + paramTol || s < -paramTol || s > 1 + paramTol)
			return null;
		if (Util3D.linePoint(p1, d1, t).distance(Util3D.linePoint(q1, d2, s)) > distTol)
			return null;
		return new double[] {t, s};
	}

	/**
	 * @return whether p, projected onto the plane of the polygon, lies inside it or within tol of its
	 * boundary
	 */
	public static boolean pointInPoly(double tol, Point3d p, Point3d[] poly)
	{
		Plane3d plane = new Plane3d(true, poly);
		if (!plane.isValid())
			return false;
		Matrix4d wl = Util.getWorldToLocalXform(plane);
		Point3d lp = Util3D.xform(wl, p);
		double[] xs = new double[poly.length], ys = new double[poly.length];
		for (int i = 0; i < poly.length; ++i)
		{
			Point3d q = Util3D.xform(wl, poly[i]);
			xs[i] = q.x;
			ys[i] = q.y;
		}
		return Inter2D.pointInPoly(lp.x, lp.y, xs, ys, tol);
	}

	/**
	 * @return 0 if the plane passes through the box (within tol), else 1 if the box lies on the normal's side,
	 * -1 if on the other side
	 */
	public static double testPlaneAABox(Plane3d plane, AABox box, double tol)
	{
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		Point3d c = new Point3d();
		for (int i = 0; i < 8; ++i)
		{
			box.getCorner(i, c);
			double d = plane.distance(c);
			min = Math.min(min, d);
			max = Math.max(max, d);
		}
		return min > tol ? 1 : (max < -tol ? -1 : 0);
	}
}
