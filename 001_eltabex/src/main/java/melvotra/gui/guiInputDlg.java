package melvotra.gui;

import java.awt.Window;

/** Dialog asking for one value in a {@link ValueField}. */
public class guiInputDlg<T> extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final ValueField<T> d_field;
	private final Class<T> d_type;

	public guiInputDlg(Window owner, String title, String label, ValueField<T> field, T value, Class<T> type) {
		super(owner, title, OK | CANCEL);
		d_field = field;
		d_type = type;
		field.setValue(value);
		final GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(label, field, 1.0);
		gb.finalizeRows();
	}

	/** The value entered (valid once the dialog was closed with OK). */
	public T getValue() {
		return d_type.cast(d_field.getValue());
	}
}
