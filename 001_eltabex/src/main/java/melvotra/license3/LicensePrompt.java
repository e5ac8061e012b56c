package melvotra.license3;

import static melvotra.Intl.intl;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/** Reminds the user to renew a licence that expires soon. */
public class LicensePrompt
{
	/**
	 * If the product is licensed and the licence expires within <code>warnDays</code> days, tells the user so
	 * and offers the licence settings.
	 * @param parent the parent of the prompt
	 * @param lm the product's licence manager
	 * @param product the product name
	 * @param renewAddress where the licence is renewed
	 * @param icon the prompt's icon, or null for the default
	 * @param licenseAction opens the licence settings when the user asks for them
	 * @param warnDays how many days before expiry the prompt starts
	 * @param message the prompt's text, or null for the default; a format with the days remaining
	 */
	public static void checkRenewPrompt(Component parent, LicenseManager lm, String product, String renewAddress,
			Icon icon, Action licenseAction, int warnDays, String message)
	{
		if (!lm.isAuthorized())
			return;
		int days = lm.getDaysRemaining();
		if (days == 0 || days > warnDays)
			return;
		String text = message != null ? String.format(message, days)
				: String.format(intl("Your %s license expires in %d days.\nTo renew it, visit %s."), product, days,
						renewAddress);
		String settings = intl("License Settings...");
		Object[] options = { settings, intl("OK") };
		int choice = JOptionPane.showOptionDialog(parent, text, String.format(intl("%s License"), product),
				JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, icon, options, options[1]);
		if (choice == 0)
			licenseAction.actionPerformed(new ActionEvent(parent, ActionEvent.ACTION_PERFORMED, settings));
	}
}
