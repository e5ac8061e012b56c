package eltabex.domain.signals;

import org.jscience.physics.units.Unit;

import eltabex.unitsystem.UnitSystem;

/** An input pin taking numeric signals, whose values are given in a unit (e.g. set points). */
public interface IDoubleInPin extends IInPin
{
	/** Shows the values held for the input in the units of the unit system. */
	void changeInputUnits(UnitSystem us);

	/** The connected signal now comes in the given unit: values held for it follow. */
	void updateInputUnit(Unit newUnit);
}
