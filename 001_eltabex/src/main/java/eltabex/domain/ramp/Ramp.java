package eltabex.domain.ramp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.tasks.AReplaceRefTask;

import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * A function given by points (input, f) (an FDS <tt>RAMP</tt>): the input is the time, a temperature or the
 * value of a device, f is in the unit of a unit id. A ramp taking a device's value refers to the device:
 * when the device is deleted the ramp goes back to its default input.
 */
public class Ramp implements Serializable, Cloneable, IDirectDependent
{
	private static final long serialVersionUID = 1L;

	/** One point of the function. */
	public static final class Entry implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/** The input value. */
		public final UnitDouble t;
		/** The function value. */
		public final UnitDouble f;

		public Entry(UnitDouble t, UnitDouble f)
		{
			this.t = t;
			this.f = f;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof Entry e && Objects.equals(e.t, t) && Objects.equals(e.f, f);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(t, f);
		}

		@Override
		public String toString()
		{
			return "(" + t + ", " + f + ")";
		}
	}

	private List<Entry> d_entries;
	private final IRampInput d_defInput;
	private IRampInput d_input;
	private final int d_fUnitType;

	/**
	 * @param entries the points, in order of input.
	 * @param defInput the input the ramp takes when no other is chosen (time or temperature).
	 * @param input the input chosen.
	 * @param fUnitType the unit id of the function values.
	 */
	public Ramp(Collection<Entry> entries, IRampInput defInput, IRampInput input, int fUnitType)
	{
		d_entries = new ArrayList<>(entries);
		d_defInput = defInput;
		d_input = input != null ? input : defInput;
		d_fUnitType = fUnitType;
	}

	/** The points, in order. */
	public List<Entry> getRecords()
	{
		return Collections.unmodifiableList(d_entries);
	}

	public IRampInput getDefaultInput()
	{
		return d_defInput;
	}

	public IRampInput getInput()
	{
		return d_input;
	}

	/** The unit id of the input values. */
	public int getTUnitType()
	{
		return d_input.getUnitType();
	}

	/** The unit id of the function values. */
	public int getFUnitType()
	{
		return d_fUnitType;
	}

	@Override
	public Ramp clone()
	{
		try
		{
			Ramp clone = (Ramp) super.clone();
			clone.d_entries = new ArrayList<>(d_entries);
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Ramp r && r.d_entries.equals(d_entries) && Objects.equals(r.d_input, d_input)
				&& Objects.equals(r.d_defInput, d_defInput) && r.d_fUnitType == d_fUnitType;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_entries, d_fUnitType);
	}

	/** The source of the device value the ramp takes, or null. */
	private ISignalSource getInputSource()
	{
		return d_input instanceof SignalInput si ? si.input.getAttachedSource() : null;
	}

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		if (getInputSource() instanceof IPyroObject src)
		{
			deps.add(DLink.WEAK, src);
		}
	}

	/** A source can replace the input's if it has a numeric output in the same unit. */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		objs.removeIf(o -> o != null && findInput(o) == null);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		if (old == null || getInputSource() != old)
		{
			return EmptyTask.INSTANCE;
		}
		IRampInput newInput = replacement == null ? d_defInput : findInput(replacement);
		return new AReplaceRefTask<IRampInput>(d_input, newInput != null ? newInput : d_defInput)
		{
			@Override
			protected void set(IRampInput input)
			{
				d_input = input;
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		return EmptyTask.INSTANCE;
	}

	/** The input from the output of the object like the one taken now (same name, else same unit), or null. */
	private IRampInput findInput(Object obj)
	{
		if (!(obj instanceof ISignalSource src) || !(d_input instanceof SignalInput si))
		{
			return null;
		}
		IDoubleOutPin sameUnit = null;
		for (IOutPin pin : src.getOutputPins())
		{
			if (pin instanceof IDoubleOutPin dpin && dpin.getUnitType() == si.getUnitType())
			{
				if (Objects.equals(pin.getName(), si.input.getName()))
				{
					return new SignalInput(dpin);
				}
				sameUnit = sameUnit != null ? sameUnit : dpin;
			}
		}
		return sameUnit != null ? new SignalInput(sameUnit) : null;
	}
}
