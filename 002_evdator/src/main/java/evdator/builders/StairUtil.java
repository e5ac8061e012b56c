package evdator.builders;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;

/**
 * Utility class for some adapters for stair building.
 */
public class StairUtil
{
    /**
     * Terminator criteria that uses a step count.
     */
    public static class StepCountTermCrit implements CorridorUtil.ITermCriteria
    {
        /**
         * The criterion is serializable, so this value must stay fixed for stored instances to
         * load.
         */
        static final long serialVersionUID = 1l;

        /**
         * The number of steps (includes *all* steps, even for landings).
         */
        public final double d_numSteps;

        /**
         * The tread rise (required in order to build the criteria plane).
         */
        public final double d_treadRise;

        /**
         * Constructor.
         * 
         * @param numSteps The number of steps (including landing steps).
         * @param treadRise The tread rise. Negative indicates down-step.
         */
        public StepCountTermCrit(double numSteps, double treadRise)
        {
            d_numSteps = numSteps;
            d_treadRise = treadRise;
        }

        /**
         * Two criteria with the same step count but different rises compare equal.
         */
        @Override
        public boolean equals(Object obj)
        {
            // Equality is only based on the number of steps.
            return obj instanceof StepCountTermCrit && d_numSteps == ((StepCountTermCrit)obj).d_numSteps;
        }

        @Override
        public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir)
        {
            // Horizontal plane at z = p1.z + steps × rise, e.g. p1.z=1, 10 steps, rise 0.2 gives
            // z=3. A negative rise puts the plane below the start. The plane's last coefficient is
            // -z, so points on it give 0.
            double zOffset = d_numSteps * d_treadRise;
            return new Plane3d(0.0, 0.0, 1.0, -(p1.z + zOffset));
        }
    }
}
