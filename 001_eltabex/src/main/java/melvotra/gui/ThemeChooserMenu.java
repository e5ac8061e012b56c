package melvotra.gui;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

/**
 * Menu of the FlatLaf look-and-feel themes. Choosing one switches every
 * window to it and stores it in the application preference
 * {@link Application#PREF_THEME}.
 */
public class ThemeChooserMenu extends JMenu {
	private static final long serialVersionUID = 1L;

	private static final String[][] THEMES = {
		{"Light", FlatLightLaf.class.getName()},
		{"Dark", FlatDarkLaf.class.getName()},
		{"IntelliJ", FlatIntelliJLaf.class.getName()},
		{"Darcula", FlatDarculaLaf.class.getName()},
	};

	public ThemeChooserMenu(String title) {
		super(title);
		final ButtonGroup group = new ButtonGroup();
		final String current = UIManager.getLookAndFeel().getClass().getName();
		for(String[] theme: THEMES) {
			final JRadioButtonMenuItem item = new JRadioButtonMenuItem(melvotra.Intl.intl(theme[0]));
			item.setSelected(theme[1].equals(current));
			item.addActionListener(e -> choose(theme[1]));
			group.add(item);
			add(item);
		}
	}

	private static void choose(String className) {
		try {
			UIManager.setLookAndFeel(className);
		} catch(Exception e) {
			guiUtil.showError(guiUtil.getActiveWindow(), melvotra.Intl.intl("Theme"),
				melvotra.Intl.intl("The theme could not be loaded."), e);
			return;
		}
		updateUIKeys(className);
		FlatLaf.updateUI();
		final Application app = Application.getApp();
		if(app != null)
			app.setPreference(Application.PREF_THEME, className);
	}

	/**
	 * Set the user interface defaults the application adds to the theme
	 * <tt>className</tt>: alternate table rows shade slightly against the
	 * table background of the theme.
	 */
	public static void updateUIKeys(String className) {
		final Color bg = UIManager.getColor("Table.background");
		if(bg == null)
			return;
		final boolean dark = FlatLaf.isLafDark() || className.contains("Dark") || className.contains("Darcula");
		UIManager.put("Table.alternateRowColor", dark ? bg.brighter() : new Color(
			Math.max(0, bg.getRed() - 12), Math.max(0, bg.getGreen() - 12), Math.max(0, bg.getBlue() - 6)));
	}
}
