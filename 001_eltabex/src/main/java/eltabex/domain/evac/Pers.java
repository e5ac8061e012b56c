package eltabex.domain.evac;

/** A type of agent of the evacuation model (FDS+Evac PERS), kept from old models. */
public class Pers extends AEvacRecord
{
	private static final long serialVersionUID = 1L;

	public Pers(String name)
	{
		super(name, "PERS");
	}
}
