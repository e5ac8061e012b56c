package eltabex.domain.devices.sprayers;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The spray models of the model. */
public class SprayModelMgr extends Composite<SprayModel>
{
	private static final long serialVersionUID = 1L;

	public SprayModelMgr()
	{
		super(Intl.intl("Spray Models"), SprayModel.class);
	}
}
