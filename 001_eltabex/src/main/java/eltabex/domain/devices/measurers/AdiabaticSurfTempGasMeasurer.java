package eltabex.domain.devices.measurers;

import java.util.Objects;

import org.jscience.physics.units.SI;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;

import melvotra.units.UnitDouble;

/**
 * Measures the adiabatic surface temperature of a small plate at a point in the gas (FDS
 * <tt>QUANTITY='ADIABATIC SURFACE TEMPERATURE GAS'</tt>, with <tt>EMISSIVITY</tt> and
 * <tt>HEAT_TRANSFER_COEFFICIENT</tt> in its <tt>PROP</tt>; a coefficient of 0 leaves it to FDS).
 */
public class AdiabaticSurfTempGasMeasurer extends GasPointMeasurer
{
	private static final long serialVersionUID = 1L;

	private Double d_emissivity = 1.0;
	private UnitDouble d_heatTransferCoeff = new UnitDouble(0, SI.WATT.divide(SI.METER.pow(2).multiply(SI.KELVIN)));

	public AdiabaticSurfTempGasMeasurer(String name, FreePointLoc loc)
	{
		super(name, Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS.create(), loc);
	}

	public Double getEmissivity()
	{
		return d_emissivity;
	}

	public void setEmissivity(Double emissivity)
	{
		d_emissivity = emissivity;
		changedEvt();
	}

	public UnitDouble getHeatTransferCoeff()
	{
		return d_heatTransferCoeff;
	}

	public void setHeatTransferCoeff(UnitDouble heatTransferCoeff)
	{
		d_heatTransferCoeff = heatTransferCoeff;
		changedEvt();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || super.equals(obj) && obj instanceof AdiabaticSurfTempGasMeasurer m
				&& Objects.equals(d_emissivity, m.d_emissivity) && Objects.equals(d_heatTransferCoeff, m.d_heatTransferCoeff);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
