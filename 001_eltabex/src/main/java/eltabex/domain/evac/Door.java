package eltabex.domain.evac;

/** A door of the evacuation model (FDS+Evac DOOR), kept from old models. */
public class Door extends AEvacRecord
{
	private static final long serialVersionUID = 1L;

	public Door(String name)
	{
		super(name, "DOOR");
	}
}
