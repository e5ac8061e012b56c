/*
 * Derives all polygon behaviour from the loops a subclass gives through getNumLoops, getNumPoints
 * and getPoint. The plane comes from loop 0, while area, containment and boundary use every loop.
 * Equality, hashing and text compare the point arrays PolyUtil.getLoops returns. transform moves
 * the loop points and builds a new polygon through PolyUtil.newPoly, so the result need not be of
 * the subclass.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

/** Common part of polygons: everything follows from the loops of points. */
abstract class APolygon extends APrim implements IPolygon
{
	private static final long serialVersionUID = 1L;

	@Override
	int primType()
	{
		return FACES;
	}

	@Override
	public int getNumVerts()
	{
		int n = 0;
		for (int l = 0; l < getNumLoops(); ++l)
			n += getNumPoints(l);
		return n;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		for (int l = 0; l < getNumLoops(); ++l)
			for (int m = 0; m < getNumPoints(l); ++m)
				box.add(getPoint(l, m));
		return box;
	}

	@Override
	public Plane3d getPlane(boolean ccw)
	{
		return new Plane3d(ccw, PolyUtil.getLoop(this, 0, false));
	}

	@Override
	public Plane3d getPlaneIfValid(boolean ccw)
	{
		Plane3d plane = getPlane(ccw);
		return plane.isValid() ? plane : null;
	}

	@Override
	public Vector3d getNormal(boolean ccw)
	{
		return getPlane(ccw).getNormal();
	}

	@Override
	public double getArea()
	{
		Vector3d n = getNormal(true);
		double area = 0;
		// Each loop's Newell normal is projected onto the face normal and halved, so a loop wound
		// against the first one subtracts from the total, as a hole should.
		for (Point3d[] loop : PolyUtil.getLoops(this, false))
			area += Util3D.newellNormal(loop).dot(n) / 2;
		return Math.abs(area);
	}

	@Override
	public Containment classify(Point3d p, double tol)
	{
		Plane3d plane = getPlaneIfValid(true);
		// A degenerate polygon without a valid plane contains nothing.
		if (plane == null)
			return Containment.OUTSIDE;
		Matrix4d wl = Util.getWorldToLocalXform(plane);
		Point3d lp = Util3D.xform(wl, p);
		boolean inside = false;
		for (Point3d[] loop : PolyUtil.getLoops(this, false))
		{
			double[] xs = new double[loop.length], ys = new double[loop.length];
			for (int m = 0; m < loop.length; ++m)
			{
				Point3d q = Util3D.xform(wl, loop[m]);
				xs[m] = q.x;
				ys[m] = q.y;
				// A point within tol of any edge is on the boundary; distances are compared
				// squared, so no square root is taken.
				if (m > 0 && Inter2D.distSqToNearestPtOnLineSeg(xs[m - 1], ys[m - 1], q.x, q.y, lp.x, lp.y) <= tol * tol)
					return Containment.INTERSECTS;
			}
			int n = loop.length;
			// The closing edge, from the last point back to the first, is tested here because the
			// loop above only pairs each point with the one before it.
			if (n > 0 && Inter2D.distSqToNearestPtOnLineSeg(xs[n - 1], ys[n - 1], xs[0], ys[0], lp.x, lp.y) <= tol * tol)
				return Containment.INTERSECTS;
			// Loops combine by parity: a point inside an odd number of loops is inside the
			// polygon, so a point in a hole is outside.
			if (Inter2D.pointInPoly(lp.x, lp.y, xs, ys, 0))
				inside = !inside;
		}
		return inside ? Containment.INSIDE : Containment.OUTSIDE;
	}

	@Override
	public Point3d project(Point3d p)
	{
		return getPlane(true).projectOntoPlane(p);
	}

	@Override
	public void getBoundary(List<ICurve> result)
	{
		for (Point3d[] loop : PolyUtil.getLoops(this, false))
			for (int m = 0; m < loop.length; ++m)
				result.add(new LineSeg(loop[m], loop[(m + 1) % loop.length]));
	}

	@Override
	public IPolygon toPoly(double error)
	{
		return this;
	}

	/** @return triangles counter-clockwise about the front, and whether that is the side asked for */
	@Override
	public Pair<Mesh, Boolean> triangulate(double error, boolean ccw)
	{
		Point3d[] verts = PolyUtil.getAllVerts(this, false);
		// A triangle needs no triangulation; otherwise triangles are made counterclockwise about
		// the front normal. The flag returned is ccw as it was given.
		int[] tris = verts.length == 3 ? new int[] {0, 1, 2}
			: PolyUtil.triangulate(PolyUtil.getLoops(this, false), getNormal(true));
		return new Pair<>(new Mesh(verts, tris, Mesh.TYPE_TRIANGLES), ccw);
	}

	@Override
	public IPolygon transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		Point3d[][] loops = PolyUtil.getLoops(this, false);
		Matrix4d m = ti.getMatrix();
		// The points are moved in place in the arrays getLoops returned, and newPoly then builds
		// the polygon from them.
		for (Point3d[] loop : loops)
			for (Point3d p : loop)
				m.transform(p);
		return PolyUtil.newPoly(loops);
	}

	@Override
	public IPolygon optimize(IPointOptimizer pool)
	{
		return this;
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
		IBoxCollector isects) throws CancelObjectPicking
	{
		PickUtil.boxFace(isects, filter, source, 0, visFaceEdges, this, region);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> visFaceEdges,
		Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
	{
		PickUtil.pickPolygon(isects, filter, source, 0, visFaceEdges, this, rayBegin, rayDirN, maxDist, tester);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equal only to a polygon of the very same class with the same loops, point by point and
		// in the same order, so the same shape started at another vertex is not equal.
		return obj == this || (obj != null && obj.getClass() == getClass()
			&& Arrays.deepEquals(PolyUtil.getLoops(this, false), PolyUtil.getLoops((IPolygon) obj, false)));
	}

	@Override
	public int hashCode()
	{
		return Arrays.deepHashCode(PolyUtil.getLoops(this, false));
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + Arrays.deepToString(PolyUtil.getLoops(this, false));
	}
}
