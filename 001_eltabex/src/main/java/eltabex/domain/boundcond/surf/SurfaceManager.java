package eltabex.domain.boundcond.surf;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's surfaces: the predefined ones ({@link PredefSurf}), the hidden {@link DefaultSurface} and the
 * user's.
 */
public class SurfaceManager extends Composite<Surface>
{
	private static final long serialVersionUID = 1L;

	private final DefaultSurface d_defaultSurf = new DefaultSurface();

	public SurfaceManager()
	{
		super(Intl.intl("Surfaces"), Surface.class);
		for (PredefSurf psurf : PredefSurf.values())
		{
			add(psurf.newSurface());
		}
		add(d_defaultSurf);
	}

	/** The surface of the faces given no surface. */
	public Surface getDefaultSurface()
	{
		return d_defaultSurf;
	}

	public DefaultSurface getDefaultSurfaceObj()
	{
		return d_defaultSurf;
	}

	/** The model's surface of the predefined kind, or null if it was removed. */
	public Surface get(PredefSurf psurf)
	{
		return get(psurf.name);
	}
}
