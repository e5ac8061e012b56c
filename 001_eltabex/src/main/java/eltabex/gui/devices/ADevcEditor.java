package eltabex.gui.devices;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.domain.devices.IDevice;
import eltabex.gui.geom.IGeomEditor;

import melvotra.geometry.objs.IGeom;

/**
 * The defaults of a device editor: custom parameters and preview of the device's DEVC records, the record
 * types of a new device, no alarm, no location editor, fields always valid.
 *
 * @param <T> the type of the devices.
 */
public abstract class ADevcEditor<T extends IDevice> implements IDevcEditor<T>
{
	@Override
	public boolean getCustomEnabled()
	{
		return true;
	}

	@Override
	public boolean getPreviewEnabled()
	{
		return true;
	}

	@Override
	public Set<String> getFDSPreviewTypes()
	{
		return Set.of("DEVC");
	}

	@Override
	public Collection<String> getCustomTypes()
	{
		List<String> types = new ArrayList<>();
		create().getCustomFDSTypes(types);
		return types;
	}

	@Override
	public boolean validateData(Component parent, T loadedObj, boolean showWarn, boolean allowModify)
	{
		return true;
	}

	@Override
	public AlarmInfoPanel createAlarmPanel()
	{
		return null;
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor()
	{
		return null;
	}
}
