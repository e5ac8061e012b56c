package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The EVSS records of an old model's evacuation model. */
public class EvssList extends Composite<Evss>
{
	private static final long serialVersionUID = 1L;

	public EvssList()
	{
		super(Intl.intl("Inclines"), Evss.class);
	}
}
