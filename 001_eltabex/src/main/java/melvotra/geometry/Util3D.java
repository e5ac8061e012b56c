package melvotra.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Static 3D vector math. Results are new objects; arguments are not modified unless said. */
public final class Util3D implements GeomConstants
{
	private Util3D()
	{
	}

	public static Point3d add(Point3d p, Tuple3d v)
	{
		return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
	}

	public static Point3d sub(Point3d p, Tuple3d v)
	{
		return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
	}

	/** @return to - from */
	public static Vector3d vector(Point3d from, Point3d to)
	{
		return new Vector3d(to.x - from.x, to.y - from.y, to.z - from.z);
	}

	/** @return the unit vector from from to to (zero if they coincide) */
	public static Vector3d vectorN(Point3d from, Point3d to)
	{
		Vector3d v = vector(from, to);
		safeNormalize(v, 0);
		return v;
	}

	public static Vector3d scale(Vector3d v, double s)
	{
		return new Vector3d(v.x * s, v.y * s, v.z * s);
	}

	public static Point3d scale(Point3d p, double s)
	{
		return new Point3d(p.x * s, p.y * s, p.z * s);
	}

	public static Vector3d negate(Vector3d v)
	{
		return new Vector3d(-v.x, -v.y, -v.z);
	}

	/** @return a unit copy of v (zero if v is zero) */
	public static Vector3d normalize(Vector3d v)
	{
		Vector3d n = new Vector3d(v);
		safeNormalize(n, 0);
		return n;
	}

	/**
	 * Normalizes v in place unless its length is at most tol.
	 * @return the former length of v, or 0 if v was left as is
	 */
	public static double safeNormalize(Vector3d v, double tol)
	{
		double len = v.length();
		if (len <= tol || len == 0)
			return 0;
		v.scale(1 / len);
		return len;
	}

	public static Vector3d cross(Vector3d a, Vector3d b)
	{
		Vector3d c = new Vector3d();
		c.cross(a, b);
		return c;
	}

	/** @return the direction v moved by the linear part of m */
	public static Vector3d xform(Matrix4d m, Vector3d v)
	{
		Vector3d r = new Vector3d(v);
		m.transform(r);
		return r;
	}

	/** @return the point p moved by m */
	public static Point3d xform(Matrix4d m, Point3d p)
	{
		Point3d r = new Point3d(p);
		m.transform(r);
		return r;
	}

	/** @return p + t*dir */
	public static Point3d linePoint(Point3d p, Vector3d dir, double t)
	{
		return new Point3d(p.x + t * dir.x, p.y + t * dir.y, p.z + t * dir.z);
	}

	/** @return the point at parameter t from p1 (t=0) to p2 (t=1) */
	public static Point3d linesegPoint(Point3d p1, Point3d p2, double t)
	{
		return new Point3d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y), p1.z + t * (p2.z - p1.z));
	}

	public static Point3d getMidPoint(Point3d p1, Point3d p2)
	{
		return linesegPoint(p1, p2, 0.5);
	}

	/** @return v rotated by angle (radians, right-handed) about axis */
	public static Vector3d rotate(Vector3d v, Vector3d axis, double angle)
	{
		Matrix3d rot = new Matrix3d();
		rot.set(new AxisAngle4d(axis, angle));
		Vector3d r = new Vector3d(v);
		rot.transform(r);
		return r;
	}

	/** @return p with each coordinate rounded to the given number of decimals */
	public static Point3d round(Point3d p, int decimals)
	{
		double f = Math.pow(10, decimals);
		return new Point3d(Math.round(p.x * f) / f, Math.round(p.y * f) / f, Math.round(p.z * f) / f);
	}

	public static Point2d to2d(Point3d p)
	{
		return new Point2d(p.x, p.y);
	}

	/** @return 0 for x, 1 for y, 2 for z: the axis v is most aligned with */
	public static int getClosestAxis(Vector3d v)
	{
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		return ax >= ay && ax >= az ? 0 : (ay >= az ? 1 : 2);
	}

	/**
	 * @return the angle in [0, 2 pi) from ref to v measured counter-clockwise about axis (v and ref are
	 * projected onto the plane normal to axis)
	 */
	public static double angle0To2PI(Vector3d v, Vector3d ref, Vector3d axis)
	{
		Vector3d n = normalize(axis);
		Vector3d a = new Vector3d(ref), b = new Vector3d(v);
		a.scaleAdd(-a.dot(n), n, a);
		b.scaleAdd(-b.dot(n), n, b);
		double angle = Math.atan2(cross(a, b).dot(n), a.dot(b));
		return angle < 0 ? angle + 2 * Math.PI : angle;
	}

	/** @return the tolerance for {@link #testParallel} that accepts vectors up to angle radians apart */
	public static double toParallelTol(double angle)
	{
		return 1 - Math.cos(angle);
	}

	/** whether a and b are parallel or opposite within tol (see {@link #toParallelTol}) */
	public static boolean testParallel(Vector3d a, Vector3d b, double tol)
	{
		double la = a.length(), lb = b.length();
		if (la == 0 || lb == 0)
			return false;
		return 1 - Math.abs(a.dot(b) / (la * lb)) <= tol;
	}

	/** whether the direction v lies in (is parallel to) the plane within tol */
	public static boolean areParallel(Plane3d plane, Vector3d v, double tol)
	{
		double len = plane.getNormal().length() * v.length();
		return len == 0 || Math.abs(plane.getNormal().dot(v)) / len <= tol;
	}

	/** @return the (unnormalized) Newell normal of the polygon pts; its length is twice the area */
	public static Vector3d newellNormal(Point3d... pts)
	{
		Vector3d n = new Vector3d();
		for (int i = 0; i < pts.length; ++i)
		{
			Point3d a = pts[i], b = pts[(i + 1) % pts.length];
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	/** @return the area of the planar polygon pts */
	public static double simplePolygonArea(List<Point3d> pts)
	{
		return newellNormal(pts.toArray(new Point3d[0])).length() / 2;
	}

	/**
	 * @return the plane of the polygon pts (normal by the point order if ccw, else reversed), or null if it
	 * is degenerate (normal no longer than tol) or not planar within tol
	 */
	public static Plane3d simplePolygonPlane(List<Point3d> pts, boolean ccw, double tol)
	{
		Point3d[] arr = pts.toArray(new Point3d[0]);
		if (newellNormal(arr).length() <= tol)
			return null;
		Plane3d plane = new Plane3d(ccw, arr);
		for (Point3d p : arr)
			if (Math.abs(plane.distance(p)) > Math.max(tol, 1e-9))
				return null;
		return plane;
	}

	/** @return the indices of the points off the plane of the polygon pts by more than tol */
	public static int[] getNonCoplanar(double tol, Point3d[] pts)
	{
		Plane3d plane = new Plane3d(true, pts);
		if (!plane.isValid())
			return new int[0];
		List<Integer> off = new ArrayList<>();
		for (int i = 0; i < pts.length; ++i)
			if (Math.abs(plane.distance(pts[i])) > tol)
				off.add(i);
		return off.stream().mapToInt(Integer::intValue).toArray();
	}
}
