package melvotra.gui.format;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

/**
 * The format of values with units: a value is shown in the unit of its unit source, and a text is read
 * in that unit unless it names a unit of its own.
 */
public class UnitDoubleFormat extends AFormat<UnitDouble>
{
	private static final long serialVersionUID = 1L;

	private final IUnitSrc d_unitType;

	public UnitDoubleFormat(IUnitSrc unitType)
	{
		d_unitType = unitType;
	}

	/** The source of the unit values are shown in. */
	public IUnitSrc getUnitType()
	{
		return d_unitType;
	}

	@Override
	protected String toString(UnitDouble val)
	{
		return val == null ? "" : Global.format(val, d_unitType.getUnit());
	}

	@Override
	protected UnitDouble parse(String text) throws ParseException
	{
		Unit<?> unit = d_unitType.getUnit();
		UnitDouble val = Global.parseUnitDouble(text, unit);
		if (!val.getUnit().isCompatible(unit))
			throw new ParseException(text, 0);
		return val.convert(unit);
	}
}
