package eltabex.unitsystem;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;

import melvotra.units.IUnitSrc;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

/**
 * The units values are shown and entered in. Each kind of value has a unit id (the int the callers pass,
 * e.g. {@link #VOLUME_FLOW} for an HVAC flow rate); a unit system gives the unit of each id.
 */
public abstract class UnitSystem
{
	public static final int LENGTH = 0;
	public static final int TEMPERATURE = 1;
	public static final int TIME = 2;
	public static final int MASS = 3;
	public static final int DENSITY = 4;
	public static final int ANGLE = 6;
	public static final int PRESSURE = 7;
	public static final int VELOCITY = 8;
	/** Small lengths: thermocouple bead diameters. */
	public static final int SMALL_LENGTH = 9;
	public static final int SPECIFIC_HEAT = 11;
	/** Per length: extinction and absorption coefficients. */
	public static final int INVERSE_LENGTH = 12;
	/** Time constants: the initial ramp-up time of a fan. */
	public static final int TIME_CONSTANT = 13;
	/** Per time: divergence, vorticity. */
	public static final int INVERSE_TIME = 14;
	/** Mass per area and time: burning rates, mass fluxes. */
	public static final int MASS_FLUX = 15;
	/** Mass per area. */
	public static final int AREAL_DENSITY = 16;
	public static final int MOLECULAR_WEIGHT = 17;
	/** Energy per volume: enthalpy. */
	public static final int ENERGY_DENSITY = 18;
	public static final int PERCENT = 20;
	/** Heat release rate per area. */
	public static final int HRRPUA = 22;
	public static final int VOLUME_FLOW = 24;
	/** Heat release rate per volume. */
	public static final int HRRPUV = 25;
	public static final int DIFFUSIVITY = 27;
	/** Dimensionless values: fractions, efficiencies, loss coefficients, control values. */
	public static final int FRACTION = 28;
	/** Ramp-up time of an air coil's heat exchange. */
	public static final int RAMP_TIME = 29;
	public static final int THERMAL_CONDUCTIVITY = 30;
	public static final int HEAT_FLUX = 33;
	public static final int MASS_FLOW = 38;
	/** Dynamic viscosity. */
	public static final int VISCOSITY = 41;
	/** Energy per mass: heats of combustion, vaporization and reaction. */
	public static final int ENERGY_PER_MASS = 48;
	public static final int VOLUME = 56;
	/** Leak areas between zones. */
	public static final int LEAK_AREA = 68;
	/** Heat rates: the heat an air coil exchanges, heat release rates. */
	public static final int HEAT_RATE = 78;
	public static final int AREA = 79;
	public static final int HEAT_TRANSFER_COEFFICIENT = 81;

	/** The id that no unit has: "no unit given". */
	private static final int UNDEFINED = -1;

	private static final Map<Integer, IUnitSrc> s_sources = new ConcurrentHashMap<>();

	private final String d_name;
	private final Map<Integer, Unit> d_units = new HashMap<>();

	protected UnitSystem(String name)
	{
		d_name = name;
	}

	protected void addUnit(int id, Unit unit)
	{
		d_units.put(id, unit);
	}

	public String getSystemName()
	{
		return d_name;
	}

	/** The unit of the id, or null if the id names no unit. */
	public Unit getUnit(int id)
	{
		return d_units.get(id);
	}

	public Unit getLengthUnit()
	{
		return getUnit(LENGTH);
	}

	public Unit getMass()
	{
		return getUnit(MASS);
	}

	public Unit getUnitlessUnit()
	{
		return getUnit(FRACTION);
	}

	public Unit getHeatOfCombustion()
	{
		return getUnit(ENERGY_PER_MASS);
	}

	public Unit getMolecularWeightUnit()
	{
		return getUnit(MOLECULAR_WEIGHT);
	}

	/** The id of no unit, for a value that has none. */
	public static int getUndefinedUnit()
	{
		return UNDEFINED;
	}

	/** True if the id names a unit. */
	public static boolean isValidUnit(int id)
	{
		return SIUS.getInstance().getUnit(id) != null;
	}

	/**
	 * The source of the unit of the id in the unit system of the running application (SI when none runs),
	 * for fields that show values in it.
	 */
	public static IUnitSrc getSource(int id)
	{
		return s_sources.computeIfAbsent(id, UnitSrc::new);
	}

	/** The unit of one id in the current unit system. */
	private static final class UnitSrc implements IUnitSrc
	{
		private final ObservableProxy d_observable = new ObservableProxy(this);
		private final int d_id;

		UnitSrc(int id)
		{
			d_id = id;
		}

		@Override
		public Unit getUnit()
		{
			EltaBex app = EltaBex.getApp();
			return app != null ? app.getUnitSystem().getUnit(d_id) : SIUS.unit(d_id);
		}

		@Override
		public void addObserver(IObserver observer, boolean weakRef)
		{
			d_observable.addObserver(observer, weakRef);
		}

		@Override
		public void deleteObserver(IObserver observer)
		{
			d_observable.deleteObserver(observer);
		}
	}
}
