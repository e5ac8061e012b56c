package eltabex.domain.ramp;

import java.io.ObjectStreamException;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.unitsystem.UnitSystem;

/** The ramp inputs every model has. */
public final class RampInputs
{
	/** The simulation time as a signal source: its one output is the time. */
	public static final class TimeInput implements ISignalSource, java.io.Serializable
	{
		private static final long serialVersionUID = 1L;
		public static final TimeInput INSTANCE = new TimeInput();

		private final IDoubleOutPin d_pin = new DoubleOutPin(this, Intl.intl("Time"), UnitSystem.TIME);

		private TimeInput()
		{
		}

		/** The time is in no model. */
		@Override
		public PyroMod getDomain()
		{
			return null;
		}

		@Override
		public List<? extends IOutPin> getOutputPins()
		{
			return List.of(d_pin);
		}

		private Object readResolve() throws ObjectStreamException
		{
			return INSTANCE;
		}
	}

	/** The simulation time. */
	public static final IRampInput TIME = new SignalInput(TimeInput.INSTANCE.d_pin);

	/** The temperature (of a species, a material). */
	public static final IRampInput HEAT = new ValueInput("HEAT", "Temperature", UnitSystem.TEMPERATURE);

	/** The volume flow (through an HVAC fan). */
	public static final IRampInput VOLUME_FLOW = new ValueInput("VOLUME_FLOW", "Volume Flow", UnitSystem.VOLUME_FLOW);

	/** A mass (the loading of an HVAC filter). */
	public static final IRampInput MASS = new ValueInput("MASS", "Mass", UnitSystem.MASS);

	private RampInputs()
	{
	}

	/** An input that is no signal: a value of the object the ramp belongs to, one instance of each. */
	private static final class ValueInput implements IRampInput
	{
		private static final long serialVersionUID = 1L;

		private final String d_key;
		private final String d_name;
		private final int d_unitType;

		ValueInput(String key, String name, int unitType)
		{
			d_key = key;
			d_name = name;
			d_unitType = unitType;
		}

		@Override
		public String getName()
		{
			return Intl.intl(d_name);
		}

		@Override
		public int getUnitType()
		{
			return d_unitType;
		}

		private Object readResolve() throws ObjectStreamException
		{
			switch (d_key)
			{
				case "VOLUME_FLOW":
					return VOLUME_FLOW;
				case "MASS":
					return MASS;
				default:
					return HEAT;
			}
		}

		@Override
		public String toString()
		{
			return getName();
		}
	}
}
