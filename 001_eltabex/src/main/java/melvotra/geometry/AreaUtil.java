package melvotra.geometry;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;

/** Static helpers measuring java.awt shapes. */
public final class AreaUtil
{
	private AreaUtil()
	{
	}

	/**
	 * @return the area enclosed by the shape (such as an {@link java.awt.geom.Area}, whose holes wind
	 * against its outlines), curves flattened to within flatness
	 * @param at transform applied first, or null
	 * @param limit recursion limit of the flattening, or 0 for the default
	 */
	public static double area(Shape shape, AffineTransform at, int limit, double flatness)
	{
		PathIterator it = new FlatteningPathIterator(shape.getPathIterator(at), flatness, limit > 0 ? limit : 10);
		double[] c = new double[6];
		double sum = 0, sx = 0, sy = 0, px = 0, py = 0;
		for (; !it.isDone(); it.next())
		{
			switch (it.currentSegment(c))
			{
				case PathIterator.SEG_MOVETO:
					sum += px * sy - sx * py;
					sx = px = c[0];
					sy = py = c[1];
					break;
				case PathIterator.SEG_LINETO:
					sum += px * c[1] - c[0] * py;
					px = c[0];
					py = c[1];
					break;
				case PathIterator.SEG_CLOSE:
					sum += px * sy - sx * py;
					px = sx;
					py = sy;
					break;
				default:
					break;
			}
		}
		sum += px * sy - sx * py;
		return Math.abs(sum) / 2;
	}
}
