/*
 * Builds the one SI unit system: the private constructor maps each unit id to its unit through
 * addUnit, and the static helpers look units up in that single instance or wrap a number in the
 * unit of an id.
 */
package eltabex.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;

import melvotra.units.UnitDouble;

/** The SI unit system, in the units FDS takes its input in. */
public class SIUS extends UnitSystem
{
	/**
	 * Created when the class loads, so unit and newud always have an instance to query.
	 */
	private static final SIUS s_instance = new SIUS();

	private SIUS()
	{
		super(Intl.intl("SI"));
		// Built once and reused by the compound units below.
		Unit m2 = SI.METER.pow(2);
		Unit m3 = SI.METER.pow(3);
		Unit kW = SI.KILO(SI.WATT);
		Unit kJ = SI.KILO(SI.JOULE);
		addUnit(LENGTH, SI.METER);
		addUnit(TEMPERATURE, SI.CELSIUS);
		addUnit(TIME, SI.SECOND);
		addUnit(MASS, SI.KILOGRAM);
		addUnit(DENSITY, SI.KILOGRAM.divide(m3));
		addUnit(ANGLE, NonSI.DEGREE_ANGLE);
		addUnit(PRESSURE, SI.PASCAL);
		addUnit(VELOCITY, SI.METER.divide(SI.SECOND));
		addUnit(SMALL_LENGTH, SI.MILLI(SI.METER));
		// Per-degree quantities divide by kelvin, while plain temperatures are in Celsius.
		addUnit(SPECIFIC_HEAT, kJ.divide(SI.KILOGRAM.times(SI.KELVIN)));
		addUnit(INVERSE_LENGTH, SI.METER.pow(-1));
		addUnit(TIME_CONSTANT, SI.SECOND);
		addUnit(INVERSE_TIME, SI.SECOND.pow(-1));
		addUnit(MASS_FLUX, SI.KILOGRAM.divide(m2.times(SI.SECOND)));
		addUnit(AREAL_DENSITY, SI.KILOGRAM.divide(m2));
		addUnit(MOLECULAR_WEIGHT, SI.GRAM.divide(SI.MOLE));
		addUnit(ENERGY_DENSITY, kJ.divide(m3));
		addUnit(PERCENT, NonSI.PERCENT);
		addUnit(HRRPUA, kW.divide(m2));
		addUnit(VOLUME_FLOW, m3.divide(SI.SECOND));
		addUnit(HRRPUV, kW.divide(m3));
		addUnit(DIFFUSIVITY, m2.divide(SI.SECOND));
		addUnit(FRACTION, Unit.ONE);
		addUnit(RAMP_TIME, SI.SECOND);
		addUnit(THERMAL_CONDUCTIVITY, SI.WATT.divide(SI.METER.times(SI.KELVIN)));
		addUnit(HEAT_FLUX, kW.divide(m2));
		addUnit(MASS_FLOW, SI.KILOGRAM.divide(SI.SECOND));
		addUnit(VISCOSITY, SI.KILOGRAM.divide(SI.METER.times(SI.SECOND)));
		addUnit(ENERGY_PER_MASS, kJ.divide(SI.KILOGRAM));
		addUnit(VOLUME, m3);
		addUnit(LEAK_AREA, m2);
		addUnit(HEAT_RATE, kW);
		addUnit(AREA, m2);
		addUnit(HEAT_TRANSFER_COEFFICIENT, SI.WATT.divide(m2.times(SI.KELVIN)));
	}

	public static SIUS getInstance()
	{
		return s_instance;
	}

	/** The SI unit of the id. */
	public static Unit unit(int id)
	{
		// An id with no unit here, such as 5, gives null.
		return s_instance.getUnit(id);
	}

	/** The value in the SI unit of the id. */
	public static UnitDouble newud(double val, int id)
	{
		// For an id with no unit, the value is wrapped with a null unit.
		return new UnitDouble(val, unit(id));
	}
}
