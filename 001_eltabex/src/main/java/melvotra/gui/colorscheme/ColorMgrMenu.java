/*
 * Lists the manager's color schemes as radio items, the current one checked, and makes a clicked
 * item's scheme current.
 */
package melvotra.gui.colorscheme;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/** Menu choosing the current scheme of a {@link ColorMgr}. */
public class ColorMgrMenu extends JMenu {
	private static final long serialVersionUID = 1L;

	private final ColorMgr d_mgr;

	public ColorMgrMenu(String title, ColorMgr mgr) {
		super(title);
		d_mgr = mgr;
		addMenuListener(new MenuListener() {
			// Rebuilt each time the menu opens, so it shows the schemes and the current scheme as
			// they are at that moment.
			@Override public void menuSelected(MenuEvent e) { rebuild(); }
			@Override public void menuDeselected(MenuEvent e) {}
			@Override public void menuCanceled(MenuEvent e) {}
		});
		rebuild();
	}

	/** One item per scheme, the current one checked. */
	private void rebuild() {
		removeAll();
		// A fresh group for each rebuild keeps at most one item checked.
		ButtonGroup group = new ButtonGroup();
		for (ColorScheme scheme : d_mgr.getSchemes()) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(scheme.getName(), scheme == d_mgr.getCurrentColorScheme());
			item.addActionListener(e -> d_mgr.setCurrentColorScheme(scheme));
			group.add(item);
			add(item);
		}
	}
}
