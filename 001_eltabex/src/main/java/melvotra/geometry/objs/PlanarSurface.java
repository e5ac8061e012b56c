/*
 * A face for a whole unbounded plane, stored in its normalized form. Its bounding box spans all of
 * space and its triangulation is empty. Region picking reports nothing, while ray picking reports
 * one infinite face hit where the ray meets the plane within range. Transforming moves the plane
 * and builds a new surface.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

/** A whole (unbounded) plane as a face. Ray picking reports it as infinite; region picking ignores it. */
public class PlanarSurface extends APrim implements IFace
{
	private static final long serialVersionUID = 1L;

	public final Plane3d plane;

	public PlanarSurface(Plane3d plane)
	{
		// The result of normalize() is kept, not the plane as given.
		this.plane = plane.normalize();
	}

	@Override
	int primType()
	{
		return FACES;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		// Growing the box to both infinities makes it cover all space, so box tests against it
		// always pass.
		box.addPoint(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		box.addPoint(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
		return box;
	}

	/** @return no triangles: the plane has no bounds */
	@Override
	public Pair<Mesh, Boolean> triangulate(double error, boolean ccw)
	{
		// An empty triangle mesh, with the requested winding echoed back as the flag.
		return new Pair<>(new Mesh(new Point3d[0], new int[0], Mesh.TYPE_TRIANGLES), ccw);
	}

	@Override
	public PlanarSurface transform(TransformInfo ti, int options)
	{
		// Transforming goes through the plane's own transformBy; the identity returns this
		// instance.
		return ti.isIdentity() ? this : new PlanarSurface(plane.transformBy(ti.getMatrix()));
	}

	@Override
	public PlanarSurface optimize(IPointOptimizer pool)
	{
		return this;
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
		IBoxCollector isects)
	{
		// an unbounded plane meets nearly every region: region picking leaves it out
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> visFaceEdges,
		Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
	{
		// A NaN result means the ray never meets the plane.
		double t = Inter3D.linePlaneIntersectionT(rayBegin, rayDirN, plane, 1e-12);
		// A hit counts only for 0 <= t <= maxDist and only when the filter accepts faces; it is
		// reported as infinite.
		if (!Double.isNaN(t) && t >= 0 && t <= maxDist && filter.acceptGeomType(source, GeomType.FACE))
			isects.addInfinite(source, Util3D.linePoint(rayBegin, rayDirN, t), GeomType.FACE, this);
	}
}
