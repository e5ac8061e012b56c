package eltabex.domain.devices.sprayers;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.AControl;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;

import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * The dry pipe of sprinklers: its valve opens when the link of any of its sprinklers activates (or, if a signal is
 * connected to its input, when that signal turns on), and water reaches the sprinklers after the delay of filling
 * the pipe (FDS: a <tt>CTRL</tt> of the links followed by a <tt>TIME_DELAY</tt>). Its output is on once the pipe
 * is full.
 */
public class DryPipe extends AControl
{
	private static final long serialVersionUID = 1L;

	private UnitDouble d_delay = new UnitDouble(0, SI.SECOND);
	private OneLogicInPin d_releasePin = new OneLogicInPin(this);
	private LogicOutPin d_filledPin = new LogicOutPin(this, Intl.intl("FILLED"));

	public DryPipe(String name)
	{
		super(name);
	}

	@Override
	protected String getDefaultName()
	{
		return Intl.intl("dry pipe");
	}

	/** The time the water takes to fill the pipe once the valve opens. */
	public UnitDouble getDelay()
	{
		return d_delay;
	}

	public void setDelay(UnitDouble delay)
	{
		d_delay = delay;
		changedEvt();
	}

	/** The signal that opens the valve; with none connected the sprinkler links open it. */
	@Override
	public IInPin getInputPin()
	{
		return d_releasePin;
	}

	@Override
	public List<? extends IOutPin> getOutputPins()
	{
		return List.of(d_filledPin);
	}

	@Override
	public Object clone()
	{
		DryPipe clone = (DryPipe) super.clone();
		clone.d_releasePin = (OneLogicInPin) d_releasePin.clone(clone);
		clone.d_filledPin = (LogicOutPin) d_filledPin.clone(clone);
		return clone;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || super.equals(obj) && obj instanceof DryPipe p && Objects.equals(d_delay, p.d_delay)
				&& d_releasePin.equals(p.d_releasePin);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	/** The links of the release signal are those of the input pin; the pipe refers to nothing else. */
	@Override
	public void takeDepSnapshot(DepList deps)
	{
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		return EmptyTask.INSTANCE;
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		return EmptyTask.INSTANCE;
	}
}
