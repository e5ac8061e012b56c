package eltabex.domain.evac;

/** An entry of agents into the evacuation model (FDS+Evac ENTR), kept from old models. */
public class Entr extends AEvacRecord
{
	private static final long serialVersionUID = 1L;

	public Entr(String name)
	{
		super(name, "ENTR");
	}
}
