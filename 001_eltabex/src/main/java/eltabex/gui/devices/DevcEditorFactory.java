package eltabex.gui.devices;

import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;

/** The editors of the kinds of devices. */
public final class DevcEditorFactory
{
	private DevcEditorFactory()
	{
	}

	/**
	 * The editor of devices of the type, or null if the type has none.
	 *
	 * @param options reserved: 0.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IDevice> IDevcEditor<T> create(PyroMod pyMod, Class<T> type, IDevcEditor.Mode mode, int options)
	{
		if (GasPointMeasurer.class.isAssignableFrom(type))
		{
			return (IDevcEditor<T>) new GasPointDevcEditor(pyMod, mode);
		}
		if (SolidPointMeasurer.class.isAssignableFrom(type))
		{
			return (IDevcEditor<T>) new SolidPointDeviceEditor(pyMod, mode);
		}
		return null;
	}

	/** The kinds of devices that have an editor. */
	public static List<Class<? extends IDevice>> getAllDevcTypes()
	{
		return List.of(GasPointMeasurer.class, SolidPointMeasurer.class);
	}
}
