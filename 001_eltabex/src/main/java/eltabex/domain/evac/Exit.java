package eltabex.domain.evac;

/** An exit of the evacuation model (FDS+Evac EXIT), kept from old models. */
public class Exit extends AEvacRecord
{
	private static final long serialVersionUID = 1L;

	public Exit(String name)
	{
		super(name, "EXIT");
	}
}
