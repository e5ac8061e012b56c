package eltabex.domain.output;

import java.util.ArrayList;
import java.util.List;

import eltabex.domain.quantity.IQuantity;

/** The boundary output of the model (FDS <tt>BNDF</tt> records): the solid-phase quantities written on all walls. */
public class Boundaries extends AQuantityOutput
{
	private static final long serialVersionUID = 1L;

	public Boundaries()
	{
		super(List.of());
	}

	/** The quantities of <tt>existing</tt> followed by those of <tt>added</tt> it does not have. */
	public static Boundaries mergeBoundaries(Boundaries added, Boundaries existing)
	{
		List<IQuantity> quantities = new ArrayList<>(existing.getQuantities());
		for (IQuantity q : added.getQuantities())
		{
			if (!quantities.contains(q))
			{
				quantities.add(q);
			}
		}
		Boundaries merged = new Boundaries();
		merged.setQuantities(quantities);
		return merged;
	}
}
