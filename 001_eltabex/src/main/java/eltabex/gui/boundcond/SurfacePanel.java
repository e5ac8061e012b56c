package eltabex.gui.boundcond;

import eltabex.Intl;

/** The kinds of surface that surface editors and checks tell apart. */
public final class SurfacePanel
{
	/** A surface that releases heat (a burner). */
	public static final String BURNER = Intl.intl("Burner");
	/** A surface that blows air into the domain. */
	public static final String SUPPLY = Intl.intl("Supply");
	/** A surface that draws air out of the domain. */
	public static final String EXHAUST = Intl.intl("Exhaust");

	private SurfacePanel()
	{
	}
}
