package eltabex.domain.devices;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;

/**
 * A device whose state can be frozen by a logic signal: while the signal connected to its freeze pin is
 * on, the device keeps its current state. The freeze pin is the device's signal input.
 */
public interface IFreezable extends ISignalSink
{
	/** The logic input that freezes the device. */
	OneLogicInPin getFreezePin();

	@Override
	default IInPin getInputPin()
	{
		return getFreezePin();
	}
}
