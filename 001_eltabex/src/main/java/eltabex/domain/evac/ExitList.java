package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The EXIT records of an old model's evacuation model. */
public class ExitList extends Composite<Exit>
{
	private static final long serialVersionUID = 1L;

	public ExitList()
	{
		super(Intl.intl("Exits"), Exit.class);
	}
}
