package eltabex.domain.geom;

import eltabex.domain.boundcond.surf.Surface;

/** An FDS object whose faces have boundary conditions: obstructions and vents. */
public interface ISurfObj extends FDSObject
{
	/** One surface for all faces, or one a face in the order of the geometry's faces. */
	Surface[] getSurfaces();

	void setSurfaces(Surface... surfs);
}
