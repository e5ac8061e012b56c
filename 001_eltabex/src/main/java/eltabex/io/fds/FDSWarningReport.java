package eltabex.io.fds;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import eltabex.Intl;

import melvotra.gui.WarningDlg;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

/** The problems met while reading an FDS file: what could not be read, and what was done instead. */
public class FDSWarningReport extends WarningReport<Warning>
{
	public FDSWarningReport()
	{
		super(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
	}

	/** Adds a warning: what could not be read, and the action taken. */
	public void warn(String message, String actionTaken)
	{
		addWarning(new Warning(message, actionTaken));
	}

	/**
	 * Shows the warnings in a dialog over the component.
	 *
	 * @param showIfEmpty show the dialog even if there are no warnings.
	 */
	public void showWarnings(Component parent, boolean showIfEmpty)
	{
		if ((isEmpty() && !showIfEmpty) || GraphicsEnvironment.isHeadless())
		{
			return;
		}
		WarningDlg.create(parent, Intl.intl("FDS Import Warnings"),
				isEmpty() ? Intl.intl("The file was read without problems.")
						: Intl.intl("Some of the FDS input could not be read as it was written."),
				this).doModal();
	}
}
