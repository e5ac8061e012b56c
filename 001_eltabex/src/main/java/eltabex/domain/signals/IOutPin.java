package eltabex.domain.signals;

import java.io.Serializable;

/**
 * An output of a signal source (a device's measured value, a control's state, ...). Input pins of sinks
 * connect to it; the output pin does not know its connections.
 */
public interface IOutPin extends Serializable
{
	/** The source whose signal this pin carries. */
	ISignalSource getAttachedSource();

	/** The pin's name among the outputs of its source. */
	String getName();

	/** A copy of the pin attached to the given source (the copy of the pin's source). */
	Object clone(ISignalSource source);
}
