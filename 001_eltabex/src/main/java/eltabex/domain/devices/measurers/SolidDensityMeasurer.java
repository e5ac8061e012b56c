package eltabex.domain.devices.measurers;

import java.util.Objects;
import java.util.function.Predicate;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;

import melvotra.units.UnitDouble;

/**
 * Measures the density of a material of a solid at a depth below its surface (FDS
 * <tt>QUANTITY='SOLID DENSITY'</tt> with <tt>MATL_ID</tt> and <tt>DEPTH</tt>); the material is the argument of its
 * quantity.
 */
public class SolidDensityMeasurer extends SolidPointMeasurer
{
	private static final long serialVersionUID = 1L;

	private UnitDouble d_depth;

	public SolidDensityMeasurer(String name, ObjectQuantity quantity, UnitDouble depth, AttachedPointLoc loc)
	{
		super(name, quantity, loc);
		d_depth = depth;
	}

	/** Accepts the quantities these devices measure (the density of a material of the solid). */
	public static Predicate<Quantity> getQuantityFilter()
	{
		return q -> q == Quantity.MATL_SOLID_DENSITY;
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
		return obj == this || super.equals(obj) && obj instanceof SolidDensityMeasurer m && Objects.equals(d_depth, m.d_depth);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
