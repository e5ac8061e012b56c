/*
 * Builds a unit-aware number field. Unit type codes are mapped through the application's unit
 * system. Missing values default to 0 and missing ranges to unbounded. Every constructor ends in
 * the last one, which registers the field with UnitUpdator.
 */
package evdator.gui;

import org.jscience.physics.units.Unit;

import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;

import evdator.EvdatorApp;

public class MerlinUDF extends guiUnitDoubleField {

	private static final long serialVersionUID = 1L;

	/**
	 * Needs EvdatorApp.getApp() to be set, as do the other unit-type constructors.
	 */
	public MerlinUDF(final int unitType) { this(EvdatorApp.getApp().getUnitSystem().getUnit(unitType)); }

	public MerlinUDF(final int unitType, final DoubleVR range) { this(EvdatorApp.getApp().getUnitSystem().getUnit(unitType), range); }

	public MerlinUDF(final int unitType, final UnitDoubleVR range) { this(EvdatorApp.getApp().getUnitSystem().getUnit(unitType), range); }

	public MerlinUDF(final double value, DoubleVR range, final int unitType) { this(value, range, EvdatorApp.getApp().getUnitSystem().getUnit(unitType)); }

	public MerlinUDF(final Unit u) { this(new UnitDouble(0, u)); }

	public MerlinUDF(final double value, final Unit unit) { this(new UnitDouble(value, unit)); }

	public MerlinUDF(final UnitDouble value) { this(value, UnitDoubleVR.unbounded()); }
	
	public MerlinUDF(final Unit u, DoubleVR range) { this(u, UnitDoubleVR.from(range, u)); }
	
	/**
	 * Starts at 0 in unit u clamped into the range, so a range of 5 to 10 starts at 5.
	 */
	public MerlinUDF(final Unit u, UnitDoubleVR range) { this((UnitDouble) range.clampValue(new UnitDouble(0, u)), range); }
	
	public MerlinUDF(final double value, DoubleVR range, final Unit unit) { this(new UnitDouble(value, unit), UnitDoubleVR.from(range, unit)); }
	
	public MerlinUDF(final UnitDouble value, final UnitDoubleVR range) {
		super(value, range);
		// Registered with UnitUpdator after the base field is built.
		UnitUpdator.addComp(this);
	}
}
