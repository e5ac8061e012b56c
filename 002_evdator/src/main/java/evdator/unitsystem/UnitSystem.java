/*
 * Defines the integer type ids for physical quantities and a base class that each concrete system
 * fills with one unit per id. Instance maps go from type to unit; a static map shared by every
 * system goes from unit back to type, so getType works for units from any system that has been
 * constructed. getType(int, boolean) hands out a MerlinUnitType that follows whichever system the
 * application uses.
 */
package evdator.unitsystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jscience.physics.units.Unit;

import melvotra.units.IUnitSrc;

import evdator.EvdatorApp;

public abstract class UnitSystem {
	public final static int LENGTH = 0;
	public final static int TIME = 1;
	public final static int AREA = 2;
	public final static int VELOCITY = 3;
	public final static int SHORT_LENGTH = 4;
	public static final int ANGLE = 5;
	public static final int ACCEL = 6;
	public static final int PERSONS = 7;
	public static final int PERSONS_DENSITY = 8;
	public static final int PERCENT = 9;
	public static final int NONE = 10;
	public static final int ANGLE_SPEED = 11;
	public static final int ZOOM_SPEED = 12;
	public static final int EXTINCTION_COEFFICIENT = 13;
	public final static int TEMPERATURE = 14;
	public final static int PRESSURE = 15;
	public final static int VOLUME = 16;
	public final static int DESIGN_FLOW_RATE = 17;
	public final static int MOLECULAR_MASS = 18;
	public final static int DIFFUSION_COEFFICIENT = 19;
	public final static int SPECIFIC_HEAT = 20;
	public final static int SPECIES_DIAMETER = 21;
	public final static int DENSITY = 22;
	public static final int SPECIES_DECAY_RATE = 23;
	public static final int UVGI_SUSCEPTIBILITY = 24;
	public static final int SPECIES_CONCENTRATION = 25;
	public static final int MASS_RATE = 26;

	/**
	 * Shared by all subclasses; a later addUnit for the same unit overwrites the type stored by an
	 * earlier one.
	 */
	private final static Map<Unit, Integer> s_unitTypeMap = new HashMap<Unit, Integer>();
	private final String d_name;
	private final Map<Integer, Unit> d_typeUnitMap;

	public UnitSystem(String name) {
		d_name = name;
		d_typeUnitMap = new HashMap<Integer, Unit>();
	}

	protected void addUnit(int type, Unit unit, boolean defForType) {
		d_typeUnitMap.put(type, unit);
		s_unitTypeMap.put(unit, type);
		// With defForType true the system unit is mapped too, e.g. foot adds its SI base metre, so
		// any unit whose system unit is the metre resolves to LENGTH.
		if (defForType) {
			s_unitTypeMap.put(unit.getSystemUnit(), type);
		}
	}

	public String getSystemName() {
		return d_name;
	}

	/**
	 * Returns the type of the unit, or -1 if the unit has no type.
	 */
	public static int getType(Unit u) {
		// Exact match first, then the system unit: a millimetre has no entry of its own, but its
		// system unit metre was added for LENGTH, so the result is LENGTH.
		Integer type = s_unitTypeMap.get(u);
		if (type == null) {
			type = s_unitTypeMap.get(u.getSystemUnit());
		}

		if (type == null) {
			return -1;
		}
		return type;
	}

	public static IUnitSrc getType(int unitId, boolean observeChanges) {
		MerlinUnitType ut = new MerlinUnitType(unitId);
		if (observeChanges) {
			// Requires a running application; without one requireNonNull throws
			// NullPointerException rather than returning an unobserved source.
			Objects.requireNonNull(EvdatorApp.getApp()).getData().getEvents().addObserver(ut);
		}
		return ut;
	}

	public Unit getUnit(int type) {
		return d_typeUnitMap.get(type);
	}

	public Unit getLength() {
		return getUnit(LENGTH);
	}

	public Unit getTime() {
		return getUnit(TIME);
	}

	public Unit getArea() {
		return getUnit(AREA);
	}

	public Unit getPersonsDensity() {
		return getUnit(PERSONS_DENSITY);
	}

	public Unit getAngle() {
		return getUnit(ANGLE);
	}

	public Unit getTemperature() {
		return getUnit(TEMPERATURE);
	}

	public Unit getPressure() {
		return getUnit(PRESSURE);
	}

	public Unit getVolume() {
		return getUnit(VOLUME);
	}

	public Unit getDesignFlowRate() {
		return getUnit(DESIGN_FLOW_RATE);
	}

	public Unit getVelocity() {
		return getUnit(VELOCITY);
	}

	public Unit getMassRate() {
		return getUnit(MASS_RATE);
	}

	public Unit getDensity() {
		return getUnit(DENSITY);
	}
}
