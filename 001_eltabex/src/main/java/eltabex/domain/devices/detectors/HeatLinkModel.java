package eltabex.domain.devices.detectors;

import java.util.Objects;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

/**
 * The heat detector model of FDS (<tt>QUANTITY='LINK TEMPERATURE'</tt>): a link of response time index
 * <tt>RTI</tt> activating at the <tt>ACTIVATION_TEMPERATURE</tt>. Defaults are FDS's (RTI 5 (m s)^1/2, 74 °C).
 */
public class HeatLinkModel extends ALinkModel
{
	private static final long serialVersionUID = 1L;

	private UnitDouble d_rti = new UnitDouble(5, SprinklerLinkModel.RTI_UNIT);
	private UnitDouble d_activationTemp = new UnitDouble(74, SI.CELSIUS);

	public HeatLinkModel(String name)
	{
		super(name);
	}

	/** The response time index. */
	public UnitDouble getRTI()
	{
		return d_rti;
	}

	public void setRTI(UnitDouble rti)
	{
		d_rti = rti;
		changedEvt();
	}

	public UnitDouble getActivationTemp()
	{
		return d_activationTemp;
	}

	public void setActivationTemp(UnitDouble activationTemp)
	{
		d_activationTemp = activationTemp;
		changedEvt();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || super.equals(obj) && obj instanceof HeatLinkModel m && Objects.equals(d_rti, m.d_rti)
				&& Objects.equals(d_activationTemp, m.d_activationTemp);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
