package eltabex.domain.boundcond.surf;

import java.awt.Color;
import java.util.function.Supplier;

/**
 * The surfaces every model has: FDS's predefined surfaces (which the FDS input does not define) and the
 * adiabatic surface (which it defines). Each model surface of one of these names is that surface.
 */
public enum PredefSurf
{
	INERT("INERT", new Color(255, 204, 102), true, SurfDescStatic.Inert::new),
	OPEN("OPEN", new Color(255, 0, 255), true, SurfDescStatic.Open::new),
	MIRROR("MIRROR", new Color(128, 128, 128), true, SurfDescStatic.Mirror::new),
	PERIODIC("PERIODIC", new Color(128, 0, 128), true, SurfDescStatic.Periodic::new),
	HVAC("HVAC", new Color(0, 128, 255), true, SurfDescStatic.Hvac::new),
	ADIABATIC("ADIABATIC", new Color(153, 102, 51), false, SurfDescStatic.Adiabatic::new);

	/** The surface's name (its FDS SURF_ID). */
	public final String name;
	public final Color color;
	/** FDS knows the surface: the input does not define it. */
	public final boolean fdsBuiltIn;
	private final Supplier<ISurfDesc> d_desc;

	private PredefSurf(String name, Color color, boolean fdsBuiltIn, Supplier<ISurfDesc> desc)
	{
		this.name = name;
		this.color = color;
		this.fdsBuiltIn = fdsBuiltIn;
		d_desc = desc;
	}

	/** A new surface of this kind. */
	public Surface newSurface()
	{
		return new Surface(name, color, null, d_desc.get());
	}
}
