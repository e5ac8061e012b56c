package melvotra.scene3d.picking;

import javax.vecmath.Vector3d;

/** Relations between snap constraints. */
public class ConstraintUtil
{
	private static final double PARALLEL_EPS = 1e-9;

	private ConstraintUtil()
	{
	}

	/**
	 * @return true if the constraints do not meet in a single point, so that snapping to one while constrained to
	 * the other makes no sense: the same constraint, parallel lines, a line parallel to a plane, parallel planes
	 */
	public static boolean conflict(ISnapConstraint c1, ISnapConstraint c2)
	{
		if (c1 == c2)
			return true;
		Vector3d d1 = direction(c1), d2 = direction(c2);
		if (d1 == null || d2 == null)
			return false;
		boolean plane1 = c1 instanceof PlanarConstraint, plane2 = c2 instanceof PlanarConstraint;
		if (plane1 != plane2) // line and plane: parallel when the line is perpendicular to the normal
			return Math.abs(d1.dot(d2)) < PARALLEL_EPS;
		Vector3d cross = new Vector3d();
		cross.cross(d1, d2);
		return cross.length() < PARALLEL_EPS;
	}

	/** @return the unit direction of a line constraint or the unit normal of a planar one, null otherwise */
	private static Vector3d direction(ISnapConstraint c)
	{
		if (c instanceof LineConstraint lc)
			return lc.dir;
		if (c instanceof PlanarConstraint pc)
			return pc.plane.getNormal();
		return null;
	}
}
