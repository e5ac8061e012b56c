package melvotra.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

/** Small user interface helpers. */
public class Utils {
	private Utils() {
	}

	/** Keep the buttons of a tool bar from taking the keyboard focus. */
	public static void noToolBarFocus(JToolBar toolbar) {
		noFocus(toolbar);
	}

	private static void noFocus(Container c) {
		for(Component child: c.getComponents()) {
			if(child instanceof AbstractButton)
				child.setFocusable(false);
			else if(child instanceof Container)
				noFocus((Container)child);
		}
	}
}
