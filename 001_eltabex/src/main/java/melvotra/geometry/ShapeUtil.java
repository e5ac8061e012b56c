package melvotra.geometry;

import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.List;

import javax.vecmath.Point2d;

/** Static helpers building java.awt shapes. */
public final class ShapeUtil
{
	private ShapeUtil()
	{
	}

	/** Appends the closed chain of straight curves as a new sub path. */
	public static void appendAsSubPath(Path2D.Double path, List<IParametric2D> curves)
	{
		if (curves.isEmpty())
			return;
		Point2d p = curves.get(0).get(0);
		path.moveTo(p.x, p.y);
		for (IParametric2D c : curves)
		{
			p = c.get(1);
			path.lineTo(p.x, p.y);
		}
		path.closePath();
	}

	/** @return the circle of the given radius about the origin */
	public static Ellipse2D.Double newCircle(double radius)
	{
		return new Ellipse2D.Double(-radius, -radius, 2 * radius, 2 * radius);
	}

	/**
	 * @return the open arc about (cx, cy) from start through extent (radians), counter-clockwise if ccw
	 */
	public static Arc2D.Double newCircularArc(double cx, double cy, double radius, double start, double extent,
		boolean ccw)
	{
		// Arc2D measures degrees clockwise in a y-up frame (45 degrees points to the framing rectangle's
		// min y corner), so angles of this y-up geometry are negated
		double deg = Math.toDegrees(extent);
		return new Arc2D.Double(cx - radius, cy - radius, 2 * radius, 2 * radius, -Math.toDegrees(start),
			ccw ? -deg : deg, Arc2D.OPEN);
	}
}
