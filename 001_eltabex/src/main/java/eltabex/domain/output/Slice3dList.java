package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The 3D slices (FDS <tt>SLCF</tt> with <tt>XB</tt>) of the model. */
public class Slice3dList extends Composite<VolumeSlice>
{
	private static final long serialVersionUID = 1L;

	public Slice3dList()
	{
		super(Intl.intl("3D Slices"), VolumeSlice.class);
	}
}
