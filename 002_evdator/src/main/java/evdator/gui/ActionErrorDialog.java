/*
 * Resizable error dialog with an OK button that shows a multi-line message in a label above a
 * separator; the label holds a generic internal-error text until setMsg replaces it.
 */
package evdator.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;

import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiSeparator;

import evdator.Intl;

public class ActionErrorDialog extends guiDialog {

	private static final long serialVersionUID = -1489445489244943140L;

	private final MultiLineLabel d_labMsg;

	public ActionErrorDialog(JFrame owner) {
		super(owner, Intl.intl("Evdator Error"), guiDialog.OK);
		setResizable(true);

		Container content = getDialogPane();
		content.setLayout(new GridBagLayout());

		String defaultMsg = Intl.intl("Evdator has encountered an internal error.");

		d_labMsg = new MultiLineLabel(defaultMsg);
		// The fixed 480 by 180 preferred size keeps the message area the same for short and long
		// messages.
		d_labMsg.setPreferredSize(new Dimension(480, 180));
		GridBagUtil.add(content, d_labMsg, 0, 0, 1, 1, 0, 0, 12, 0, GridBagConstraints.VERTICAL, 0, 1.0);

		guiSeparator sep = new guiSeparator();
		GridBagUtil.add(content, sep, 0, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
	}

	/**
	 * Replaces the whole message; call before showing the dialog for the text to appear on first
	 * display.
	 */
	public void setMsg(String msg) {
		d_labMsg.setText(msg);
	}
}
