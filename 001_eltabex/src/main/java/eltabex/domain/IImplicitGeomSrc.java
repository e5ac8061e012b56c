package eltabex.domain;

import java.util.Collection;

/** A geometry object whose geometry follows from other objects (e.g. a duct from its end nodes). */
public interface IImplicitGeomSrc extends IPyroGeomSrc
{
	/** Adds the objects that define the geometry to <tt>objs</tt> and returns it. */
	Collection<IPyroGeomSrc> getDefiningObjs(Collection<IPyroGeomSrc> objs);
}
