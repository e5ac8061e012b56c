/*
 * Wraps a Swing text area so it takes part in the Modifiable and Validateable protocols: its
 * modified flag is held in a ModifiedState, and validation accepts any text, even an empty one.
 */
package melvotra.gui;

import javax.swing.JTextArea;

/** Text area that tracks user modifications. Any text is a valid entry. */
public class guiTextArea extends JTextArea implements Modifiable, Validateable {
	private static final long serialVersionUID = 1L;

	private final ModifiedState d_modified = new ModifiedState();

	public guiTextArea() {
		super();
		TextEdits.track(this);
	}

	public String getValue() {
		return getText();
	}

	public void setValue(String value) {
		setText(value);
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		return true;
	}

	@Override
	public boolean isModified() {
		return d_modified.get();
	}

	@Override
	public void setModified(boolean modified) {
		d_modified.set(this, modified);
	}
}
