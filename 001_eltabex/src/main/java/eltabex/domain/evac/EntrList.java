package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The ENTR records of an old model's evacuation model. */
public class EntrList extends Composite<Entr>
{
	private static final long serialVersionUID = 1L;

	public EntrList()
	{
		super(Intl.intl("Entries"), Entr.class);
	}
}
