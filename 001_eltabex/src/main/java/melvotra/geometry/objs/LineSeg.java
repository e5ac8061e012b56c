/*
 * A straight segment primitive that holds its own copies of two end points. Picking hands those
 * points to PickUtil, and each end can be dragged through a handle. Transform builds a new segment
 * from the moved ends, and optimize always returns this segment unchanged.
 */
package melvotra.geometry.objs;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;

/** A straight segment primitive from p1 to p2, with a handle at each end. */
public class LineSeg extends APrim implements ILinearCurve, IManipulatable
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg(Point3d p1, Point3d p2)
	{
		// Both ends are copied, so later changes to the caller's points don't alter this segment.
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}

	@Override
	int primType()
	{
		return CURVES;
	}

	public double length()
	{
		return p1.distance(p2);
	}

	/** @return the point at t, from p1 (0) to p2 (1) */
	public Point3d get(double t)
	{
		return Util3D.linesegPoint(p1, p2, t);
	}

	/** @return the segment run the other way */
	public LineSeg negate()
	{
		return new LineSeg(p2, p1);
	}

	@Override
	public Point3d[] getPoints()
	{
		// The array holds fresh copies, so writing to it leaves p1 and p2 untouched.
		return new Point3d[] {new Point3d(p1), new Point3d(p2)};
	}

	@Override
	public Mesh getSegments(double error)
	{
		// One line, indices 0 and 1, which are p1 and p2; the segment is exact at any error.
		return new Mesh(getPoints(), new int[] {0, 1}, Mesh.TYPE_LINES);
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		box.add(p1);
		box.add(p2);
		return box;
	}

	@Override
	public LineSeg transform(TransformInfo ti, int options)
	{
		return ti.isIdentity() ? this : new LineSeg(Util3D.xform(ti.getMatrix(), p1), Util3D.xform(ti.getMatrix(), p2));
	}

	@Override
	public LineSeg optimize(IPointOptimizer pool)
	{
		// The pool is not consulted: the segment is returned as it is.
		return this;
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		// Two handles, index 0 dragging p1 and index 1 dragging p2.
		handles.accept(new ILinearCurve.Handle(this, 0));
		handles.accept(new ILinearCurve.Handle(this, 1));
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
		PickUtil.pickSegments(isects, filter, source, 0, visFaceEdges, new Point3d[] {p1, p2}, false, GeomType.EDGE,
			rayBegin, rayDirN, maxDist, tester);
	}

	@Override
	public boolean equals(Object obj)
	{
		// The class must match exactly, so a subclass never equals a LineSeg, and points compare
		// by exact coordinates.
		return obj == this || (obj != null && obj.getClass() == getClass() && ((LineSeg) obj).p1.equals(p1)
			&& ((LineSeg) obj).p2.equals(p2));
	}

	@Override
	public int hashCode()
	{
		// The hash depends on end order, matching equals, under which negate() gives an unequal
		// segment.
		return p1.hashCode() * 31 + p2.hashCode();
	}

	@Override
	public String toString()
	{
		return "LineSeg(" + p1 + ", " + p2 + ")";
	}
}
