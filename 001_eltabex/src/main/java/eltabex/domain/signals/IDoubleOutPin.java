package eltabex.domain.signals;

/** An output pin carrying a numeric signal. */
public interface IDoubleOutPin extends IOutPin
{
	/** The unit id of the signal's values (see {@link eltabex.unitsystem.UnitSystem}). */
	int getUnitType();
}
