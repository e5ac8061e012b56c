package eltabex.domain.signals;

import java.util.List;

import eltabex.PyroMod;

/** An object whose signals (measured values, states) other objects can take through its output pins. */
public interface ISignalSource
{
	/** The model of the source, or null while it is in none. */
	PyroMod getDomain();

	List<? extends IOutPin> getOutputPins();
}
