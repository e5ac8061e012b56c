package eltabex.domain.devices.detectors;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The sprinkler link models of the model. */
public class SprinklerLinkModelMgr extends Composite<SprinklerLinkModel>
{
	private static final long serialVersionUID = 1L;

	public SprinklerLinkModelMgr()
	{
		// Named by the translated label; members are sprinkler link models or sub-groups of this
		// class.
		super(Intl.intl("Sprinkler Link Models"), SprinklerLinkModel.class);
	}
}
