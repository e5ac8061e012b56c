package eltabex.domain.signals;

/** A source whose logic outputs may latch: stay on once they switched on. */
public interface ILatchable
{
	/** True if the output pin keeps its state once it changed. */
	boolean latches(ILogicOutPin pin);
}
