/*
 * Picks single primitives by ray or by convex region. Each pick method first asks the filter
 * whether its geometry type is wanted, then tests the primitive and reports hits to a collector,
 * with crease elements looked up by primitive index. Ray picks of faces cross the ray with the
 * polygon's plane or with each triangle of a triangulation, while segments report their point
 * nearest the ray. Region picks clip against the hull's planes and report at most one hit per
 * primitive. The offset wrappers and subset let a container pass a sub-range of its primitives
 * through with indices shifted back into its own numbering.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

/** Picking of primitives: ray picking and region picking of points, segment chains and faces. */
final class PickUtil
{
	private PickUtil()
	{
	}

	/**
	 * Without a crease source every primitive gets IPrimElements.NONE.
	 */
	static IPrimElements elems(IElemSource<Boolean> creases, int primIx)
	{
		return creases != null ? creases.getPrimElements(primIx) : IPrimElements.NONE;
	}

	/**
	 * A null tester lets every box through.
	 */
	private static boolean near(ITest<AABox> tester, AABox box)
	{
		return tester == null || tester.test(box).positive;
	}

	/** Ray picking of a point. */
	static void pickPoint(IIsectCollector isects, IIsectFilter filter, Object src, int primIx, IElemSource<Boolean> creases,
		Point3d p, GeomType type, ITest<AABox> tester)
	{
		// The point is copied before it goes to the collector, so the collector does not share the
		// caller's instance.
		if (filter.acceptGeomType(src, type) && near(tester, new AABox(p)))
			isects.addNonFace(src, new Point3d(p), type, primIx, elems(creases, primIx));
	}

	/** Ray picking of segments pts[m]-pts[m+1] (and the closing one if closed), at their points nearest the ray. */
	static void pickSegments(IIsectCollector isects, IIsectFilter filter, Object src, int primIx,
		IElemSource<Boolean> creases, Point3d[] pts, boolean closed, GeomType type, Point3d rayBegin, Vector3d dir,
		double maxDist, ITest<AABox> tester)
	{
		if (!filter.acceptGeomType(src, type))
			return;
		// An open chain of k points has k-1 segments; a closed one has k, the last joining
		// pts[k-1] back to pts[0] through the modulo below.
		int n = closed ? pts.length : pts.length - 1;
		for (int m = 0; m < n; ++m)
		{
			Point3d a = pts[m], b = pts[(m + 1) % pts.length];
			// Each segment's own box is tested, and each one that passes reports its own hit.
			if (near(tester, new AABox(a, b)))
				isects.addNonFace(src, nearestOnSegment(a, b, rayBegin, dir, maxDist), type, primIx, elems(creases, primIx));
		}
	}

	/** @return the point of segment a-b nearest the ray p + t*dir, 0 &lt;= t &lt;= maxDist */
	static Point3d nearestOnSegment(Point3d a, Point3d b, Point3d p, Vector3d dir, double maxDist)
	{
		// Minimises |r + s*d1 - t*dir|^2 with r = a - p: setting both partial derivatives to zero
		// gives s = (bb*f - c*dd) / (e*dd - bb*bb).
		Vector3d d1 = Util3D.vector(a, b), r = Util3D.vector(p, a);
		double e = d1.dot(d1), dd = dir.dot(dir), bb = d1.dot(dir), c = d1.dot(r), f = dir.dot(r);
		double denom = e * dd - bb * bb;
		// denom equals e*dd*sin^2 of the angle between the segment and the ray, so a near-parallel
		// pair (sin^2 <= 1e-12) or a zero-length segment starts at s = 0. For a=(0,0,0),
		// b=(2,0,0), p=(1,1,0), dir=(0,-1,0): e=4, dd=1, bb=0, c=-2, f=1, so s = 2/4 = 0.5, giving
		// (1,0,0).
		double s = e == 0 ? 0 : (denom <= 1e-12 * e * dd ? 0 : (bb * f - c * dd) / denom);
		s = Math.max(0, Math.min(1, s));
		// refine: given s, best t; then given t, best s
		double t = dd == 0 ? 0 : Math.max(0, Math.min(maxDist, Util3D.vector(p, Util3D.linePoint(a, d1, s)).dot(dir) / dd));
		// In the example above t = 1, and projecting p + 1*dir = (1,0,0) back onto the segment
		// keeps s = 0.5.
		if (e > 0)
			s = Math.max(0, Math.min(1, Util3D.vector(a, Util3D.linePoint(p, dir, t)).dot(d1) / e));
		return Util3D.linePoint(a, d1, s);
	}

