package eltabex.domain.signals;

import eltabex.Intl;

/** An output pin carrying the numeric value of its source, in the unit of a unit id. */
public class DoubleOutPin extends AOutPin implements IDoubleOutPin
{
	private static final long serialVersionUID = 1L;

	private final int d_unitType;

	public DoubleOutPin(ISignalSource source, int unitType)
	{
		this(source, Intl.intl("VALUE"), unitType);
	}

	public DoubleOutPin(ISignalSource source, String name, int unitType)
	{
		super(source, name);
		d_unitType = unitType;
	}

	@Override
	public int getUnitType()
	{
		return d_unitType;
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && ((DoubleOutPin) obj).d_unitType == d_unitType;
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() + d_unitType;
	}
}
