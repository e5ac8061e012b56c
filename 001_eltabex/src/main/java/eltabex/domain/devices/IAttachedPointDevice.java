package eltabex.domain.devices;

import eltabex.domain.geom.AttachedPointLoc;

/** A device at a point on the surface of a solid (it measures a solid-phase quantity there). */
public interface IAttachedPointDevice extends IDevice
{
	/** The location of the device on the solid surface; null while it has none. */
	AttachedPointLoc getLocation();

	void setLocation(AttachedPointLoc loc);
}
