package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;

/**
 * An orthonormal frame (u, v, n) of a plane, with the 2D helpers the topology works with. Counterclockwise
 * in the 2D coordinates (along u and v) is counterclockwise about the normal n. 2D segments are
 * {x1, y1, x2, y2}.
 */
final class Frame
{
	final Vector3d u, v, n;
	/** the point of the plane nearest the origin */
	final Point3d o;
	/** n . p + w = 0 on the plane */
	final double w;

	Frame(Plane3d plane)
	{
		n = new Vector3d(plane.x, plane.y, plane.z);
		double len = n.length();
		n.scale(1 / len);
		w = plane.w / len;
		o = new Point3d(-w * n.x, -w * n.y, -w * n.z);
		Vector3d axis = Math.abs(n.x) <= Math.abs(n.y) && Math.abs(n.x) <= Math.abs(n.z) ? new Vector3d(1, 0, 0)
			: Math.abs(n.y) <= Math.abs(n.z) ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1);
		u = new Vector3d();
		u.cross(n, axis);
		u.normalize();
		v = new Vector3d();
		v.cross(n, u);
	}

	double x(Tuple3d p)
	{
		return (p.x - o.x) * u.x + (p.y - o.y) * u.y + (p.z - o.z) * u.z;
	}

	double y(Tuple3d p)
	{
		return (p.x - o.x) * v.x + (p.y - o.y) * v.y + (p.z - o.z) * v.z;
	}

	/** signed distance from the plane */
	double dist(Tuple3d p)
	{
		return n.x * p.x + n.y * p.y + n.z * p.z + w;
	}

	Point3d to3(double x, double y)
	{
		return new Point3d(o.x + x * u.x + y * v.x, o.y + x * u.y + y * v.y, o.z + x * u.z + y * v.z);
	}

	double[] seg(Tuple3d p, Tuple3d q)
	{
		return new double[] {x(p), y(p), x(q), y(q)};
	}

	/** @return the 2D segments of the face's edge loops */
	List<double[]> segs(Face face)
	{
		List<double[]> segs = new ArrayList<>();
		for (FaceLoop loop : face.edgeLoops)
		{
			for (EdgeUse eu : loop.edges)
				segs.add(seg(eu.v1().loc, eu.v2().loc));
		}
		return segs;
	}

	// ------------------------------------------------------------------ 2D helpers

	/** @return twice the signed area enclosed by the segments (loops in order) */
	static double area2(List<double[]> segs)
	{
		double a = 0;
		for (double[] s : segs)
			a += s[0] * s[3] - s[2] * s[1];
		return a;
	}

	/** Even-odd test of a point against closed loops given as segments. */
	static boolean inside(double x, double y, List<double[]> segs)
	{
		boolean in = false;
		for (double[] s : segs)
		{
			if ((s[1] > y) != (s[3] > y) && s[0] + (y - s[1]) * (s[2] - s[0]) / (s[3] - s[1]) > x)
				in = !in;
		}
		return in;
	}

	/** Whether the point lies within tol of a segment. */
	static boolean onBoundary(double x, double y, List<double[]> segs, double tol)
	{
		for (double[] s : segs)
		{
			if (distSq(x, y, s) <= tol * tol)
				return true;
		}
		return false;
	}

	static double distSq(double x, double y, double[] s)
	{
		double dx = s[2] - s[0], dy = s[3] - s[1];
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - s[0]) * dx + (y - s[1]) * dy) / len2));
		double ex = s[0] + t * dx - x, ey = s[1] + t * dy - y;
		return ex * ex + ey * ey;
	}

	/**
	 * Finds a point well inside the region the segments enclose (even-odd): on the horizontal line through
	 * the widest gap between vertex heights, the middle of the widest inside stretch.
	 * @return {x, y}, or null for an empty region
	 */
	static double[] interiorPoint(List<double[]> segs)
	{
		double[] ys = new double[2 * segs.size()];
		for (int m = 0; m < segs.size(); ++m)
		{
			ys[2 * m] = segs.get(m)[1];
			ys[2 * m + 1] = segs.get(m)[3];
		}
		java.util.Arrays.sort(ys);
		double best = 0, y = 0;
		for (int m = 1; m < ys.length; ++m)
		{
			if (ys[m] - ys[m - 1] > best)
			{
				best = ys[m] - ys[m - 1];
				y = (ys[m] + ys[m - 1]) / 2;
			}
		}
		if (best == 0)
			return null;
		List<Double> xs = new ArrayList<>();
		for (double[] s : segs)
		{
			if ((s[1] > y) != (s[3] > y))
				xs.add(s[0] + (y - s[1]) * (s[2] - s[0]) / (s[3] - s[1]));
		}
		xs.sort(null);
		double width = 0, x = 0;
		for (int m = 0; m + 1 < xs.size(); m += 2)
		{
			if (xs.get(m + 1) - xs.get(m) > width)
			{
				width = xs.get(m + 1) - xs.get(m);
				x = (xs.get(m + 1) + xs.get(m)) / 2;
			}
		}
		return width > 0 ? new double[] {x, y} : null;
	}
}
