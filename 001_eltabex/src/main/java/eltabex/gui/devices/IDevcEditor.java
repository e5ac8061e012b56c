package eltabex.gui.devices;

import java.awt.Component;
import java.util.Collection;
import java.util.Set;

import eltabex.domain.devices.IDevice;
import eltabex.gui.geom.IGeomEditor;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.guiPanel;

/**
 * Edits the properties of one kind of device: its data panel creates, loads and saves devices of the type;
 * the editor also says how the device is shown in a {@link DevicePnl} / {@link DeviceDlg}.
 *
 * @param <T> the type of the devices.
 */
public interface IDevcEditor<T extends IDevice>
{
	/** Whether the editor creates devices or edits existing ones (whose kind it cannot change). */
	enum Mode
	{
		CREATE, EDIT
	}

	/** The name of the kind of device, e.g. "Gas-phase Device". */
	String getDesc();

	/** The base of the names of new devices. */
	String getDefName();

	/** Whether the device's custom FDS parameters can be edited. */
	boolean getCustomEnabled();

	/** Whether the device's FDS records are previewed while editing. */
	boolean getPreviewEnabled();

	/** The FDS record types shown in the preview. */
	Set<String> getFDSPreviewTypes();

	/** The FDS record types of the device as the fields describe it (its custom parameters go to them). */
	Collection<String> getCustomTypes();

	/** A new device of the kind the fields describe. */
	T create();

	void load(T devc);

	void save(T devc);

	/** Whether the fields are valid for the device loaded (null when creating one). */
	boolean validateData(Component parent, T loadedObj, boolean showWarn, boolean allowModify);

	/** The panel of the device's own fields. */
	guiPanel getDataPanel();

	/** The panel of the device's alarm, or null if it has none. */
	AlarmInfoPanel createAlarmPanel();

	/** The editor of the device's location, or null if it is placed otherwise. */
	IGeomEditor<? extends IGeom> createGeomEditor();
}