	/** Ray picking of a polygon: its face, corners and visible sides. */
	static void pickPolygon(IIsectCollector isects, IIsectFilter filter, Object src, int primIx,
		IElemSource<Boolean> creases, IPolygon poly, Point3d rayBegin, Vector3d dir, double maxDist, ITest<AABox> tester)
	{
		// The face test needs a valid plane, a crossing at 0 <= t <= maxDist and a positive
		// classification within 1e-9.
		if (filter.acceptGeomType(src, GeomType.FACE))
		{
			// A degenerate polygon gives no face hit, but its corners and sides are still picked
			// below.
			Plane3d plane = poly.getPlaneIfValid(true);
			if (plane != null)
			{
				double t = Inter3D.linePlaneIntersectionT(rayBegin, dir, plane, 1e-12);
				if (!Double.isNaN(t) && t >= 0 && t <= maxDist)
				{
					Point3d p = Util3D.linePoint(rayBegin, dir, t);
					if (poly.classify(p, 1e-9).positive)
						isects.addFace(src, p, primIx, () -> poly, () -> poly.getNormal(true), elems(creases, primIx), null);
				}
			}
		}
		// sides is indexed by v, which runs on across loops: a first loop of 4 points uses 0..3,
		// and the next loop starts at 4.
		boolean[] sides = visibleSides(creases, primIx, poly);
		for (int l = 0, v = 0; l < poly.getNumLoops(); ++l)
		{
			int n = poly.getNumPoints(l);
			for (int m = 0; m < n; ++m, ++v)
			{
				Point3d a = poly.getPoint(l, m);
				// Every corner is reported, whether or not its adjacent sides are visible.
				pickPoint(isects, filter, src, primIx, creases, a, GeomType.FACE_VERTEX, tester);
				// Side m runs from point m to point m+1 of the same loop, wrapping to point 0
				// after the last.
				if (sides[v])
					pickSegments(isects, filter, src, primIx, creases, new Point3d[] {a, poly.getPoint(l, (m + 1) % n)},
						false, GeomType.FACE_EDGE, rayBegin, dir, maxDist, tester);
			}
		}
	}

	/** @return for each side of the polygon (loop by loop), whether it is a visible edge */
	private static boolean[] visibleSides(IElemSource<Boolean> creases, int primIx, IPolygon poly)
	{
		boolean[] sides = new boolean[poly.getNumVerts()];
		// The crease values are generated for the polygon in CCW order, one per side, in the same
		// order as v above.
		List<Boolean> vals = creases == null ? List.of() : creases.getPrimSource(primIx).generate(Boolean.class,
			List.of(poly), Elements.CCW, IPrimProps.DEF);
		for (int m = 0; m < sides.length; ++m)
			sides[m] = m >= vals.size() || vals.get(m) == null || vals.get(m);
		return sides;
	}

