package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/**
 * A rectangle in a plane normal to an axis: d_plane (0 x, 1 y, 2 z) = d_planeVal, spanning (d_minx, d_miny) to
 * (d_maxx, d_maxy) in the plane's other two axes (in x, y, z order). Its front faces the axis' positive side,
 * or the negative side if flipped.
 */
public class AARectangle extends APolygon
{
	private static final long serialVersionUID = 1L;

	public final byte d_plane;
	public final double d_planeVal, d_minx, d_miny, d_maxx, d_maxy;
	public final boolean flipped;

	public AARectangle(byte plane, double planeVal, double minx, double miny, double maxx, double maxy, boolean flipped)
	{
		d_plane = plane;
		d_planeVal = planeVal;
		d_minx = minx;
		d_miny = miny;
		d_maxx = maxx;
		d_maxy = maxy;
		this.flipped = flipped;
	}

	@Override
	public IDOF getRetainingDOF()
	{
		return IDOF.ALIGNED;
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
		// (u, v) axes: the other two in x, y, z order; u x v is the positive plane axis except for y
		boolean reverse = (d_plane == 1) != flipped;
		int k = reverse ? (4 - ix) % 4 : ix;
		double[] c = new double[3];
		c[d_plane] = d_planeVal;
		c[d_plane == 0 ? 1 : 0] = (k == 1 || k == 2) ? d_maxx : d_minx;
		c[d_plane == 2 ? 1 : 2] = k >= 2 ? d_maxy : d_miny;
		return new Point3d(c[0], c[1], c[2]);
	}
}
