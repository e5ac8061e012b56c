package eltabex.domain.controls;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The controls of the model, in groups. */
public class ControlMgr extends Composite<AControl>
{
	private static final long serialVersionUID = 1L;

	public ControlMgr()
	{
		super(Intl.intl("Controls"), AControl.class);
	}
}
