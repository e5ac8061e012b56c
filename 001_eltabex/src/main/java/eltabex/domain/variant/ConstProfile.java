package eltabex.domain.variant;

import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/** The value is a constant, in the unit of a unit id. */
public class ConstProfile extends VariantProfile.Profile
{
	private static final long serialVersionUID = 1L;

	private final int d_unitType;
	private final UnitDouble d_defValue;

	/**
	 * @param unitType the unit id of the value.
	 * @param defValue the value a constant starts with; null for zero in the SI unit of the id.
	 */
	public ConstProfile(String name, int unitType, UnitDouble defValue)
	{
		super(name);
		d_unitType = unitType;
		d_defValue = defValue;
	}

	public int getUnitType()
	{
		return d_unitType;
	}

	/** The value a constant starts with. */
	public UnitDouble getDefaultValue()
	{
		return d_defValue != null ? d_defValue : SIUS.newud(0, d_unitType);
	}

	@Override
	public Variant.Type getType()
	{
		return Variant.Type.CONSTANT;
	}

	@Override
	public Variant getDefault()
	{
		return Variant.constant(getDefaultValue());
	}
}
