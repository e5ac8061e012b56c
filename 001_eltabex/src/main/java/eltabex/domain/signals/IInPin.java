package eltabex.domain.signals;

import java.io.Serializable;
import java.util.Set;

/** An input of a signal sink, connected to output pins of sources. */
public interface IInPin extends Serializable
{
	/** True if the pin carries a kind of signal this input takes. */
	boolean isCompatible(IOutPin pin);

	/** True if the pin can be connected now. */
	boolean canConnect(IOutPin pin);

	void connect(IOutPin pin);

	/** Disconnects the pin; false if it was not connected. */
	boolean disconnect(IOutPin pin);

	/** Disconnects every pin; false if none was connected. */
	boolean disconnectAll();

	/** The output pins connected. */
	Set<? extends IOutPin> getConnections();

	/** The sources of the output pins connected. */
	Set<ISignalSource> getConnectedSources();

	/** A copy of this pin (with the same connections) belonging to the given sink. */
	Object clone(ISignalSink sink);
}
