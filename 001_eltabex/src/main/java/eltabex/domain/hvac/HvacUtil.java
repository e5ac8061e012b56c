package eltabex.domain.hvac;

import java.util.List;

import eltabex.domain.Composite;

/** Helpers of the HVAC network. */
final class HvacUtil
{
	private HvacUtil()
	{
	}

	/** The ducts under the group that end at the node. */
	static List<HvacDuct> getConnectedDucts(Composite<?> root, HvacNode node)
	{
		return root.flatten(HvacDuct.class, duct -> duct.isNodeAttached(node));
	}
}
