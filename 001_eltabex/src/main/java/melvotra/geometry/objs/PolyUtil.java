package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;

/** Static helpers for polygons. */
public final class PolyUtil
{
	private PolyUtil()
	{
	}

	/** @return a polygon of one loop: a {@link Triangle}, {@link Quad} or {@link GeneralPoly} */
	public static IPolygon newPoly(Point3d[] loop)
	{
		if (loop.length == 3)
			return new Triangle(loop[0], loop[1], loop[2]);
		if (loop.length == 4)
			return new Quad(loop[0], loop[1], loop[2], loop[3]);
		return new GeneralPoly(List.of(loop), new int[] {0});
	}

	/** @return a polygon of the loops (the first the outer one) */
	public static IPolygon newPoly(Point3d[][] loops)
	{
		if (loops.length == 1)
			return newPoly(loops[0]);
		List<Point3d> pts = new ArrayList<>();
		int[] offsets = new int[loops.length];
		for (int m = 0; m < loops.length; ++m)
		{
			offsets[m] = pts.size();
			pts.addAll(List.of(loops[m]));
		}
		return new GeneralPoly(pts, offsets);
	}

	public static int getNumVerts(IPolygon poly)
	{
		return poly.getNumVerts();
	}

	/** @return copies of the points of a loop, in reverse order if reverse */
	public static Point3d[] getLoop(IPolygon poly, int loop, boolean reverse)
	{
		int n = poly.getNumPoints(loop);
		Point3d[] pts = new Point3d[n];
		for (int m = 0; m < n; ++m)
			pts[reverse ? n - 1 - m : m] = new Point3d(poly.getPoint(loop, m));
		return pts;
	}

	public static Point3d[][] getLoops(IPolygon poly, boolean reverse)
	{
		Point3d[][] loops = new Point3d[poly.getNumLoops()][];
		for (int l = 0; l < loops.length; ++l)
			loops[l] = getLoop(poly, l, reverse);
		return loops;
	}

	/** @return copies of the points of all loops, one loop after another */
	public static Point3d[] getAllVerts(IPolygon poly, boolean reverse)
	{
		List<Point3d> all = new ArrayList<>();
		for (Point3d[] loop : getLoops(poly, reverse))
			all.addAll(List.of(loop));
		return all.toArray(new Point3d[0]);
	}

	/** @return where the ray p + t*dir, 0 &lt;= t &lt;= maxT, crosses the polygon (lying in plane), or null */
	public static Point3d isectPolyRay(IPolygon poly, Plane3d plane, Point3d p, Vector3d dir, double maxT)
	{
		double t = Inter3D.linePlaneIntersectionT(p, dir, plane, 1e-12);
		if (Double.isNaN(t) || t < 0 || t > maxT)
			return null;
		Point3d q = Util3D.linePoint(p, dir, t);
		return poly.classify(q, 1e-9).positive ? q : null;
	}

	/**
	 * Triangulates planar loops by ear clipping: loops running counter-clockwise about normal are outlines,
	 * the others holes in the outline holding them.
	 * @return indices (into the loops' points, one loop after another) of triangles, counter-clockwise about
	 * normal
	 */
	static int[] triangulate(Point3d[][] loops, Vector3d normal)
	{
		Matrix4d wl = Util.getWorldToLocalXform(new Plane3d(normal, new Point3d()));
		List<Point2d> pts = new ArrayList<>();
		List<int[]> loopIxes = new ArrayList<>();
		for (Point3d[] loop : loops)
		{
			int[] ixes = new int[loop.length];
			for (int m = 0; m < loop.length; ++m)
			{
				Point3d q = Util3D.xform(wl, loop[m]);
				ixes[m] = pts.size();
				pts.add(new Point2d(q.x, q.y));
			}
			if (loop.length >= 3)
				loopIxes.add(ixes);
		}
		List<int[]> outers = new ArrayList<>(), holes = new ArrayList<>();
		for (int[] ixes : loopIxes)
			(signedArea(pts, ixes) >= 0 ? outers : holes).add(ixes);
		List<List<int[]>> holesOf = new ArrayList<>();
		for (int m = 0; m < outers.size(); ++m)
			holesOf.add(new ArrayList<>());
		for (int[] hole : holes)
		{
			for (int m = 0; m < outers.size(); ++m)
			{
				if (inside(pts, outers.get(m), pts.get(hole[0])))
				{
					holesOf.get(m).add(hole);
					break;
				}
			}
		}
		List<Integer> tris = new ArrayList<>();
		for (int m = 0; m < outers.size(); ++m)
			earClip(pts, bridge(pts, outers.get(m), holesOf.get(m)), tris);
		return tris.stream().mapToInt(Integer::intValue).toArray();
	}

	private static double signedArea(List<Point2d> pts, int[] ixes)
	{
		double a = 0;
		for (int m = 0; m < ixes.length; ++m)
		{
			Point2d p = pts.get(ixes[m]), q = pts.get(ixes[(m + 1) % ixes.length]);
			a += p.x * q.y - q.x * p.y;
		}
		return a / 2;
	}

