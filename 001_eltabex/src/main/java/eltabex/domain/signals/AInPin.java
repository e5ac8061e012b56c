package eltabex.domain.signals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;

import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * An input pin of a sink. The pin refers to the sources of the output pins it is connected to: when one is
 * deleted the pin is disconnected from it, when one is replaced the pin connects to the replacement's
 * matching output instead. Two pins are equal when they are of the same kind and hold the same connections.
 */
public abstract class AInPin implements IInPin, IDirectDependent, Cloneable
{
	private static final long serialVersionUID = 1L;

	@SkipDep
	private ISignalSink d_sink;

	protected AInPin(ISignalSink sink)
	{
		d_sink = sink;
	}

	/** The sink this pin belongs to. */
	public ISignalSink getSink()
	{
		return d_sink;
	}

	/** A compatible pin not connected yet, of another object than this pin's sink. */
	@Override
	public boolean canConnect(IOutPin pin)
	{
		return pin != null && isCompatible(pin) && pin.getAttachedSource() != d_sink && !getConnections().contains(pin);
	}

	@Override
	public Set<ISignalSource> getConnectedSources()
	{
		Set<ISignalSource> sources = new LinkedHashSet<>();
		for (IOutPin pin : getConnections())
		{
			sources.add(pin.getAttachedSource());
		}
		return sources;
	}

	/** A copy with the same connections, belonging to the same sink. */
	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	@Override
	public Object clone(ISignalSink sink)
	{
		AInPin clone = (AInPin) clone();
		clone.d_sink = sink;
		return clone;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass() && getConnections().equals(((AInPin) obj).getConnections());
	}

	/** Does not follow the connections, which change while the pin is held in hashed collections. */
	@Override
	public int hashCode()
	{
		return getClass().getName().hashCode();
	}

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		deps.add(DLink.WEAK, getConnectedSources());
	}

	/** A source can replace another if it has a matching output for each pin of the other connected here. */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		objs.removeIf(o -> o != null && !(o instanceof ISignalSource src && getMatchingPins(old, src) != null));
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		List<IOutPin> oldPins = getConnectionsFrom(old);
		if (oldPins.isEmpty())
		{
			return EmptyTask.INSTANCE;
		}
		List<IOutPin> newPins = replacement instanceof ISignalSource src ? getMatchingPins(old, src) : List.of();
		return new AUndoableTask()
		{
			@Override
			public void run()
			{
				rewire(oldPins, newPins == null ? List.of() : newPins);
			}

			@Override
			public void undo()
			{
				rewire(newPins == null ? List.of() : newPins, oldPins);
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		return EmptyTask.INSTANCE;
	}

	private void rewire(List<IOutPin> from, List<IOutPin> to)
	{
		for (IOutPin pin : from)
		{
			disconnect(pin);
		}
		for (IOutPin pin : to)
		{
			if (canConnect(pin))
			{
				connect(pin);
			}
		}
		if (d_sink instanceof IPyroObject obj)
		{
			obj.changedEvt();
		}
	}

	/** The connected pins whose source is the object. */
	private List<IOutPin> getConnectionsFrom(Object source)
	{
		List<IOutPin> pins = new ArrayList<>();
		for (IOutPin pin : getConnections())
		{
			if (pin.getAttachedSource() == source)
			{
				pins.add(pin);
			}
		}
		return pins;
	}

	/**
	 * The outputs of <tt>src</tt> matching the pins of <tt>old</tt> connected here (the output at the same
	 * place, else one of the same kind and name), or null if one has no match.
	 */
	private List<IOutPin> getMatchingPins(Object old, ISignalSource src)
	{
		List<IOutPin> matches = new ArrayList<>();
		List<? extends IOutPin> oldOuts = old instanceof ISignalSource o ? o.getOutputPins() : List.of();
		List<? extends IOutPin> newOuts = src.getOutputPins();
		for (IOutPin pin : getConnectionsFrom(old))
		{
			IOutPin match = null;
			int ix = oldOuts.indexOf(pin);
			if (ix >= 0 && ix < newOuts.size() && newOuts.get(ix).getClass() == pin.getClass())
			{
				match = newOuts.get(ix);
			}
			for (int m = 0; match == null && m < newOuts.size(); m++)
			{
				IOutPin cand = newOuts.get(m);
				if (cand.getClass() == pin.getClass() && cand.getName().equals(pin.getName()))
				{
					match = cand;
				}
			}
			if (match == null || !isCompatible(match))
			{
				return null;
			}
			matches.add(match);
		}
		return matches;
	}
}
