package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/** A pool of points: lets geometry share one instance among equal points. */
@FunctionalInterface
public interface IPointOptimizer
{
	/** @return the pooled point equal to p (p itself if new) */
	Point3d getExisting(Point3d p);
}
