package evdator.builders;

import org.jscience.physics.units.NonSI;

import melvotra.units.UnitDouble;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicCorridor;
import evdator.data.schematics.geom.SchematicStair;
import evdator.geom.Geometry;

/**
 * A corridor builder used to construct stairs.
 */
public class StairBuilder extends CorridorBuilder
{
    /**
     * Flag used to mark the exclusive tread rise property (for
     * change/listeners).
     */
    public static final Object TRISE_CHANGED = "StairBuilder.TRISE_CHANGED";

    /**
     * Flag used to mark the exclusive tread run property (for change/listeners).
     */
    public static final Object TRUN_CHANGED = "StairBuilder.TRUN_CHANGED";

    // extends the corridor VALIDITY_CHANGES with the fact that these changed
    public static final Object[] VALIDITY_CHANGES = { WIDTH_CHANGED, TRISE_CHANGED, TRUN_CHANGED, POINT_SET, TERM_CRITERIA_CHANGED };

    /**
     * One source for the default rise, so the field and the constructor's step criteria start out
     * matching.
     */
    private static UnitDouble getDefaultRise()
    {
        return new UnitDouble(7.0, NonSI.INCH);
    }

    /**
     * The tread rise
     */
    public UnitDouble d_treadRise = getDefaultRise();

    /**
     * The tread run
     */
    public UnitDouble d_treadRun = new UnitDouble(11.0, NonSI.INCH);

    /**
     * Constructor.
     * 
     * @param data
     * @param mode
     */
    public StairBuilder(EvdatorData data, Mode mode)
    {
        // Default end criterion is 17 steps at the default rise: 17 × 7 in = 119 in above the
        // start point.
        super(data, mode, new StairUtil.StepCountTermCrit(17.0, getDefaultRise().getValue(Geometry.LENGTH_UNIT)));
    }

    @Override
    protected SchematicCorridor build(SchematicCorridor.CorridorGeom geom, ISchematicRoom room1, ISchematicRoom room2)
    {
        SchematicStair stair = new SchematicStair(Intl.intl("Stair"), room1, room2, geom);
        stair.setTreadRise(d_treadRise);
        stair.setTreadRun(d_treadRun);
        return stair;
    }

    @Override
    protected String generateNextName(EvdatorData md)
    {
        return md.stairNameGen.nextName();
    }

    @Override
    protected String getActionName()
    {
        return Intl.intl("New Stair");
    }

    @Override
    protected CorridorUtil.IBoundaryGen getBoundaryGen()
    {
        // The current rise and run are read on every call, so changing them affects the next stair
        // built.
        return new SchematicStair.BoundaryGen(this.getTreadRise().getValue(Geometry.LENGTH_UNIT), this.getTreadRun().getValue(Geometry.LENGTH_UNIT));
    }

    /**
     * Get the tread rise (one or more steps) to be used for any new stairs that
     * are constructed.
     * 
     * @return tread rise
     */
    public UnitDouble getTreadRise()
    {
        return d_treadRise;
    }

    /**
     * Set the tread rise (one or more steps) to be used for any new stairs that
     * are constructed.
     * 
     * @param treadRise
     */
    public void setTreadRise(UnitDouble treadRise)
    {
        // The string must match the field name declared above, or the property cannot be set.
        this.setProperty(StairBuilder.class, "d_treadRise", treadRise, true, TRISE_CHANGED);

        // The tread rise has impliciations on for a steps-calculated term -
        // need to update the
        // terminator calculation as a result of the rise changing.
        CorridorUtil.ITermCriteria criteria = this.getTermCriteria();
        // Only a step-count criterion depends on the rise; it keeps its step count and takes the
        // new rise. A new instance is needed because its fields are final. Example: 17 steps at -7
        // in puts the end plane 119 in below the start.
        if (criteria instanceof StairUtil.StepCountTermCrit)
        {
            StairUtil.StepCountTermCrit steps = (StairUtil.StepCountTermCrit)criteria;
            steps = new StairUtil.StepCountTermCrit(steps.d_numSteps, treadRise.getValue(Geometry.LENGTH_UNIT));
            this.setTermCriteria(steps);
        }
    }

    /**
     * Get the tread run to be used for any new stairs that are constructed.
     * 
     * @return tread run
     */
    public UnitDouble getTreadRun()
    {
        return d_treadRun;
    }

    /**
     * Set the tread run to be used for any new stairs that are constructed.
     * 
     * @param treadRun
     */
    public void setTreadRun(UnitDouble treadRun)
    {
        this.setProperty(StairBuilder.class, "d_treadRun", treadRun, true, TRUN_CHANGED);
    }

    /**
     * {@inheritDoc}
     * 
     * Overrides the parent to reset shift direction for tread run and rise.
     */
    @Override
    protected void resetShifts()
    {
        super.resetShifts();
        // Resetting makes rise and run positive again.
        this.shiftRun(false);
        this.shiftRise(false);
    }

    /**
     * Makes the tread rise negative if makeNegative is true, otherwise positive.
     * 
     * @param makeNegative If true, then the shift will make the rise negative - otherwise positive.
     */
    public void shiftRise(boolean makeNegative)
    {
        // abs then negate means only the sign changes and repeated calls give the same result.
        // Going through setTreadRise also updates the step-count criterion.
        UnitDouble run = this.getTreadRise().abs();
        if (makeNegative) run = run.negate();
        this.setTreadRise(run);
    }

    /**
     * Makes the tread run negative if makeNegative is true, otherwise positive.
     * 
     * @param makeNegative If true, then the shift will make the run negative - otherwise positive.
     */
    public void shiftRun(boolean makeNegative)
    {
        // Unlike the rise, the run sign does not affect the end criterion.
        UnitDouble run = this.getTreadRun().abs();
        if (makeNegative) run = run.negate();
        this.setTreadRun(run);
    }
}
