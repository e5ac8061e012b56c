package eltabex.domain.devices.measurers;

import java.util.Objects;

import org.jscience.physics.units.SI;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;

import melvotra.units.UnitDouble;

/**
 * Measures the pressure coefficient on a solid surface (FDS <tt>QUANTITY='PRESSURE COEFFICIENT'</tt>, with
 * <tt>CHARACTERISTIC_VELOCITY</tt> in its <tt>PROP</tt>; FDS's default is 1 m/s).
 */
public class PressureCoeffMeasurer extends SolidPointMeasurer
{
	private static final long serialVersionUID = 1L;

	private UnitDouble d_characteristicVel;

	/** A device with the default characteristic velocity (1 m/s). */
	public PressureCoeffMeasurer(String name, AttachedPointLoc loc)
	{
		this(name, new UnitDouble(1, SI.METER.divide(SI.SECOND)), loc);
	}

	public PressureCoeffMeasurer(String name, UnitDouble characteristicVel, AttachedPointLoc loc)
	{
		super(name, Quantity.PRESSURE_COEFFICIENT.create(), loc);
		d_characteristicVel = characteristicVel;
	}

	public UnitDouble getCharacteristicVel()
	{
		return d_characteristicVel;
	}

	public void setCharacteristicVel(UnitDouble characteristicVel)
	{
		d_characteristicVel = characteristicVel;
		changedEvt();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || super.equals(obj) && obj instanceof PressureCoeffMeasurer m
				&& Objects.equals(d_characteristicVel, m.d_characteristicVel);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
