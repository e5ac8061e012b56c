package eltabex.gui.devices;

import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.gui.geom.IGeomEditor;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.CompositeTask;
import melvotra.util.Task;

/**
 * The properties of a device of one kind: its name, the fields of its kind's editor, its alarm, its
 * location and its tags (which of name, location and tags show is chosen by flags).
 *
 * @param <T> the type of the devices.
 */
public class DevicePnl<T extends IDevice> extends guiPanel
{
	private static final long serialVersionUID = 1L;

	/** Show the device's name. */
	public static final int NAME = 0x1;
	/** Show the device's location. */
	public static final int LOCATION = 0x2;
	/** Show the device's tags. */
	public static final int TAGS = 0x4;

	private final Class<? extends T> d_type;
	private final IDevcEditor<T> d_editor;
	private final guiTextField d_name;
	private final AlarmInfoPanel d_alarmPnl;
	private final IGeomEditor<? extends IGeom> d_geomEditor;
	private final TagsPnl d_tagsPnl;
	/** The device loaded, null while creating one. */
	private T d_loaded;

	/**
	 * @param flags which of {@link #NAME}, {@link #LOCATION} and {@link #TAGS} show.
	 */
	@SuppressWarnings("unchecked")
	public DevicePnl(PyroMod pyMod, Class<? extends T> type, IDevcEditor<? extends T> editor, int flags)
	{
		super(new GridBagLayout());
		d_type = type;
		d_editor = (IDevcEditor<T>) editor;
		d_name = (flags & NAME) != 0 ? new guiTextField(editor.getDefName()) : null;
		d_alarmPnl = editor.createAlarmPanel();
		d_geomEditor = (flags & LOCATION) != 0 ? editor.createGeomEditor() : null;
		d_tagsPnl = (flags & TAGS) != 0 ? new TagsPnl() : null;

		GridBagHelper gb = new GridBagHelper(this);
		if (d_name != null)
		{
			gb.addRow(Intl.intl("ID:"), d_name, 1.0);
		}
		if (d_tagsPnl != null)
		{
			d_tagsPnl.add(gb);
		}
		gb.addRow(editor.getDataPanel(), GridBagHelper.REMAINING);
		if (d_alarmPnl != null)
		{
			gb.addRow(d_alarmPnl, GridBagHelper.REMAINING);
		}
		if (d_geomEditor != null)
		{
			gb.addRow(d_geomEditor.getPanel(), GridBagHelper.REMAINING);
		}
		gb.finalizeRows();
	}

	/** The editor of the kind of device. */
	public IDevcEditor<T> getDevcEditor()
	{
		return d_editor;
	}

	/** The kind of device edited. */
	public Class<? extends T> getDevcType()
	{
		return d_type;
	}

	/** Shows the device (of the panel's kind). */
	@SuppressWarnings("unchecked")
	public void load(IDevice devc)
	{
		d_loaded = (T) devc;
		if (d_name != null)
		{
			d_name.setValue(devc.getName());
		}
		d_editor.load(d_loaded);
		if (d_alarmPnl != null && devc instanceof AMeasuringDevc msr)
		{
			d_alarmPnl.load(msr.getQuantity(), msr.getAlarmInfo());
		}
		if (d_geomEditor != null)
		{
			d_geomEditor.load(devc);
		}
		if (d_tagsPnl != null)
		{
			d_tagsPnl.load(devc);
		}
		setModified(false);
	}

	/**
	 * Writes the fields into the device (a new one if it is null) and returns it. The tags are not written:
	 * they go with {@link #getBundledUpdates}.
	 */
	public T save(T devc)
	{
		T result = devc != null ? devc : d_editor.create();
		if (d_name != null)
		{
			result.setName(d_name.getValue().trim());
		}
		d_editor.save(result);
		if (d_alarmPnl != null && result instanceof AMeasuringDevc msr)
		{
			msr.setAlarmInfo(d_alarmPnl.save());
		}
		if (d_geomEditor != null)
		{
			d_geomEditor.save(result);
		}
		return result;
	}

	/** The task that makes the model's changes that go with saving the device: its tags. */
	public Task getBundledUpdates(PyroMod domain, IDevice devc)
	{
		CompositeTask<PyroMod> task = new CompositeTask<>(domain);
		if (d_tagsPnl != null)
		{
			task.addTask(d_tagsPnl.getSaveAction(domain, devc));
		}
		return task;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		setEnabled(this, enabled);
	}

	private static void setEnabled(java.awt.Container c, boolean enabled)
	{
		for (java.awt.Component child : c.getComponents())
		{
			child.setEnabled(enabled);
			if (child instanceof java.awt.Container cont)
			{
				setEnabled(cont, enabled);
			}
		}
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if (d_name != null && d_name.getValue().trim().isEmpty())
		{
			if (showWarn)
			{
				guiDialog.showInvalidEntryMessage(this, Intl.intl("The device needs a name."));
			}
			if (allowModify)
			{
				d_name.requestFocus();
			}
			return false;
		}
		return super.validateData(showWarn, allowModify)
				&& d_editor.validateData(this, d_loaded, showWarn, allowModify);
	}
}
