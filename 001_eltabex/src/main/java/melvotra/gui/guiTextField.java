/*
 * Single-line text field with a modified flag held in a ModifiedState and an optional check that
 * an entry is given. Validation fails only when that check is on and the text is blank; with
 * showWarn it also shows a message and moves focus back to the field.
 */
package melvotra.gui;

import javax.swing.JTextField;

import melvotra.Intl;

/** Text field that tracks user modifications and can require an entry. */
public class guiTextField extends JTextField implements Modifiable, Validateable {
	private static final long serialVersionUID = 1L;

	private final ModifiedState d_modified = new ModifiedState();
	private boolean d_rangeCheck;

	public guiTextField() {
		this("");
	}

	public guiTextField(String text) {
		super(text);
		TextEdits.track(this);
	}

	public String getValue() {
		return getText();
	}

	public void setValue(String value) {
		setText(value);
	}

	/** Whether {@link #validateData(boolean, boolean)} requires a non-blank entry. */
	public void setRangeCheck(boolean check) {
		d_rangeCheck = check;
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// isBlank also treats text of only whitespace, such as two spaces, as no entry.
		if(d_rangeCheck && getText().isBlank()) {
			if(showWarn) {
				guiDialog.showInvalidEntryMessage(this, Intl.intl("Please enter a value."));
				requestFocusInWindow();
			}
			return false;
		}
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
