package eltabex.domain.signals;

import java.util.Collections;
import java.util.Set;

/** An input pin connected to at most one logic output: connecting another replaces it. */
public class OneLogicInPin extends AInPin implements ILogicInPin
{
	private static final long serialVersionUID = 1L;

	private ILogicOutPin d_connection;

	public OneLogicInPin(ISignalSink sink)
	{
		super(sink);
	}

	@Override
	public boolean isCompatible(IOutPin pin)
	{
		return pin instanceof ILogicOutPin;
	}

	/** A logic output of another object can always connect: it replaces the one connected. */
	@Override
	public boolean canConnect(IOutPin pin)
	{
		return pin != null && isCompatible(pin) && pin.getAttachedSource() != getSink();
	}

	@Override
	public void connect(IOutPin pin)
	{
		if (!canConnect(pin))
		{
			throw new IllegalArgumentException("Cannot connect " + pin);
		}
		d_connection = (ILogicOutPin) pin;
	}

	@Override
	public boolean disconnect(IOutPin pin)
	{
		if (pin != null && pin.equals(d_connection))
		{
			d_connection = null;
			return true;
		}
		return false;
	}

	@Override
	public boolean disconnectAll()
	{
		boolean connected = d_connection != null;
		d_connection = null;
		return connected;
	}

	@Override
	public Set<? extends IOutPin> getConnections()
	{
		return d_connection == null ? Collections.emptySet() : Collections.singleton(d_connection);
	}
}
