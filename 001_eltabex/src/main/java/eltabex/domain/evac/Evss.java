package eltabex.domain.evac;

/** An incline of the evacuation model (FDS+Evac EVSS), kept from old models. */
public class Evss extends AEvacRecord
{
	private static final long serialVersionUID = 1L;

	public Evss(String name)
	{
		super(name, "EVSS");
	}
}
