/*
 * A single point primitive holding its own copy of a location. Bounding adds just that location,
 * and both kinds of picking pass it to PickUtil, ray picking as a vertex. Transform builds a new
 * point from the moved location. Optimize and the identity transform return this point.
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

/** A point primitive. */
public class Point extends APrim
{
	private static final long serialVersionUID = 1L;

	public final Point3d loc;

	public Point(Point3d loc)
	{
		// The location is copied, so later changes to the caller's point don't reach this
		// primitive.
		this.loc = new Point3d(loc);
	}

	@Override
	int primType()
	{
		return POINTS;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		box.add(loc);
		return box;
	}

	@Override
	public Point transform(TransformInfo ti, int options)
	{
		// An identity transform returns this instance; any other maps loc through the matrix.
		return ti.isIdentity() ? this : new Point(Util3D.xform(ti.getMatrix(), loc));
	}

	@Override
	public Point optimize(IPointOptimizer pool)
	{
		// The pool is not consulted: the point is returned as it is.
		return this;
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
		IBoxCollector isects) throws CancelObjectPicking
	{
		PickUtil.boxPoint(isects, filter, source, 0, visFaceEdges, loc, region);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> visFaceEdges,
		Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
	{
		// The hit type is reported as VERTEX.
		PickUtil.pickPoint(isects, filter, source, 0, visFaceEdges, loc, GeomType.VERTEX, tester);
	}

	@Override
	public boolean equals(Object obj)
	{
		// The class must match exactly, and locations compare by exact coordinates, so points
		// differing by any tiny amount are unequal.
		return obj == this || (obj != null && obj.getClass() == getClass() && ((Point) obj).loc.equals(loc));
	}

	@Override
	public int hashCode()
	{
		return loc.hashCode();
	}

	@Override
	public String toString()
	{
		return "Point" + loc;
	}
}