	/** Ray picking of a face that is not a polygon, by its triangles. */
	static void pickFace(IIsectCollector isects, IIsectFilter filter, Object src, int primIx, IElemSource<Boolean> creases,
		IFace face, Point3d rayBegin, Vector3d dir, double maxDist)
	{
		if (!filter.acceptGeomType(src, GeomType.FACE))
			return;
		// Only the nearest crossing is kept. A triangle whose t is not below bestT is skipped
		// before the costlier classification, so one hit is reported at most, carrying the normal
		// of the triangle that was hit.
		Mesh tris = face.triangulate(1e-3);
		double bestT = Double.POSITIVE_INFINITY;
		Point3d bestP = null;
		Triangle bestTri = null;
		for (int m = 0; m + 2 < tris.indices.length; m += 3)
		{
			Triangle tri = new Triangle(tris.vertices[tris.indices[m]], tris.vertices[tris.indices[m + 1]],
				tris.vertices[tris.indices[m + 2]]);
			Plane3d plane = tri.getPlaneIfValid(true);
			if (plane == null)
				continue;
			double t = Inter3D.linePlaneIntersectionT(rayBegin, dir, plane, 1e-12);
			if (Double.isNaN(t) || t < 0 || t > maxDist || t >= bestT)
				continue;
			Point3d p = Util3D.linePoint(rayBegin, dir, t);
			if (tri.classify(p, 1e-9).positive)
			{
				bestT = t;
				bestP = p;
				bestTri = tri;
			}
		}
		if (bestTri != null)
		{
			// Copied to an effectively final local so the lambda can capture it.
			Triangle tri = bestTri;
			isects.addFace(src, bestP, primIx, () -> face, () -> tri.getNormal(true), elems(creases, primIx), null);
		}
	}

	/** Region picking of a point. */
	static void boxPoint(IBoxCollector isects, IIsectFilter filter, Object src, int primIx, IElemSource<Boolean> creases,
		Point3d p, ConvexHull region) throws CancelObjectPicking
	{
		if (filter.acceptGeomType(src, GeomType.VERTEX) && region.contains(p, 1e-9))
			isects.addNonFace(src, primIx, elems(creases, primIx));
	}

	/** Region picking of a curve given as a line mesh. */
	static void boxLines(IBoxCollector isects, IIsectFilter filter, Object src, int primIx, IElemSource<Boolean> creases,
		Mesh lines, ConvexHull region) throws CancelObjectPicking
	{
		if (!filter.acceptGeomType(src, GeomType.EDGE))
			return;
		// The line mesh holds index pairs. The first segment with any part inside the region
		// reports the curve once and ends the search.
		for (int m = 0; m + 1 < lines.indices.length; m += 2)
		{
			if (segmentInside(lines.vertices[lines.indices[m]], lines.vertices[lines.indices[m + 1]], region))
			{
				isects.addNonFace(src, primIx, elems(creases, primIx));
				return;
			}
		}
	}

	/** Region picking of a face, by its outer loop if a polygon, else by its triangles. */
	static void boxFace(IBoxCollector isects, IIsectFilter filter, Object src, int primIx, IElemSource<Boolean> creases,
		IFace face, ConvexHull region) throws CancelObjectPicking
	{
		if (!filter.acceptGeomType(src, GeomType.FACE))
			return;
		List<List<Point3d>> polys = new ArrayList<>();
		// A polygon is clipped as its outer loop, with its points copied in their stored order.
		if (face instanceof IPolygon poly)
			polys.add(List.of(PolyUtil.getLoop(poly, 0, false)));
		else
		{
			Mesh tris = face.triangulate(1e-3);
			for (int m = 0; m + 2 < tris.indices.length; m += 3)
				polys.add(List.of(tris.vertices[tris.indices[m]], tris.vertices[tris.indices[m + 1]],
					tris.vertices[tris.indices[m + 2]]));
		}
		for (List<Point3d> poly : polys)
		{
			// The first piece with a non-empty clip reports the face and ends the search.
			List<Point3d> clipped = clip(poly, region);
			if (clipped != null)
			{
				Point3d c = new Point3d();
				for (Point3d p : clipped)
					c.scaleAdd(1.0 / clipped.size(), p, c);
				// The normal comes from the unclipped piece, whose points all lie in the face.
				Vector3d normal = new Plane3d(true, poly.toArray(new Point3d[0])).getNormal();
				isects.addFace(src, primIx, () -> new Pair<>(c, normal), elems(creases, primIx), null);
				return;
			}
		}
	}

