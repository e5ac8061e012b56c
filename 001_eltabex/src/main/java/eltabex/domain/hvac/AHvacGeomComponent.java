package eltabex.domain.hvac;

import eltabex.PyroMod;

/** The base of the HVAC components placed in space: an HVAC record that shows in the 3D view. */
public abstract class AHvacGeomComponent extends HvacComponent implements IHvacGeomComp
{
	private static final long serialVersionUID = 1L;

	private boolean d_visible = true;

	protected AHvacGeomComponent(String id)
	{
		super(id);
	}

	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (d_visible != visible)
		{
			d_visible = visible;
			changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
		}
	}
}
