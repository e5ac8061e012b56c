package evdator.gui;

import java.awt.Color;

import javax.swing.JFrame;

import melvotra.license3.TopBanner;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.EvdatorLM;

/**
 * Dialog for licensing and activation of Evdator.
 */
public class ActivationDlg extends melvotra.license3.ActivationDlg {

	private static final long serialVersionUID = 128935243219437023L;

	/**
	 * Create an instance.
	 *
	 * @param owner
	 *            the parent frame.
	 * @param lm
	 *            the license manager we are working with.
	 */
	public ActivationDlg(JFrame owner, EvdatorLM lm) {
		// Passes product name, dialog title, banner text, a light purple banner colour and icon,
		// the app preferences, and the preference keys for the license directory and license
		// server.
		super(owner, lm, Intl.intl("Licensing and Activation"), //
				"Evdator", //
				"Evdator 2024.1.0702", //
				new TopBanner("Evdator 2024.1.0702", "", //
						new Color(0.7f, 0.4f, 1.0f), //
						guiUtil.loadMerlinIcon("evdator_40x40.png")), //
				EvdatorApp.getApp().getPrefs(), //
				MerlinPrefs.KEY_LICENSEDIR_PROP, //
				MerlinPrefs.KEY_LICENSEDSERVER_PROP);
	}
}
