package evdator.builders;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.units.UnitDouble;

/**
 * How stairs and ramps (corridors) are laid out: a corridor starts at an edge p1-p2, climbs along a direction
 * its {@link IBoundaryGen} gives, and ends where it reaches the plane of its {@link ITermCriteria}.
 */
public class CorridorUtil
{
	/** Where a corridor ends. */
	public interface ITermCriteria extends Serializable
	{
		/**
		 * @param p1 first corner of the start edge
		 * @param p2 second corner of the start edge
		 * @param stairDir the unit direction the corridor climbs along
		 * @return the plane the corridor ends on
		 */
		Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir);
	}

	/** How a corridor climbs. */
	public interface IBoundaryGen
	{
		/** @return the unit direction the corridor climbs along when it runs along the horizontal runDir */
		Vector3d getDirection(Vector3d runDir);

		/**
		 * @param runDir the horizontal direction the corridor runs from its start edge
		 * @return the corners of the corridor: p1, p2, then the end edge q2, q1; null if it never reaches the
		 * end plane
		 */
		default Point3d[] getBoundary(Point3d p1, Point3d p2, Vector3d runDir, ITermCriteria crit)
		{
			Vector3d dir = getDirection(runDir);
			Plane3d plane = crit.getTermPlane(p1, p2, dir);
			Point3d q1 = Inter3D.rayPlaneIntersection(p1, dir, plane, 1e-9);
			Point3d q2 = Inter3D.rayPlaneIntersection(p2, dir, plane, 1e-9);
			if (q1 == null || q2 == null || q1.distance(p1) < 1e-9)
				return null;
			return new Point3d[] {new Point3d(p1), new Point3d(p2), q2, q1};
		}
	}

	/** Ends a corridor after a length along its slope. */
	public static class LengthTermCrit implements ITermCriteria
	{
		private static final long serialVersionUID = 1L;

		public final double length;

		public LengthTermCrit(double length)
		{
			this.length = length;
		}

		@Override
		public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir)
		{
			return new Plane3d(stairDir, Util3D.linePoint(Util3D.getMidPoint(p1, p2), stairDir, length));
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof LengthTermCrit crit && crit.length == length;
		}

		@Override
		public int hashCode()
		{
			return Double.hashCode(length);
		}
	}

	/** Climbs at a constant slope (rise over run; negative goes down). */
	public static class SlopedBoundaryGen implements IBoundaryGen
	{
		public final double slope;

		public SlopedBoundaryGen(double slope)
		{
			this.slope = slope;
		}

		@Override
		public Vector3d getDirection(Vector3d runDir)
		{
			return climb(runDir, 1, slope);
		}
	}

	/** @return the unit direction rising rise for each run along the horizontal runDir */
	public static Vector3d climb(Vector3d runDir, double run, double rise)
	{
		Vector3d h = new Vector3d(runDir.x, runDir.y, 0);
		Util3D.safeNormalize(h, 0);
		h.scale(run);
		h.z = rise;
		return Util3D.normalize(h);
	}

	/** @return a constant slope climbing at the angle */
	public static SlopedBoundaryGen getSlopedBoundaryGenDeg(UnitDouble angle)
	{
		return new SlopedBoundaryGen(Math.tan(angle.getValue(SI.RADIAN)));
	}
}
