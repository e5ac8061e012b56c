package eltabex.domain.ramp;

import java.util.Objects;

import eltabex.domain.INamed;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;

/** A ramp input taken from a numeric output of a source (a device's value, the clock). */
public class SignalInput implements IRampInput
{
	private static final long serialVersionUID = 1L;

	/** The output the input's values come from. */
	public final IDoubleOutPin input;

	public SignalInput(IDoubleOutPin input)
	{
		this.input = Objects.requireNonNull(input);
	}

	/** The source's name (with the pin's if it has several numeric outputs), else the pin's. */
	@Override
	public String getName()
	{
		ISignalSource src = input.getAttachedSource();
		if (src instanceof INamed named)
		{
			int doubles = 0;
			for (IOutPin pin : src.getOutputPins())
			{
				doubles += pin instanceof IDoubleOutPin ? 1 : 0;
			}
			return doubles > 1 ? named.getName() + "->" + input.getName() : named.getName();
		}
		return input.getName();
	}

	@Override
	public int getUnitType()
	{
		return input.getUnitType();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof SignalInput si && si.input.equals(input);
	}

	@Override
	public int hashCode()
	{
		return input.hashCode() + 17;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
