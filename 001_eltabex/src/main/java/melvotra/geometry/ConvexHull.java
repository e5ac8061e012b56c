package melvotra.geometry;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Point3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * The intersection of the inner half spaces of planes (a point p is inside a plane when
 * {@link Plane3d#distance(Point3d)} &lt;= 0). No planes accept everything.
 */
public class ConvexHull implements ITest<AABox>, Serializable
{
	private static final long serialVersionUID = 1L;

	/** a region holding nothing */
	public static final ConvexHull ACCEPT_NONE = new ConvexHull(new Plane3d(0, 0, 0, 1));

	private final Plane3d[] d_planes;

	public ConvexHull(Plane3d... planes)
	{
		d_planes = planes.clone();
	}

	public ConvexHull(Collection<Plane3d> planes)
	{
		d_planes = planes.toArray(new Plane3d[0]);
	}

	/** @return the bounding planes (not to be modified) */
	public Plane3d[] getPlanes()
	{
		return d_planes;
	}

	/** whether the region is unbounded: it has no planes */
	public boolean acceptsAll()
	{
		return d_planes.length == 0;
	}

	/** whether p lies inside every plane, allowing tol */
	public boolean contains(Point3d p, double tol)
	{
		for (Plane3d plane : d_planes)
			if (plane.distance(p) > tol)
				return false;
		return true;
	}

	/**
	 * @return OUTSIDE if the box lies wholly outside one plane, INSIDE if wholly inside all, else INTERSECTS
	 * (which may include boxes near a corner of the region that miss it)
	 */
	@Override
	public Containment test(AABox box)
	{
		if (!box.isValid())
			return Containment.OUTSIDE;
		boolean inside = true;
		for (Plane3d plane : d_planes)
		{
			double side = Inter3D.testPlaneAABox(plane, box, 0);
			if (side > 0)
				return Containment.OUTSIDE;
			inside &= side < 0;
		}
		return inside ? Containment.INSIDE : Containment.INTERSECTS;
	}
}
