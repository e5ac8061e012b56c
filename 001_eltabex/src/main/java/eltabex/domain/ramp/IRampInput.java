package eltabex.domain.ramp;

import java.io.Serializable;

/** The independent variable of a ramp: time, temperature or the value of a device. */
public interface IRampInput extends Serializable
{
	String getName();

	/** The unit id of the input's values (see {@link eltabex.unitsystem.UnitSystem}). */
	int getUnitType();
}
