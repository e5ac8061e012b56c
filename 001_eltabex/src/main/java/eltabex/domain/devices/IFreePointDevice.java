package eltabex.domain.devices;

import eltabex.domain.geom.FreePointLoc;

/** A device at a point anywhere in the gas phase (with an orientation), drawn with the point tool. */
public interface IFreePointDevice extends IDevice
{
	/** The location of the device; null while it has none. */
	FreePointLoc getLocation();

	void setLocation(FreePointLoc loc);
}
