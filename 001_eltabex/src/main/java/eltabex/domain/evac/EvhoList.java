package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The EVHO records of an old model's evacuation model. */
public class EvhoList extends Composite<Evho>
{
	private static final long serialVersionUID = 1L;

	public EvhoList()
	{
		super(Intl.intl("Evacuation Holes"), Evho.class);
	}
}