	private static boolean inside(List<Point2d> pts, int[] loop, Point2d p)
	{
		boolean in = false;
		for (int i = 0, j = loop.length - 1; i < loop.length; j = i++)
		{
			Point2d a = pts.get(loop[i]), b = pts.get(loop[j]);
			if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x)
				in = !in;
		}
		return in;
	}

	private static double cross(Point2d o, Point2d a, Point2d b)
	{
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
	}

	/** whether segments a-b and c-d cross at a point inside both */
	private static boolean properCross(Point2d a, Point2d b, Point2d c, Point2d d)
	{
		double d1 = cross(a, b, c), d2 = cross(a, b, d), d3 = cross(c, d, a), d4 = cross(c, d, b);
		return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
	}

	/** @return the outline with its holes joined in by bridge edges, as one loop of indices */
	private static List<Integer> bridge(List<Point2d> pts, int[] outer, List<int[]> holes)
	{
		List<Integer> loop = new ArrayList<>();
		for (int ix : outer)
			loop.add(ix);
		List<int[]> sorted = new ArrayList<>(holes);
		sorted.sort((h1, h2) -> Double.compare(maxX(pts, h2), maxX(pts, h1)));
		for (int n = 0; n < sorted.size(); ++n)
		{
			int[] hole = sorted.get(n);
			int hm = 0;
			for (int m = 1; m < hole.length; ++m)
				if (pts.get(hole[m]).x > pts.get(hole[hm]).x)
					hm = m;
			Point2d mp = pts.get(hole[hm]);
			int best = -1;
			double bestDist = Double.POSITIVE_INFINITY;
			for (int m = 0; m < loop.size(); ++m)
			{
				Point2d v = pts.get(loop.get(m));
				double dist = v.distanceSquared(mp);
				if (dist >= bestDist || !visible(pts, loop, sorted.subList(n, sorted.size()), mp, v))
					continue;
				best = m;
				bestDist = dist;
			}
			if (best < 0)
				best = 0;
			List<Integer> joined = new ArrayList<>(loop.subList(0, best + 1));
			for (int m = 0; m <= hole.length; ++m)
				joined.add(hole[(hm + m) % hole.length]);
			joined.addAll(loop.subList(best, loop.size()));
			loop = joined;
		}
		return loop;
	}

	private static double maxX(List<Point2d> pts, int[] loop)
	{
		double max = Double.NEGATIVE_INFINITY;
		for (int ix : loop)
			max = Math.max(max, pts.get(ix).x);
		return max;
	}

	/** whether the segment a-b crosses no side of the loop or of the holes */
	private static boolean visible(List<Point2d> pts, List<Integer> loop, List<int[]> holes, Point2d a, Point2d b)
	{
		for (int m = 0; m < loop.size(); ++m)
			if (properCross(a, b, pts.get(loop.get(m)), pts.get(loop.get((m + 1) % loop.size()))))
				return false;
		for (int[] hole : holes)
			for (int m = 0; m < hole.length; ++m)
				if (properCross(a, b, pts.get(hole[m]), pts.get(hole[(m + 1) % hole.length])))
					return false;
		return true;
	}

	/** Clips the ears of a counter-clockwise loop, adding their corners to tris. */
	private static void earClip(List<Point2d> pts, List<Integer> loop, List<Integer> tris)
	{
		List<Integer> poly = new ArrayList<>(loop);
		int guard = 0;
		while (poly.size() > 3 && guard < 4 * loop.size() * loop.size() + 16)
		{
			++guard;
			int n = poly.size(), ear = -1;
			for (int m = 0; m < n && ear < 0; ++m)
				if (isEar(pts, poly, m))
					ear = m;
			if (ear < 0)
			{
				// degenerate rest: clip the least reflex corner
				double bestCross = Double.NEGATIVE_INFINITY;
				for (int m = 0; m < n; ++m)
				{
					double c = cross(pts.get(poly.get((m + n - 1) % n)), pts.get(poly.get(m)), pts.get(poly.get((m + 1) % n)));
					if (c > bestCross)
					{
						bestCross = c;
						ear = m;
					}
				}
			}
			tris.add(poly.get((ear + n - 1) % n));
			tris.add(poly.get(ear));
			tris.add(poly.get((ear + 1) % n));
			poly.remove(ear);
		}
		if (poly.size() == 3)
			tris.addAll(poly);
	}

	private static boolean isEar(List<Point2d> pts, List<Integer> poly, int m)
	{
		int n = poly.size();
		Point2d a = pts.get(poly.get((m + n - 1) % n)), b = pts.get(poly.get(m)), c = pts.get(poly.get((m + 1) % n));
		if (cross(a, b, c) <= 0)
			return false;
		for (int k = 0; k < n; ++k)
		{
			Point2d p = pts.get(poly.get(k));
			if (p.equals(a) || p.equals(b) || p.equals(c))
				continue;
			if (cross(a, b, p) >= 0 && cross(b, c, p) >= 0 && cross(c, a, p) >= 0)
				return false;
		}
		return true;
	}
}
