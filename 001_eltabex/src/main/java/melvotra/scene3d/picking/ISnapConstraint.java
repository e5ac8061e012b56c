package melvotra.scene3d.picking;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.Pair;

/** Restricts tool points to a set (a plane, a line ...). */
public interface ISnapConstraint
{
	/** @return the constrained points for p, empty if the constraint cannot take it */
	Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p);

	/**
	 * @param projectionDir the direction to move the snapped point along, null to take its nearest constrained point
	 * @return the constrained points for the first of the snapped points, empty if the constraint cannot take it
	 */
	Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir);

	/** @return where the ray meets the constraint and the points there, null if it does not */
	Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Point3d rayBegin, Vector3d rayDir);
}
