package eltabex.domain.devices.measurers;

import java.util.Objects;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;

import melvotra.units.UnitDouble;

/**
 * Measures the heat flux to a gauge at a point in the gas (FDS <tt>QUANTITY='GAUGE HEAT FLUX GAS'</tt>, with
 * <tt>GAUGE_TEMPERATURE</tt> and <tt>HEAT_TRANSFER_COEFFICIENT</tt> in its <tt>PROP</tt>).
 */
public class GaugeHeatFluxGasMeasurer extends GasPointMeasurer
{
	private static final long serialVersionUID = 1L;

	/** Null: the ambient temperature. */
	private UnitDouble d_gaugeTemperature;
	/** Null: not given (FDS's default). */
	private UnitDouble d_heatTransferCoefficient;

	public GaugeHeatFluxGasMeasurer(String name, FreePointLoc loc)
	{
		super(name, Quantity.GAUGE_HEAT_FLUX_GAS.create(), loc);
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
		return obj == this || super.equals(obj) && obj instanceof GaugeHeatFluxGasMeasurer m
				&& Objects.equals(d_gaugeTemperature, m.d_gaugeTemperature)
				&& Objects.equals(d_heatTransferCoefficient, m.d_heatTransferCoefficient);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
