/*
 * Holds a material's five thermal values in final fields, compared value by value so that two
 * instances with equal values count as the same properties.
 */
package eltabex.domain.boundcond.mat;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * The thermal properties of a material (FDS MATL): density, conductivity, specific heat, emissivity and
 * absorption coefficient. The defaults are FDS's. Immutable.
 */
public final class ThermalProps implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final UnitDouble d_density;
	public final UnitDouble d_conductivity;
	public final UnitDouble d_specificHeat;
	public final double d_emissivity;
	public final UnitDouble d_absorptionCoef;

	/** FDS's defaults. */
	public ThermalProps()
	{
		// The zero density, conductivity and specific heat still carry their units: kg/m3, W/(m K)
		// and kJ/(kg K). Emissivity is a plain fraction. The absorption coefficient is 5.0e4 per
		// metre.
		this(new UnitDouble(0, SI.KILOGRAM.divide(SI.METER.pow(3))),
				new UnitDouble(0, SI.WATT.divide(SI.METER.times(SI.KELVIN))),
				new UnitDouble(0, SI.KILO(SI.JOULE).divide(SI.KILOGRAM.times(SI.KELVIN))), 0.9,
				new UnitDouble(5.0e4, Unit.ONE.divide(SI.METER)));
	}

	public ThermalProps(UnitDouble density, UnitDouble conductivity, UnitDouble specificHeat, double emissivity,
			UnitDouble absorptionCoef)
	{
		d_density = density;
		d_conductivity = conductivity;
		d_specificHeat = specificHeat;
		d_emissivity = emissivity;
		d_absorptionCoef = absorptionCoef;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Emissivity is a primitive and is compared with ==. The unit values go through
		// Objects.equals, so two null fields count as equal.
		return obj instanceof ThermalProps p && Objects.equals(p.d_density, d_density)
				&& Objects.equals(p.d_conductivity, d_conductivity) && Objects.equals(p.d_specificHeat, d_specificHeat)
				&& p.d_emissivity == d_emissivity && Objects.equals(p.d_absorptionCoef, d_absorptionCoef);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same five fields that equals compares, so equal properties get equal hashes.
		return Objects.hash(d_density, d_conductivity, d_specificHeat, d_emissivity, d_absorptionCoef);
	}
}
