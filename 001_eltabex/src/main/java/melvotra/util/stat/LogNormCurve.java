package melvotra.util.stat;

import melvotra.units.UnitDouble;

/** A log-normal distribution (whose values have the mean <tt>avg</tt> and standard deviation <tt>stdDev</tt>) cut off at a minimum and a maximum. */
public class LogNormCurve extends ANormCurve
{
	private static final long serialVersionUID = 1L;

	public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble avg, UnitDouble stdDev)
	{
		super(min, max, avg, stdDev);
	}
}
