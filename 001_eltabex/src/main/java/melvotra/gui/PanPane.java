package melvotra.gui;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/** Scroll pane that can be scrolled fully to one side. */
public class PanPane extends JScrollPane {
	private static final long serialVersionUID = 1L;

	public enum ScrollDir { LEFT, RIGHT, UP, DOWN }

	public PanPane() {
		super();
	}

	/** Scroll to the edge of the view in the given direction. */
	public void scroll(ScrollDir dir) {
		final JScrollBar bar = (dir == ScrollDir.LEFT || dir == ScrollDir.RIGHT
			? getHorizontalScrollBar() : getVerticalScrollBar());
		bar.setValue(dir == ScrollDir.LEFT || dir == ScrollDir.UP ? bar.getMinimum() : bar.getMaximum());
	}
}
