/*
 * Classifies an axis-aligned box against a sphere by comparing the squared radius with the squared
 * distances from the center to the box's nearest and farthest points.
 */
package melvotra.geometry;

import javax.vecmath.Point3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/** Finds boxes that meet a sphere. */
public class BoundingSphere implements ITest<AABox>
{
	private final Point3d d_center;
	private final double d_radius;

	public BoundingSphere(Point3d center, double radius)
	{
		d_center = new Point3d(center);
		d_radius = radius;
	}

	@Override
	public Containment test(AABox box)
	{
		if (!box.isValid())
			return Containment.OUTSIDE;
		double near = 0, far = 0;
		double[] c = {d_center.x, d_center.y, d_center.z};
		double[] min = {box.getMinX(), box.getMinY(), box.getMinZ()}, max = {box.getMaxX(), box.getMaxY(), box.getMaxZ()};
		for (int a = 0; a < 3; ++a)
		{
			double dn = c[a] < min[a] ? min[a] - c[a] : (c[a] > max[a] ? c[a] - max[a] : 0);
			double df = Math.max(Math.abs(c[a] - min[a]), Math.abs(c[a] - max[a]));
			near += dn * dn;
			far += df * df;
		}
		double r2 = d_radius * d_radius;
		// For example, take a center at the origin, radius 2, and a box from (1,0,0) to (2,1,1);
		// near is 1 and far is 4+1+1=6, which exceeds 4, so the result is INTERSECTS.
		return near > r2 ? Containment.OUTSIDE : (far <= r2 ? Containment.INSIDE : Containment.INTERSECTS);
	}
}
