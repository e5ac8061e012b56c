package eltabex.geom;

import melvotra.geometry.AABox;

/** An object with a location in the model. */
public interface IGeomSource
{
	/** The bounds of the object's geometry, in {@link Geometry#LU}, or null if it has none. */
	AABox getBounds();
}
