/*
 * A single-loop, four-corner polygon. Each corner is copied when the quad is built, so later
 * changes to the caller's points don't reach it, and getPoint ignores the loop index.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/** A planar quadrilateral. */
public class Quad extends APolygon
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2, p3, p4;

	public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4)
	{
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
		this.p3 = new Point3d(p3);
		this.p4 = new Point3d(p4);
	}

	@Override
	public int getNumLoops()
	{
		return 1;
	}

	@Override
	public int getNumPoints(int loop)
	{
		return 4;
	}

	@Override
	public Point3d getPoint(int loop, int ix)
	{
		switch (ix)
		{
			case 0:
				return p1;
			case 1:
				return p2;
			case 2:
				return p3;
			// Any index other than 0, 1 or 2 falls through to p4.
			default:
				return p4;
		}
	}
}
