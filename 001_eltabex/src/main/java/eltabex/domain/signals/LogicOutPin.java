package eltabex.domain.signals;

import eltabex.Intl;

/** An output pin carrying the logic state of its source (an alarm, an activation). */
public class LogicOutPin extends AOutPin implements ILogicOutPin
{
	private static final long serialVersionUID = 1L;

	public LogicOutPin(ISignalSource source)
	{
		this(source, Intl.intl("LOGIC"));
	}

	public LogicOutPin(ISignalSource source, String name)
	{
		super(source, name);
	}
}
