package eltabex.domain.devices.detectors;

import java.util.Objects;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * The sprinkler link model of FDS (<tt>QUANTITY='SPRINKLER LINK TEMPERATURE'</tt>): a link of response time index
 * <tt>RTI</tt> and conduction factor <tt>C_FACTOR</tt>, activating at the <tt>ACTIVATION_TEMPERATURE</tt>.
 * Defaults are FDS's (RTI 100 (m s)^1/2, C 0 (m/s)^1/2, 74 °C).
 */
public class SprinklerLinkModel extends ALinkModel
{
	private static final long serialVersionUID = 1L;

	/** The unit of the response time index: (m s)^1/2. */
	static final Unit<?> RTI_UNIT = SI.METER.multiply(SI.SECOND).root(2);
	/** The unit of the conduction factor: (m/s)^1/2. */
	private static final Unit<?> C_UNIT = SI.METER.divide(SI.SECOND).root(2);

	private UnitDouble d_rti = new UnitDouble(100, RTI_UNIT);
	private UnitDouble d_cFactor = new UnitDouble(0, C_UNIT);
	private UnitDouble d_activationTemp = new UnitDouble(74, SI.CELSIUS);

	public SprinklerLinkModel(String name)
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

	/** The conduction factor: heat lost by the link to its mount. */
	public UnitDouble getCFactor()
	{
		return d_cFactor;
	}

	public void setCFactor(UnitDouble cFactor)
	{
		d_cFactor = cFactor;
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
		return obj == this || super.equals(obj) && obj instanceof SprinklerLinkModel m && Objects.equals(d_rti, m.d_rti)
				&& Objects.equals(d_cFactor, m.d_cFactor) && Objects.equals(d_activationTemp, m.d_activationTemp);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
