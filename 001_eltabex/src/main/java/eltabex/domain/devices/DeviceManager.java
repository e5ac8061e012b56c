package eltabex.domain.devices;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The devices of the model (measuring devices, detectors, sprinklers, ...), in groups. */
public class DeviceManager extends Composite<IDevice>
{
	private static final long serialVersionUID = 1L;

	public DeviceManager()
	{
		super(Intl.intl("Devices"), IDevice.class);
	}
}
