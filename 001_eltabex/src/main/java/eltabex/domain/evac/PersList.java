package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The PERS records of an old model's evacuation model. */
public class PersList extends Composite<Pers>
{
	private static final long serialVersionUID = 1L;

	public PersList()
	{
		super(Intl.intl("Person Types"), Pers.class);
	}
}
