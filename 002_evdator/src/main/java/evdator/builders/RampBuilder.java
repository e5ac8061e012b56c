/*
 * Corridor builder for ramps whose slope is held either as an angle or as a raw slope. Each setter
 * nulls the other form before storing its own value and firing SLOPE, so isUsingSlopeAngle tells
 * which form applies. The active form picks the boundary generator that slopes the corridor.
 */
package evdator.builders;

import org.jscience.physics.units.NonSI;

import melvotra.units.UnitDouble;

import evdator.Intl;
import evdator.data.EvdatorData;

public class RampBuilder extends CorridorBuilder
{
	public static final Object SLOPE = "RampBuilder.SLOPE";

	/**
	 * The slope angle. Must be != null unless d_slope is in use.
	 */
	private UnitDouble d_slopeAngle = new UnitDouble(5.0, NonSI.DEGREE_ANGLE);

	/** The ramp slope. Only used if d_slopeAngle is null. */
	private Double d_slope = null;

	public RampBuilder(EvdatorData data, Mode mode)
	{
		super(data, mode, new CorridorUtil.LengthTermCrit(5.0));
	}

	public boolean isUsingSlopeAngle()
	{
		return d_slopeAngle != null;
	}

	public UnitDouble getSlopeAngle()
	{
		return d_slopeAngle;
	}

	public void setSlopeAngle(UnitDouble slopeAngle)
	{
		d_slope = null;
		setProperty(RampBuilder.class, "d_slopeAngle", slopeAngle, true, SLOPE);
	}

	/**
	 * @return The ramp slope.
	 */
	public double getSlope()
	{
		// Valid only while isUsingSlopeAngle() is false; otherwise d_slope is null and unboxing it
		// throws NullPointerException.
		return d_slope;
	}

	public void setSlope(double slope)
	{
		d_slopeAngle = null;
		setProperty(RampBuilder.class, "d_slope", slope, true, SLOPE);
	}

	/**
	 * Keeps the magnitude and sets only the sign, e.g. -5 degrees with makeNegative false becomes
	 * 5 degrees.
	 */
	public void shiftSlope(boolean makeNegative)
	{
		if (isUsingSlopeAngle())
		{
			UnitDouble val = getSlopeAngle().abs();
			if (makeNegative)
				val = val.negate();
			setSlopeAngle(val);
		}
		else
		{
			double val = Math.abs(getSlope());
			if (makeNegative)
				val = -val;
			setSlope(val);
		}
	}

	@Override
	protected void resetShifts()
	{
		super.resetShifts();
		// Resetting the shifts also makes the slope non-negative.
		shiftSlope(false);
	}

	@Override
	protected String generateNextName(EvdatorData md)
	{
		return md.rampNameGen.nextName();
	}

	@Override
	protected String getActionName()
	{
		return Intl.intl("New Ramp");
	}

	@Override
	protected CorridorUtil.IBoundaryGen getBoundaryGen()
	{
		return (d_slopeAngle != null) ? CorridorUtil.getSlopedBoundaryGenDeg(d_slopeAngle)
			: new CorridorUtil.SlopedBoundaryGen(d_slope);
	}

}
