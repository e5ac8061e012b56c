package eltabex.gui.devices;

import java.awt.Component;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.quantity.IQuantity;

import melvotra.gui.guiDialog;

/** Checks shared by the editors of measuring devices. */
final class MsrDeviceEditorUtil
{
	private MsrDeviceEditorUtil()
	{
	}

	/**
	 * Whether the chosen quantity can be saved into the device: a quantity must be chosen, and if the device
	 * feeds other objects (controls, ...) and the quantity's unit changes, the user must agree.
	 *
	 * @param loadedObj the device edited, null when creating one.
	 */
	static boolean validateData(Component parent, AMeasuringDevc loadedObj, IQuantity selected, boolean showWarn,
			boolean allowModify)
	{
		if (selected == null)
		{
			if (showWarn)
			{
				guiDialog.showInvalidEntryMessage(parent, Intl.intl("Please choose a quantity."));
			}
			return false;
		}
		if (loadedObj == null || loadedObj.getDomain() == null || loadedObj.getQuantity() == null
				|| loadedObj.getQuantity().get().unitType == selected.get().unitType)
		{
			return true;
		}
		boolean feedsOthers = false;
		for (Dependency dep : loadedObj.getDomain().getDependencies(loadedObj).getDependents(loadedObj))
		{
			feedsOthers |= dep.source != loadedObj;
		}
		if (!feedsOthers || !showWarn)
		{
			return true;
		}
		return JOptionPane.showConfirmDialog(parent,
				String.format(Intl.intl("Objects using the output of \"%s\" will receive %s instead of %s. Continue?"),
						loadedObj.getName(), selected.getDescription(), loadedObj.getQuantity().getDescription()),
				Intl.intl("Change Quantity"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}
}
