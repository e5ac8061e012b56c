/*
 * A distribution of one value: its single parameter serves as both the maximum and the mean.
 */
package melvotra.util.stat;

import melvotra.units.UnitDouble;

/** The distribution of a single value. */
public class ConstantCurve extends ACurve
{
	private static final long serialVersionUID = 1L;

	public ConstantCurve(UnitDouble value)
	{
		super(value);
	}

	public UnitDouble getMax()
	{
		return d_params[0];
	}

	public UnitDouble getAvg()
	{
		return d_params[0];
	}
}
