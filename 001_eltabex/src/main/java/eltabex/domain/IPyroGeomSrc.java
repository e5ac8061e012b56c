package eltabex.domain;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.IDisplayableGeomSrc;

/** A model object with geometry that shows in the 3D view. */
public interface IPyroGeomSrc extends IPyroObject, IDisplayableGeomSrc
{
	IGeomNode getGeom();

	void setGeom(IGeomNode geom);

	/** The bounds of the geometry, or null if it has none. */
	@Override
	default AABox getBounds()
	{
		IGeomNode geom = getGeom();
		return geom == null ? null : geom.getBoundingBox(new AABox());
	}
}
