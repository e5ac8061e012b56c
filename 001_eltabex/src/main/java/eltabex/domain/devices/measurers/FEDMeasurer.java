package eltabex.domain.devices.measurers;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;

/**
 * Measures the fractional effective dose of a person at a point (FDS <tt>QUANTITY='FED'</tt>, with
 * <tt>FED_ACTIVITY</tt> in its <tt>PROP</tt>: 1 at rest, 2 light activity, 3 heavy activity).
 */
public class FEDMeasurer extends GasPointMeasurer
{
	private static final long serialVersionUID = 1L;

	private int d_activityLevel = 2;

	public FEDMeasurer(String name, FreePointLoc loc)
	{
		super(name, Quantity.FED.create(), loc);
	}

	/** 1: at rest, 2: light activity, 3: heavy activity. */
	public int getActivityLevel()
	{
		return d_activityLevel;
	}

	public void setActivityLevel(int activityLevel)
	{
		d_activityLevel = activityLevel;
		changedEvt();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || super.equals(obj) && obj instanceof FEDMeasurer m && d_activityLevel == m.d_activityLevel;
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
