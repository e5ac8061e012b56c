package eltabex.gui.auditing;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

/** Edits a table cell holding a boolean value, chosen as true or false. */
class guiBooleanEditor extends DefaultCellEditor
{
	private static final long serialVersionUID = 1L;

	guiBooleanEditor()
	{
		super(new JComboBox<>(new Boolean[] { Boolean.TRUE, Boolean.FALSE }));
	}
}
