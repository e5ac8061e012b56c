package eltabex.domain.boundcond.surf;

import java.awt.Color;

import eltabex.Intl;
import eltabex.PyroMod;

import melvotra.scene3d.geom.IMatAttrs;

/**
 * The surface of the faces given no surface: written without a SURF_ID, so that FDS gives them its default
 * surface (MISC SURF_DEFAULT, else INERT). It shows and acts as that surface; the model holds one, hidden.
 */
public class DefaultSurface extends Surface
{
	private static final long serialVersionUID = 1L;

	public DefaultSurface()
	{
		super(Intl.intl("<default>"), PredefSurf.INERT.color, null, newBasicDesc());
	}

	/** The surface FDS gives the faces: the model's SURF_DEFAULT if it has one, else INERT; null out of a model. */
	public Surface getEffectiveSurface()
	{
		PyroMod domain = getDomain();
		if (domain == null)
		{
			return null;
		}
		Surface surf = domain.getSimParams().getMisc().getSurfDefault();
		if (surf == null || surf == this)
		{
			surf = domain.getSurfaceMgr().get(PredefSurf.INERT.name);
		}
		return surf == this ? null : surf;
	}

	/** It is not the user's to rename, delete or write. */
	@Override
	public boolean isPredefined()
	{
		return true;
	}

	@Override
	public ISurfDesc getSurfDesc()
	{
		Surface surf = getEffectiveSurface();
		return surf != null ? surf.getSurfDesc() : super.getSurfDesc();
	}

	@Override
	public Color getColor()
	{
		Surface surf = getEffectiveSurface();
		return surf != null ? surf.getColor() : super.getColor();
	}

	@Override
	public IMatAttrs getAttributes()
	{
		Surface surf = getEffectiveSurface();
		return surf != null ? surf.getAttributes() : super.getAttributes();
	}
}
