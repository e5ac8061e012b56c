package melvotra.gui;

import javax.swing.JToolBar;

/** Horizontal tool bar whose buttons highlight when the mouse is over them. */
public class guiToolBar extends JToolBar {
	private static final long serialVersionUID = 1L;

	public guiToolBar() {
		super(HORIZONTAL);
		setRollover(true);
	}
}
