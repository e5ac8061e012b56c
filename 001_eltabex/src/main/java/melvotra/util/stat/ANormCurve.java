package melvotra.util.stat;

import melvotra.units.UnitDouble;

/** A bell-shaped distribution of a given mean and standard deviation, cut off at a minimum and a maximum. */
abstract class ANormCurve extends ACurve
{
	private static final long serialVersionUID = 1L;

	ANormCurve(UnitDouble min, UnitDouble max, UnitDouble avg, UnitDouble stdDev)
	{
		super(min, max, avg, stdDev);
	}

	public UnitDouble getMin()
	{
		return d_params[0];
	}

	public UnitDouble getMax()
	{
		return d_params[1];
	}

	public UnitDouble getAvg()
	{
		return d_params[2];
	}

	public UnitDouble getStdDev()
	{
		return d_params[3];
	}
}
