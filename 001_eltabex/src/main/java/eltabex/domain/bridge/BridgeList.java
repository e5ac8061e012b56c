package eltabex.domain.bridge;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The bridges of a model: leaks between zones, losses between ducts. */
public class BridgeList extends Composite<ABridgeObj>
{
	private static final long serialVersionUID = 1L;

	public BridgeList()
	{
		super(Intl.intl("Bridges"), ABridgeObj.class);
	}
}
