/*
 * An open chain of straight segments through a copied point array, held as one curve primitive.
 * getSegments joins each point to the next one, and region picking works on that segment mesh. Ray
 * picking passes the points straight to PickUtil. Transform maps copies of the points into a new
 * chain.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;

/** An open chain of straight segments through points, as one curve primitive. */
public class PolyLine extends APrim implements ILinearCurve
{
	private static final long serialVersionUID = 1L;

	private final Point3d[] d_points;

	public PolyLine(Point3d[] points)
	{
		// Each point is copied, so later changes to the caller's array or points don't reach the
		// chain.
		d_points = new Point3d[points.length];
		for (int m = 0; m < points.length; ++m)
			d_points[m] = new Point3d(points[m]);
	}

	@Override
	int primType()
	{
		return CURVES;
	}

	@Override
	public Point3d[] getPoints()
	{
		// A new PolyLine's constructor copies every point, so this returns fresh copies.
		return new PolyLine(d_points).d_points;
	}

	@Override
	public Mesh getSegments(double error)
	{
		// A chain of n points has n-1 segments: 4 points give indices 0,1, 1,2, 2,3. With 0 or 1
		// points the count is 0 and the mesh is empty.
		int n = Math.max(0, d_points.length - 1);
		int[] ixes = new int[2 * n];
		for (int m = 0; m < n; ++m)
		{
			ixes[2 * m] = m;
			ixes[2 * m + 1] = m + 1;
		}
		return new Mesh(getPoints(), ixes, Mesh.TYPE_LINES);
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		for (Point3d p : d_points)
			box.add(p);
		return box;
	}

	@Override
	public PolyLine transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		// Transforming works on copies, so this chain is never changed.
		Point3d[] pts = getPoints();
		for (int m = 0; m < pts.length; ++m)
			pts[m] = Util3D.xform(ti.getMatrix(), pts[m]);
		return new PolyLine(pts);
	}

	@Override
	public PolyLine optimize(IPointOptimizer pool)
	{
		// The pool is not consulted: the chain is returned as it is.
		return this;
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
		IBoxCollector isects) throws CancelObjectPicking
	{
		PickUtil.boxLines(isects, filter, source, 0, visFaceEdges, getSegments(0), region);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> visFaceEdges,
		Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
	{
		PickUtil.pickSegments(isects, filter, source, 0, visFaceEdges, d_points, false, GeomType.EDGE, rayBegin, rayDirN,
			maxDist, tester);
	}
}
