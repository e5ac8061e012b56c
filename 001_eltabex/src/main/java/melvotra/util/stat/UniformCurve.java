package melvotra.util.stat;

import melvotra.units.UnitDouble;

/** Values spread evenly between a minimum and a maximum. */
public class UniformCurve extends ACurve
{
	private static final long serialVersionUID = 1L;

	public UniformCurve(UnitDouble min, UnitDouble max)
	{
		super(min, max);
	}

	public UnitDouble getMin()
	{
		return d_params[0];
	}

	public UnitDouble getMax()
	{
		return d_params[1];
	}
}
