package eltabex.domain.devices;

import eltabex.domain.geom.FreePointLoc;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;

/** A device at a point anywhere in the gas phase (with an orientation), drawn with the point tool. */
public interface IFreePointDevice extends IDevice
{
	/** The location of the device; null while it has none. */
	FreePointLoc getLocation();

	void setLocation(FreePointLoc loc);

	@Override
	default IGeomNode getGeom()
	{
		FreePointLoc loc = getLocation();
		return loc == null ? GeomNodeUtil.EMPTY_NODE : GeomNodeUtil.newNode(new FreePointGeom(loc));
	}

	/** Moves the device to the point of the geometry, keeping its orientation. */
	@Override
	default void setGeom(IGeomNode geom)
	{
		IGeom g = geom.flatten().getLocalGeom();
		if (g instanceof FreePointGeom fpg)
		{
			setLocation(fpg.loc);
		}
		else
		{
			FreePointLoc base = getLocation() != null ? getLocation() : new FreePointLoc();
			setLocation(new FreePointLoc(g, base.d_orientation, base.d_rotation));
		}
	}
}
