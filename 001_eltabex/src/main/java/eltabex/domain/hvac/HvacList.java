package eltabex.domain.hvac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The HVAC components of the model that are not placed in space: fans, filters, aircoils, leaks. */
public class HvacList extends Composite<IHvacObject>
{
	private static final long serialVersionUID = 1L;

	public HvacList()
	{
		super(Intl.intl("HVAC"), IHvacObject.class);
	}
}
