package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The EVAC records of an old model's evacuation model. */
public class EvacList extends Composite<Evac>
{
	private static final long serialVersionUID = 1L;

	public EvacList()
	{
		super(Intl.intl("Initial Agents"), Evac.class);
	}
}