	/** whether part of the segment a-b lies inside the region */
	private static boolean segmentInside(Point3d a, Point3d b, ConvexHull region)
	{
		// Parametric clipping of a + t*(b - a), where positive plane distance counts as outside;
		// [t0, t1] shrinks plane by plane until it is empty.
		double t0 = 0, t1 = 1;
		for (Plane3d plane : region.getPlanes())
		{
			double da = plane.distance(a), db = plane.distance(b);
			// Both ends outside one plane rules the segment out at once.
			if (da > 0 && db > 0)
				return false;
			// An end outside moves that end of the range to the crossing: da=2, db=-2 gives t0 =
			// 2/4 = 0.5.
			if (da > 0)
				t0 = Math.max(t0, da / (da - db));
			else if (db > 0)
				t1 = Math.min(t1, da / (da - db));
			if (t0 > t1)
				return false;
		}
		return true;
	}

	/** @return the part of the polygon inside the region's planes (Sutherland-Hodgman), or null if none */
	private static List<Point3d> clip(List<Point3d> poly, ConvexHull region)
	{
		// Points at distance <= 0 are kept. A crossing point is added only on a strict sign
		// change, so a vertex lying exactly on a plane is not duplicated.
		List<Point3d> cur = poly;
		for (Plane3d plane : region.getPlanes())
		{
			List<Point3d> next = new ArrayList<>();
			for (int m = 0; m < cur.size(); ++m)
			{
				Point3d a = cur.get(m), b = cur.get((m + 1) % cur.size());
				double da = plane.distance(a), db = plane.distance(b);
				if (da <= 0)
					next.add(a);
				if ((da < 0 && db > 0) || (da > 0 && db < 0))
					next.add(Util3D.linesegPoint(a, b, da / (da - db)));
			}
			// A polygon wholly outside any one plane gives null at once.
			if (next.isEmpty())
				return null;
			cur = next;
		}
		return cur;
	}

	/** @return a collector passing on to base with primitive indices moved up by offset */
	static IIsectCollector offset(IIsectCollector base, int offset)
	{
		// A zero offset needs no wrapper, so base itself is returned.
		if (offset == 0)
			return base;
		return new IIsectCollector()
		{
			@Override
			public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
				IPrimElements elements, IPrimProps props)
			{
				base.addFace(obj, p, primIx + offset, getPrim, getNormal, elements, props);
			}

			@Override
			public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements elements)
			{
				base.addNonFace(obj, p, type, primIx + offset, elements);
			}

			@Override
			public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
			{
				// Infinite hits carry no primitive index, so they pass on unchanged.
				base.addInfinite(obj, p, type, prim);
			}

			@Override
			public void validate()
			{
				base.validate();
			}
		};
	}

	/** @return a collector passing on to base with primitive indices moved up by offset */
	static IBoxCollector offset(IBoxCollector base, int offset)
	{
		if (offset == 0)
			return base;
		return new IBoxCollector()
		{
			@Override
			public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal,
				IPrimElements elements, IPrimProps props) throws CancelObjectPicking
			{
				base.addFace(obj, primIx + offset, getPointAndNormal, elements, props);
			}

			@Override
			public void addNonFace(Object obj, int primIx, IPrimElements elements) throws CancelObjectPicking
			{
				base.addNonFace(obj, primIx + offset, elements);
			}
		};
	}

	/** @return the crease source of count primitives from offset on (null stays null) */
	static IElemSource<Boolean> subset(IElemSource<Boolean> creases, int offset, int count)
	{
		// The shift is done by the crease source's own subset.
		return creases == null ? null : creases.subset(offset, count);
	}
}
