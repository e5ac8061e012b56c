/*
 * Double field read and shown through ValueFields.DoubleFormat; a DoubleVR range is handed to
 * setFilter after the initial value is set.
 */
package melvotra.gui;

import melvotra.util.DoubleVR;

/** Field of a number. */
public class guiDoubleField extends guiValueField<Double> {
	private static final long serialVersionUID = 1L;

	public guiDoubleField() {
		this(0.0);
	}

	public guiDoubleField(double value) {
		super(new ValueFields.DoubleFormat(), value);
	}

	public guiDoubleField(double value, DoubleVR range) {
		this(value);
		setValueRange(range);
	}

	public void setValueRange(DoubleVR range) {
		setFilter(range);
	}
}
