package eltabex.domain.evac;

/** A corridor of the evacuation model (FDS+Evac CORR), kept from old models. */
public class Corr extends AEvacRecord
{
	private static final long serialVersionUID = 1L;

	public Corr(String name)
	{
		super(name, "CORR");
	}
}
