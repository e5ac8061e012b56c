package melvotra.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Counts nested begin/end requests for a wait cursor on a window and shows the
 * wait cursor (over a glass pane that takes the mouse) while at least one is open.
 */
public class WaitCursorMgr {
	private static final MouseListener BLOCKER = new MouseAdapter() {};

	private final RootPaneContainer d_window;
	private int d_count;

	public WaitCursorMgr(RootPaneContainer window) {
		d_window = window;
	}

	public synchronized void beginWaitCursor() {
		if(d_count++ == 0)
			setWait(true);
	}

	public synchronized void endWaitCursor() {
		if(d_count == 0)
			return;
		if(--d_count == 0)
			setWait(false);
	}

	public synchronized boolean isWaiting() {
		return d_count > 0;
	}

	private void setWait(boolean wait) {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> setWait(isWaiting()));
			return;
		}
		final Component glass = d_window.getGlassPane();
		glass.setCursor(wait ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
		// a glass pane with a mouse listener takes the mouse: it shows its cursor and blocks clicks
		glass.removeMouseListener(BLOCKER);
		if(wait)
			glass.addMouseListener(BLOCKER);
		glass.setVisible(wait);
	}
}
