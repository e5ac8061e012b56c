package eltabex.domain;

import eltabex.Intl;

/** The floors of a model, one of which may be the active floor the drawing tools work on. */
public class FloorManager extends Composite<Floor>
{
	private static final long serialVersionUID = 1L;

	/** Event key of a change of the active floor. */
	public static final Object EVT_ACTIVE_FLOOR_CHANGED = "EVT_ACTIVE_FLOOR_CHANGED";

	private Floor d_active;

	public FloorManager()
	{
		super(Intl.intl("Floors"), Floor.class);
	}

	/** The active floor, or null. */
	public Floor getActive()
	{
		return d_active;
	}

	/** Makes the floor (one of this manager's, or null for none) the active one. */
	public void setActive(Floor floor)
	{
		if (floor != null && !containsDeep(floor))
		{
			throw new IllegalArgumentException(floor.getName() + " is not a floor of the model");
		}
		if (d_active != floor)
		{
			d_active = floor;
			changedEvt(EVT_ACTIVE_FLOOR_CHANGED);
		}
	}

	/** Removing the active floor leaves none active. */
	@Override
	public boolean remove(IPyroObject obj)
	{
		boolean removed = super.remove(obj);
		if (removed && obj == d_active)
		{
			d_active = null;
			changedEvt(EVT_ACTIVE_FLOOR_CHANGED);
		}
		return removed;
	}
}
