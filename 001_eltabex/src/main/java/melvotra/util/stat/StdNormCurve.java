package melvotra.util.stat;

import melvotra.units.UnitDouble;

/** A normal distribution (of mean <tt>avg</tt> and standard deviation <tt>stdDev</tt>) cut off at a minimum and a maximum. */
public class StdNormCurve extends ANormCurve
{
	private static final long serialVersionUID = 1L;

	public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble avg, UnitDouble stdDev)
	{
		super(min, max, avg, stdDev);
	}
}
