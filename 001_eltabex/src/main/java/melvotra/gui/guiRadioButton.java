/*
 * Radio button whose action listener marks it modified; isModified and setModified read and write
 * its ModifiedState.
 */
package melvotra.gui;

import javax.swing.JRadioButton;

/** Radio button that reports user changes as modifications (see {@link Modifiable}). */
public class guiRadioButton extends JRadioButton implements Modifiable {
	private static final long serialVersionUID = 1L;

	private final ModifiedState d_modified = new ModifiedState();

	public guiRadioButton() {
		this(null, false);
	}

	public guiRadioButton(String text) {
		this(text, false);
	}

	public guiRadioButton(String text, boolean selected) {
		super(text, selected);
		// setSelected fires no action event, so only clicks, not changes made by code, mark the
		// button modified.
		addActionListener(e -> setModified(true));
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
