/*
 * Adds ValueFields factory overloads that take an integer unit type code instead of a unit source.
 * Each one turns the code into an IUnitSrc with UnitSystem.getType(type, true) and then calls the
 * matching ValueFields overload. The other arguments are passed through unchanged.
 */
package evdator.gui;

import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;

import evdator.unitsystem.UnitSystem;

public class MerlinValueFields extends ValueFields {

	/**
	 * Every overload here and setUnitType get their unit source through this helper.
	 */
	private static IUnitSrc src(final int type) { return UnitSystem.getType(type, true); }

	public static ValueField<UnitDouble> udFld(final int unitType) { return udFld(src(unitType)); }

	public static ValueField<UnitDouble> udFld(final UnitDoubleVR range, final int unitType) { return udFld(src(unitType), range); }

	public static ValueField<UnitDouble> udFld(final UnitDouble value, final int unitType) { return udFld(value, src(unitType)); }

	public static ValueField<UnitDouble> udFld(final double value, final Unit unit, final int unitType) { return udFld(value, unit, src(unitType)); }
	
	public static ValueField<UnitDouble> udFld(final double value, final DoubleVR range, final Unit unit, final int unitType) { 
		return udFld(value, range, unit, src(unitType)); 
	}
	
	public static ValueField<UnitDouble> udFld(final DoubleVR range, final Unit unit, final int unitType) { return udFld(range, unit, src(unitType)); }

	public static ValueField<UnitDouble> udFld(final UnitDouble val, final Predicate<UnitDouble> presentationFilter, final int unitType) {
		return udFld(val, presentationFilter, src(unitType));
	}

	/**
	 * Changes the unit source of a field that already exists.
	 */
	public static void setUnitType(final ValueField<UnitDouble> field, final int type) { setUnitSource(field, src(type)); }
}
