package eltabex.domain.evac;

/** Agents placed at the start of an evacuation (FDS+Evac EVAC), kept from old models. */
public class Evac extends AEvacRecord
{
	private static final long serialVersionUID = 1L;

	public Evac(String name)
	{
		super(name, "EVAC");
	}
}
