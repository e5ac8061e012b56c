package eltabex.domain.boundcond.mat;

import java.io.Serializable;
import java.util.Objects;

import melvotra.units.UnitDouble;

/**
 * One pyrolysis reaction of a material: its rate (a reference temperature, or the Arrhenius constants A and E),
 * its order (N_S), and its products with the heat of reaction ({@link ReacByproducts}).
 */
public class Reaction implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The temperature of the peak reaction rate (REFERENCE_TEMPERATURE); null if A and E are given. */
	public final UnitDouble d_refTemp;
	/** The pre-exponential factor (A, 1/s), when no reference temperature is given. */
	public final double d_a;
	/** The activation energy (E, J/mol), when no reference temperature is given. */
	public final UnitDouble d_e;
	/** The reaction order (N_S). */
	public final double d_order;
	/** The residue materials and species produced, with the heat of reaction. */
	public final ReacByproducts d_byproducts;

	/** A reaction at its peak rate at the reference temperature. */
	public Reaction(UnitDouble refTemp, double order, ReacByproducts byproducts)
	{
		this(refTemp, 0, null, order, byproducts);
	}

	/** A reaction of the Arrhenius constants. */
	public Reaction(double a, UnitDouble e, double order, ReacByproducts byproducts)
	{
		this(null, a, e, order, byproducts);
	}

	private Reaction(UnitDouble refTemp, double a, UnitDouble e, double order, ReacByproducts byproducts)
	{
		d_refTemp = refTemp;
		d_a = a;
		d_e = e;
		d_order = order;
		d_byproducts = byproducts;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Reaction r && Objects.equals(r.d_refTemp, d_refTemp) && r.d_a == d_a
				&& Objects.equals(r.d_e, d_e) && r.d_order == d_order && Objects.equals(r.d_byproducts, d_byproducts);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_refTemp, d_a, d_e, d_order, d_byproducts);
	}
}
