package melvotra.gui;

import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Objects;
import java.util.Optional;

import melvotra.gui.format.AFormat;
import melvotra.gui.format.IValueFormat;

/**
 * Field of a typed value (see {@link ValueFields} for the usual ones). When
 * the user commits an entry that changes the value (Enter, leaving the
 * field), the field is modified and fires the property {@link #VAL_COMMIT}.
 */
public class ValueField<T> extends guiFormattedFld<T> {
	private static final long serialVersionUID = 1L;

	/** Property fired when the user commits a new value. */
	public static final String VAL_COMMIT = "ValueField.VAL_COMMIT";

	public ValueField(AbstractFormatterFactory factory, T value) {
		super(factory, value);
	}

	public ValueField(AFormat<T> format, T value) {
		super(format, value);
	}

	@Override
	public void commitEdit() throws ParseException {
		final Object old = getValue();
		final AbstractFormatter f = getFormatter();
		if(f != null && getText().equals(f.valueToString(old)))
			return; // the text shows the value: nothing entered, keep the value exact
		super.commitEdit();
		final Object val = getValue();
		if(!Objects.equals(old, val)) {
			setModified(true);
			firePropertyChange(VAL_COMMIT, old, val);
		}
	}

	public void addValueListener(String property, PropertyChangeListener l) {
		addPropertyChangeListener(property, l);
	}

	/** Listen to every change of the value (also those not made by the user). */
	public void addValueChangeListener(PropertyChangeListener l) {
		addPropertyChangeListener("value", l);
	}

	/** Listen to committed values ({@link #VAL_COMMIT}). */
	public void addValueCommitListener(PropertyChangeListener l) {
		addValueListener(VAL_COMMIT, l);
	}

	public void setTypedValue(T value) {
		setValue(value);
	}

	public Optional<IValueFormat<T>> getValueFormat() {
		return Optional.ofNullable(getFormat());
	}
}
