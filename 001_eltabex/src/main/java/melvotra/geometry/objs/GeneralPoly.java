package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Point3d;

/** A polygon of any number of loops: the first is the outline, the others holes (or further outlines). */
public class GeneralPoly extends APolygon
{
	private static final long serialVersionUID = 1L;

	private final Point3d[] d_points;
	private final int[] d_loopOffsets;

	/** @param loopOffsets the index in points of the first point of each loop */
	public GeneralPoly(List<Point3d> points, int[] loopOffsets)
	{
		d_points = new Point3d[points.size()];
		for (int m = 0; m < d_points.length; ++m)
			d_points[m] = new Point3d(points.get(m));
		d_loopOffsets = loopOffsets.clone();
	}

	@Override
	public int getNumLoops()
	{
		return d_loopOffsets.length;
	}

	@Override
	public int getNumPoints(int loop)
	{
		int end = loop + 1 < d_loopOffsets.length ? d_loopOffsets[loop + 1] : d_points.length;
		return end - d_loopOffsets[loop];
	}

	@Override
	public Point3d getPoint(int loop, int ix)
	{
		return d_points[d_loopOffsets[loop] + ix];
	}
}
