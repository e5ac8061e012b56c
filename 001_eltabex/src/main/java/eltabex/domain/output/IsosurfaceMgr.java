package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The isosurfaces (FDS <tt>ISOF</tt>) of the model. */
public class IsosurfaceMgr extends Composite<Isosurface>
{
	private static final long serialVersionUID = 1L;

	public IsosurfaceMgr()
	{
		super(Intl.intl("Isosurfaces"), Isosurface.class);
	}
}
