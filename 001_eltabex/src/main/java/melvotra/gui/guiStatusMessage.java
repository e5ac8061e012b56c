package melvotra.gui;

/** The message part of a {@link guiStatusBar}. */
public class guiStatusMessage extends guiLabel {
	private static final long serialVersionUID = 1L;

	public guiStatusMessage() {
		super(" ");
	}

	/** Show <tt>msg</tt> (null or empty clears the message). */
	public void setMessage(String msg) {
		setText(msg == null || msg.isEmpty() ? " " : msg);
	}
}
