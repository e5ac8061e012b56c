package melvotra.gui;

import javax.swing.JFrame;

/** Application frame with a wait cursor manager. */
public class guiFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	private final WaitCursorMgr d_waitMgr = new WaitCursorMgr(this);

	public guiFrame(String title) {
		super(title);
	}

	public WaitCursorMgr getWaitCursorMgr() {
		return d_waitMgr;
	}
}
