package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The CORR records of an old model's evacuation model. */
public class CorrList extends Composite<Corr>
{
	private static final long serialVersionUID = 1L;

	public CorrList()
	{
		super(Intl.intl("Corridors"), Corr.class);
	}
}
