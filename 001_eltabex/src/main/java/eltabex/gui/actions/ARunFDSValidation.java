package eltabex.gui.actions;

import java.awt.Window;
import java.util.Collection;

import javax.swing.JButton;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import melvotra.gui.GridBagHelper;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;

/**
 * A check of the model made before FDS is run: it finds the objects with a problem, and if there are any the
 * user is told and chooses to abort the run (OK) or to run anyway (the Cancel button, relabelled).
 */
public abstract class ARunFDSValidation
{
	protected final EltaBex d_app;
	protected final PyroMod d_pyroMod;

	/** The dialog telling the user of the problem. */
	public static class Prompt extends guiDialog
	{
		private static final long serialVersionUID = 1L;

		public Prompt(Window owner, String instructions)
		{
			super(owner, Intl.intl("FDS Run Check"), OK | CANCEL);
			GridBagHelper gb = new GridBagHelper(getDialogPane());
			gb.addFilledRow(new MultiLineLabel(instructions));
			gb.finalizeRows();
		}

		/** Gives the standard button with the bit another text. */
		public void overrideButtonDesc(int buttonId, String text)
		{
			JButton button = getButton(buttonId);
			if (button != null)
			{
				button.setText(text);
			}
		}
	}

	public ARunFDSValidation(EltaBex app, PyroMod mod)
	{
		d_app = app;
		d_pyroMod = mod;
	}

	/** The objects of the model with the problem (empty if none). */
	public abstract Collection<IPyroObject> validateModel();

	/** The dialog telling the user of the problem found in the given number of objects. */
	public abstract Prompt getPrompt(Window owner, int issueSize);

	/** What the check is about. */
	public abstract String getValidationDescription();

	/**
	 * Checks the model and, if objects have the problem, asks the user.
	 *
	 * @return true if FDS may run: no problem, or the user chose to run anyway.
	 */
	public boolean run(Window owner)
	{
		Collection<IPyroObject> issues = validateModel();
		if (issues.isEmpty())
		{
			return true;
		}
		return getPrompt(owner, issues.size()).doModal() == guiDialog.CANCEL;
	}
}
