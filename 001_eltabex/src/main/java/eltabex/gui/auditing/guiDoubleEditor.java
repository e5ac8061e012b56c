package eltabex.gui.auditing;

/** Edits a table cell holding a double value. */
class guiDoubleEditor extends ParsingCellEditor
{
	private static final long serialVersionUID = 1L;

	@Override
	protected Object parse(String text)
	{
		return Double.valueOf(text);
	}
}
