package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The DOOR records of an old model's evacuation model. */
public class DoorList extends Composite<Door>
{
	private static final long serialVersionUID = 1L;

	public DoorList()
	{
		super(Intl.intl("Doors"), Door.class);
	}
}
