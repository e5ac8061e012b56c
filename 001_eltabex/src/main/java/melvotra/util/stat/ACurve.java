package melvotra.util.stat;

import java.io.Serializable;
import java.util.Arrays;

import melvotra.units.UnitDouble;

/** A continuous distribution of values with units, described by a few parameters. */
abstract class ACurve implements IDistributedVal<UnitDouble>, Serializable
{
	private static final long serialVersionUID = 1L;

	/** The parameters, in the order of the subclass's constructor. */
	protected final UnitDouble[] d_params;

	ACurve(UnitDouble... params)
	{
		d_params = params;
	}

	/** Equal when of the same class with equal parameters. */
	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass() && Arrays.equals(d_params, ((ACurve)obj).d_params);
	}

	@Override
	public int hashCode()
	{
		return getClass().hashCode() * 31 + Arrays.hashCode(d_params);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + Arrays.toString(d_params);
	}
}
