package eltabex.domain.evac;

/** A region kept free of initial agents (FDS+Evac EVHO), kept from old models. */
public class Evho extends AEvacRecord
{
	private static final long serialVersionUID = 1L;

	public Evho(String name)
	{
		super(name, "EVHO");
	}
}
