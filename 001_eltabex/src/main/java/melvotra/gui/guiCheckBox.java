/*
 * Check box that remembers whether the user changed it, kept in a ModifiedState.
 */
package melvotra.gui;

import javax.swing.JCheckBox;

/** Check box that reports user changes as modifications (see {@link Modifiable}). */
public class guiCheckBox extends JCheckBox implements Modifiable {
	private static final long serialVersionUID = 1L;

	private final ModifiedState d_modified = new ModifiedState();

	public guiCheckBox(String text) {
		this(text, false);
	}

	public guiCheckBox(String text, boolean selected) {
		super(text, selected);
		// Action events come from user clicks, not from setSelected, so setting the box in code
		// does not mark it modified.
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
