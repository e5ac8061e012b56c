package eltabex.domain.devices.detectors;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The smoke detector models of the model. */
public class SmokeLinkModelMgr extends Composite<SmokeLinkModel>
{
	private static final long serialVersionUID = 1L;

	public SmokeLinkModelMgr()
	{
		// Named by the translated label; members are smoke detector models or sub-groups of this
		// class.
		super(Intl.intl("Smoke Detector Models"), SmokeLinkModel.class);
	}
}
