package melvotra.gui.value;

import javax.swing.JComponent;
import javax.swing.JTable;

import melvotra.gui.ValueField;
import melvotra.gui.guiPanel;

/**
 * Panel editing a value: {@link #setValue} loads the value into the panel's fields, and a
 * change the user makes in a registered field saves the fields into a new value
 * ({@link #updateValue}), marks the panel modified and announces the value.
 */
public abstract class AValEditor<T> extends guiPanel implements IValEditor<T> {
	private static final long serialVersionUID = 1L;

	private final Class<T> d_type;
	private T d_value;
	/** True while a value is being loaded: field changes then are not the user's. */
	private boolean d_loading;

	/** @param type the class of the values (the raw class of a generic value type) */
	@SuppressWarnings("unchecked")
	protected AValEditor(Class<? super T> type) {
		d_type = (Class<T>)type;
	}

	/** Shows the value in the fields. */
	protected abstract void loadValue(T value);

	/** The value the fields hold. */
	protected abstract T saveValue();

	@Override
	public Class<T> getType() {
		return d_type;
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public T getValue() {
		return d_value;
	}

	@Override
	public void setValue(T value) {
		T old = d_value;
		d_value = value;
		d_loading = true;
		try {
			loadValue(value);
		} finally {
			d_loading = false;
		}
		firePropertyChange(VALUE, old, value);
	}

	/** Saves the fields into the value, marks the editor modified and announces the value. */
	protected void updateValue() {
		if (d_loading)
			return;
		T old = d_value;
		d_value = saveValue();
		setModified(true);
		firePropertyChange(VALUE, old, d_value);
	}

	/** Registers a field whose changes update the value: a ValueField on commit, a table on any change. */
	protected <C extends JComponent> C registerEd(C comp) {
		if (comp instanceof ValueField<?> fld)
			fld.addValueListener(ValueField.VAL_COMMIT, e -> updateValue());
		else if (comp instanceof JTable table)
			table.getModel().addTableModelListener(e -> updateValue());
		return comp;
	}
}
