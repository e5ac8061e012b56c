package eltabex.domain.devices.measurers;

import java.util.Objects;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;

import melvotra.units.UnitDouble;

/**
 * Measures the heat flux to a gauge on a solid surface (FDS <tt>QUANTITY='GAUGE HEAT FLUX'</tt>, with
 * <tt>GAUGE_TEMPERATURE</tt>, <tt>GAUGE_EMISSIVITY</tt> and <tt>HEAT_TRANSFER_COEFFICIENT</tt> in its
 * <tt>PROP</tt>).
 */
public class GaugeHeatFluxMeasurer extends SolidPointMeasurer
{
	private static final long serialVersionUID = 1L;

	/** Null: the ambient temperature. */
	private UnitDouble d_gaugeTemperature;
	private Double d_gaugeEmissivity;
	/** Null: not given (FDS's default). */
	private UnitDouble d_heatTransferCoefficient;

	public GaugeHeatFluxMeasurer(String name, UnitDouble gaugeTemperature, Double gaugeEmissivity,
			UnitDouble heatTransferCoefficient, AttachedPointLoc loc)
	{
		super(name, Quantity.GAUGE_HEAT_FLUX.create(), loc);
		d_gaugeTemperature = gaugeTemperature;
		d_gaugeEmissivity = gaugeEmissivity;
		d_heatTransferCoefficient = heatTransferCoefficient;
	}

	/** The gauge temperature, or null for the ambient temperature. */
	public UnitDouble getGaugeTemperature()
	{
		return d_gaugeTemperature;
	}

	public void setGaugeTemperature(UnitDouble gaugeTemperature)
	{
		d_gaugeTemperature = gaugeTemperature;
		changedEvt();
	}

	public Double getGaugeEmissivity()
	{
		return d_gaugeEmissivity;
	}

	public void setGaugeEmissivity(Double gaugeEmissivity)
	{
		d_gaugeEmissivity = gaugeEmissivity;
		changedEvt();
	}

	/** The heat transfer coefficient, or null if FDS's default is used. */
	public UnitDouble getHeatTransferCoefficient()
	{
		return d_heatTransferCoefficient;
	}

	public void setHeatTransferCoefficient(UnitDouble heatTransferCoefficient)
	{
		d_heatTransferCoefficient = heatTransferCoefficient;
		changedEvt();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || super.equals(obj) && obj instanceof GaugeHeatFluxMeasurer m
				&& Objects.equals(d_gaugeTemperature, m.d_gaugeTemperature)
				&& Objects.equals(d_gaugeEmissivity, m.d_gaugeEmissivity)
				&& Objects.equals(d_heatTransferCoefficient, m.d_heatTransferCoefficient);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
