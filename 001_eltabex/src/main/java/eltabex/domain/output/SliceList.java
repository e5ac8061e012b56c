package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The planar slices (FDS <tt>SLCF</tt> with <tt>PBX/PBY/PBZ</tt>) of the model. */
public class SliceList extends Composite<PlanarSlice>
{
	private static final long serialVersionUID = 1L;

	public SliceList()
	{
		super(Intl.intl("2D Slices"), PlanarSlice.class);
	}
}
