/*
 * Builds the single SI unit system, mapping each UnitSystem type constant to a metre, kilogram,
 * Celsius or similar unit, and offers static helpers to fetch a unit by type or wrap a value in
 * it. It is also the fallback system MerlinUnitType uses when no application is running.
 */
package evdator.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

import evdator.Intl;

public class SIUS extends UnitSystem {

	/**
	 * Initialised with the class, so its addUnit calls register these units in the shared reverse
	 * map the first time SIUS is used.
	 */
	private final static SIUS s_fdsSystem = new SIUS();

	private SIUS() {
		super(Intl.intl("SI"));
		addUnit(LENGTH, SI.METER, true);
		// Centimetre is registered with false, so only the centimetre itself maps to SHORT_LENGTH
		// while metres resolve to LENGTH.
		addUnit(SHORT_LENGTH, SI.CENTI(SI.METER), false);
		addUnit(TIME, SI.SECOND, true);
		addUnit(AREA, SI.METER.pow(2), true);
		addUnit(VOLUME, SI.METER.pow(3), true);
		addUnit(VELOCITY, SI.METER.divide(SI.SECOND), true);
		addUnit(ANGLE, NonSI.DEGREE_ANGLE, true);
		addUnit(ACCEL, SI.METER.divide(SI.SECOND.pow(2)), true);
		addUnit(PERSONS, Unit.ONE.alternate("pers"), true);
		addUnit(PERSONS_DENSITY, Unit.ONE.alternate("pers").divide(SI.METER.pow(2)), true);
		addUnit(PERCENT, NonSI.PERCENT, true);
		addUnit(NONE, Unit.ONE, true);
		addUnit(ANGLE_SPEED, NonSI.DEGREE_ANGLE.divide(SI.SECOND), true);
		addUnit(ZOOM_SPEED, NonSI.PERCENT.divide(SI.SECOND), true);
		addUnit(EXTINCTION_COEFFICIENT, SI.METER.pow(-1).label("1/m"), true);
		addUnit(TEMPERATURE, SI.CELSIUS, true);
		addUnit(PRESSURE, SI.PASCAL, true);
		addUnit(DESIGN_FLOW_RATE, SI.KILOGRAM.divide(SI.SECOND), true);
		// FDS SMIX should be converted to mol instead of g. Should be done
		// when serialized though in the most general case. Possibly via the
		// type constraint
		@SuppressWarnings("deprecation")
		Unit gmol = SI.GRAM.divide(SI.MOLE);
		addUnit(MOLECULAR_MASS, gmol, true);
		addUnit(DIFFUSION_COEFFICIENT, SI.METER.pow(2).divide(SI.SECOND), true);
		addUnit(SPECIFIC_HEAT, SI.JOULE.divide(SI.KILOGRAM.multiply(SI.KELVIN)), true);
		addUnit(SPECIES_DIAMETER, SI.MICRO(SI.METER), false);
		addUnit(DENSITY, SI.KILOGRAM.divide(SI.METER.pow(3)), false);
		addUnit(SPECIES_DECAY_RATE, Unit.ONE.alternate("parts").divide(SI.SECOND), false);
		addUnit(UVGI_SUSCEPTIBILITY, SI.CENTI(SI.METER).pow(2).divide(SI.MICRO(SI.JOULE)), false);
		addUnit(SPECIES_CONCENTRATION,
				SI.KILOGRAM.alternate("kg_cont").divide(SI.KILOGRAM.alternate("kg_air")), false);
		addUnit(MASS_RATE, SI.KILOGRAM.divide(SI.SECOND), false);
	}

	public static SIUS getInstance() {
		return s_fdsSystem;
	}

	/**
	 * Returns null for an id that was never registered, since it is a plain map lookup.
	 */
	public static Unit unit(int type) {
		return getInstance().getUnit(type);
	}
		
	public static UnitDouble newud(double val, int id) {
		return new UnitDouble(val, unit(id));
	}
}
