package melvotra.geometry;

import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** A 2D curve parameterized on [0, 1]. */
public interface IParametric2D
{
	Point2d get(double t);

	/** @return the unit tangent at t */
	Vector2d getTangent(double t);

	/**
	 * @return the intersections with the line p + s*dir, each {t on this curve, s on the line}; a curve
	 * overlapping the line gives none
	 */
	List<double[]> getLineIsects(Point2d p, Vector2d dir, double tol);
}
