package melvotra.gui;

import melvotra.gui.format.AFormat;

/** Base of the fields of numbers ({@link guiDoubleField}, {@link guiIntField}, {@link guiUnitDoubleField}). */
public class guiValueField<NT> extends ValueField<NT> {
	private static final long serialVersionUID = 1L;

	protected guiValueField(AFormat<NT> format, NT value) {
		super(format, value);
	}

	/** Whether an empty entry (no value) is accepted. */
	public void setEmptyAllowed(boolean allowed) {
		setNullAllowed(allowed);
	}
}
