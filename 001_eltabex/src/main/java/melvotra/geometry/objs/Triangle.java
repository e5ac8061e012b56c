/*
 * A single-loop, three-corner polygon whose corners are copied when it is built; getPoint ignores
 * the loop index.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/** A triangle. */
public class Triangle extends APolygon
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2, p3;

	public Triangle(Point3d p1, Point3d p2, Point3d p3)
	{
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
		this.p3 = new Point3d(p3);
	}

	@Override
	public int getNumLoops()
	{
		return 1;
	}

	@Override
	public int getNumPoints(int loop)
	{
		return 3;
	}

	@Override
	public Point3d getPoint(int loop, int ix)
	{
		// Index 0 gives p1, index 1 gives p2, and any other index gives p3.
		return ix == 0 ? p1 : (ix == 1 ? p2 : p3);
	}
}
