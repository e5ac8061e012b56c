/*
 * Integer field read and shown through ValueFields.IntFormat; an IntVR range goes to setFilter,
 * and the range constructor starts at 0.
 */
package melvotra.gui;

import melvotra.util.IntVR;

/** Field of a whole number. */
public class guiIntField extends guiValueField<Integer> {
	private static final long serialVersionUID = 1L;

	public guiIntField() {
		this(0);
	}

	public guiIntField(int value) {
		super(new ValueFields.IntFormat(), value);
	}

	public guiIntField(IntVR range) {
		this(0);
		setValueRange(range);
	}

	public void setValueRange(IntVR range) {
		setFilter(range);
	}
}
