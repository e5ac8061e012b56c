package eltabex.domain.devices.measurers;

import java.util.Objects;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;

import melvotra.units.UnitDouble;

/**
 * Measures the temperature inside a solid, at a depth below its surface (FDS
 * <tt>QUANTITY='INSIDE WALL TEMPERATURE'</tt> with <tt>DEPTH</tt>).
 */
public class InnerTempMeasurer extends SolidPointMeasurer
{
	private static final long serialVersionUID = 1L;

	private UnitDouble d_depth;

	public InnerTempMeasurer(String name, UnitDouble depth, AttachedPointLoc loc)
	{
		super(name, Quantity.INSIDE_WALL_TEMPERATURE.create(), loc);
		d_depth = depth;
	}

	/** The depth below the surface. */
	public UnitDouble getDepth()
	{
		return d_depth;
	}

	public void setDepth(UnitDouble depth)
	{
		d_depth = depth;
		changedEvt();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || super.equals(obj) && obj instanceof InnerTempMeasurer m && Objects.equals(d_depth, m.d_depth);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
