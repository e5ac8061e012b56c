package eltabex.gui.auditing;

import javax.swing.table.DefaultTableCellRenderer;

/** Shows a table cell holding an integer value (or its text). */
class guiIntegerRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void setValue(Object value)
	{
		setText(value instanceof Number n ? Long.toString(n.longValue()) : value == null ? "" : value.toString());
	}
}
