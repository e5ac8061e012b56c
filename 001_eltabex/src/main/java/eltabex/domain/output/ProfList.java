package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The solid profiles (FDS <tt>PROF</tt>) of the model. */
public class ProfList extends Composite<ProfRec>
{
	private static final long serialVersionUID = 1L;

	public ProfList()
	{
		super(Intl.intl("Solid Profiles"), ProfRec.class);
	}
}
