package eltabex.domain.devices.measurers;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;


/**
 * A device measuring a gas-phase quantity at a point (FDS <tt>DEVC</tt> with <tt>XYZ</tt> and
 * <tt>QUANTITY</tt>).
 */
public class GasPointMeasurer extends AMeasuringDevc implements IFreePointDevice, ISignalSink
{
	private static final long serialVersionUID = 1L;

	/** The gas-phase quantities whose devices need a <tt>PROP</tt> record for their parameters. */
	private static final Set<Quantity> s_propQuantities = Set.of(Quantity.THERMOCOUPLE, Quantity.GAUGE_HEAT_FLUX_GAS,
			Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS, Quantity.FED);

	private FreePointLoc d_loc;

	public GasPointMeasurer(String name, IQuantity msr, FreePointLoc loc)
	{
		super(name, msr);
		d_loc = loc;
	}

	/** The kind of output (a device value) the quantities of these devices must allow. */
	public static long getOutputType()
	{
		return 1L;
	}

	public static QuantityType getQuantityType()
	{
		return QuantityType.GAS;
	}

	/**
	 * Adds the FDS record types a gas-phase device measuring the quantity is written as: <tt>DEVC</tt>, and
	 * <tt>PROP</tt> for the quantities with device properties (thermocouple, gauge heat flux, adiabatic
	 * surface temperature, FED).
	 *
	 * @param quantity an {@link IQuantity} (or null).
	 */
	public static void getCustomFDSTypes(Object quantity, Collection<String> recTypes)
	{
		recTypes.add("DEVC");
		if (quantity instanceof IQuantity q && s_propQuantities.contains(q.get()))
		{
			recTypes.add("PROP");
		}
	}

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes)
	{
		getCustomFDSTypes(getQuantity(), recTypes);
	}

	/** A gas-phase device measures on its own: it takes no signal (its kinds that do have their own pins). */
	@Override
	public IInPin getInputPin()
	{
		return null;
	}

	@Override
	public FreePointLoc getLocation()
	{
		return d_loc;
	}

	@Override
	public void setLocation(FreePointLoc loc)
	{
		d_loc = loc;
		changedEvt();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || super.equals(obj) && obj instanceof GasPointMeasurer m && Objects.equals(d_loc, m.d_loc);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
