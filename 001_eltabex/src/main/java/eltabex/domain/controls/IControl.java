package eltabex.domain.controls;

import eltabex.domain.INamed;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;

/**
 * A control: it takes signals at its input pin and gives signals at its output pins (an FDS <tt>CTRL</tt>). The
 * controls in the model are {@link ControlBridge}s, each passing on the signals of the control function
 * (math operation, custom control) connected to its input.
 */
public interface IControl extends ISignalSource, ISignalSink, INamed
{
	/** True for a control that only passes its input on (a {@link ControlBridge}). */
	default boolean isWire()
	{
		return false;
	}
}
