/*
 * Builds the single US customary unit system, mapping each UnitSystem type constant to a foot,
 * pound, Fahrenheit or similar unit, and offers static helpers to fetch a unit by type or wrap a
 * value in it. Registration happens once, when the class initialises its singleton field.
 */
package evdator.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

import evdator.Intl;

public class EnglishUS extends UnitSystem {

	/**
	 * Created during class initialisation, so the constructor's addUnit calls also fill the shared
	 * unit-to-type map in UnitSystem the first time this class is used.
	 */
	private final static EnglishUS s_fdsSystem = new EnglishUS();

	private EnglishUS() {
		super(Intl.intl("EN"));
		addUnit(LENGTH, NonSI.FOOT, true);
		// Registered with false, so only the inch itself maps back to SHORT_LENGTH, while its base
		// unit keeps resolving to LENGTH through the foot entry.
		addUnit(SHORT_LENGTH, NonSI.INCH, false);
		addUnit(TIME, SI.SECOND, true);
		addUnit(AREA, NonSI.FOOT.pow(2), true);
		addUnit(VOLUME, NonSI.FOOT.pow(3), true);
		addUnit(VELOCITY, NonSI.FOOT.divide(SI.SECOND), true);
		addUnit(ANGLE, NonSI.DEGREE_ANGLE, true);
		addUnit(ACCEL, NonSI.FOOT.divide(SI.SECOND.pow(2)), true);
		addUnit(PERSONS, Unit.ONE.alternate("pers"), true);
		addUnit(PERSONS_DENSITY, Unit.ONE.alternate("pers").divide(NonSI.FOOT.pow(2)), true);
		addUnit(PERCENT, NonSI.PERCENT, true);
		addUnit(NONE, Unit.ONE, true);
		addUnit(ANGLE_SPEED, NonSI.DEGREE_ANGLE.divide(SI.SECOND), true);
		addUnit(ZOOM_SPEED, NonSI.PERCENT.divide(SI.SECOND), true);
		addUnit(EXTINCTION_COEFFICIENT, NonSI.FOOT.pow(-1).label("1/ft"), true);
		addUnit(TEMPERATURE, NonSI.FAHRENHEIT, true);
		// Not sure i like this hack, but it works
		@SuppressWarnings("deprecation")
		Unit inwc = NonSI.INCH_OF_MERCURY.multiply(0.0734807847747814).label("inWC");
		// The scaled unit gets its own label so it is shown as inWC rather than as a derived
		// expression.
		addUnit(PRESSURE, inwc, true);
		// same deal as above
		Unit scfm = SI.KILOGRAM.divide(SI.SECOND).multiply(5.6827e-4).label("scfm");
		addUnit(DESIGN_FLOW_RATE, scfm, true);
		// FDS SMIX should be converted to mol instead of g. Should be done
		// when serialized though in the most general case. Possibly via the
		// type constraint
		@SuppressWarnings("deprecation")
		Unit gmol = SI.GRAM.divide(SI.MOLE);
		addUnit(MOLECULAR_MASS, gmol, true);
		addUnit(DIFFUSION_COEFFICIENT, SI.METER.pow(2).divide(SI.SECOND), true);
		addUnit(SPECIFIC_HEAT, NonSI.BTU.divide(NonSI.POUND.multiply(NonSI.RANKINE)), true);
		addUnit(SPECIES_DIAMETER, SI.MICRO(SI.METER), false);
		addUnit(DENSITY, NonSI.POUND.divide(NonSI.FOOT.pow(3)), false);
		addUnit(SPECIES_DECAY_RATE, Unit.ONE.alternate("parts").divide(SI.SECOND), false);
		addUnit(UVGI_SUSCEPTIBILITY, SI.CENTI(SI.METER).pow(2).divide(SI.MICRO(SI.JOULE)), false);
		addUnit(SPECIES_CONCENTRATION,
				SI.KILOGRAM.alternate("lb_cont").divide(SI.KILOGRAM.alternate("lb_air")), false);
		addUnit(MASS_RATE, NonSI.POUND.divide(SI.SECOND), false);
	}

	public static EnglishUS getInstance() {
		return s_fdsSystem;
	}

	public static Unit unit(int type) {
		return getInstance().getUnit(type);
	}
	
	/**
	 * Wraps the value in this system's unit for the id; an id that was never registered gives a
	 * null unit from the map lookup.
	 */
	public static UnitDouble newud(double val, int id) {
		return new UnitDouble(val, unit(id));
	}
	
}
