package melvotra.gui;

import javax.swing.JMenu;

/** Menu whose title marks its mnemonic with '&amp;' (e.g. "&amp;File"). */
public class guiMenu extends JMenu {
	private static final long serialVersionUID = 1L;

	public guiMenu(String title) {
		super();
		final int amp = title.indexOf('&');
		if(amp >= 0 && amp + 1 < title.length()) {
			setText(title.substring(0, amp) + title.substring(amp + 1));
			setMnemonic(Character.toUpperCase(title.charAt(amp + 1)));
			setDisplayedMnemonicIndex(amp);
		} else {
			setText(title);
		}
	}
}
