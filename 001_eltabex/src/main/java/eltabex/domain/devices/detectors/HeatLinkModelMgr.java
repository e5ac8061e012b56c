package eltabex.domain.devices.detectors;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The heat detector models of the model. */
public class HeatLinkModelMgr extends Composite<HeatLinkModel>
{
	private static final long serialVersionUID = 1L;

	public HeatLinkModelMgr()
	{
		// Named by the translated label; members are heat detector models or sub-groups of this
		// class.
		super(Intl.intl("Heat Detector Models"), HeatLinkModel.class);
	}
}
