package eltabex.gui.auditing;

import javax.swing.table.DefaultTableCellRenderer;

/** Shows a table cell holding a boolean value as true or false. */
class guiBooleanRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void setValue(Object value)
	{
		setText(value == null ? "" : Boolean.toString(Boolean.parseBoolean(value.toString())));
	}
}
