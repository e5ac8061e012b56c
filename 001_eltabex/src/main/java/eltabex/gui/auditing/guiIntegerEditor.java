package eltabex.gui.auditing;

/** Edits a table cell holding a integer value. */
class guiIntegerEditor extends ParsingCellEditor
{
	private static final long serialVersionUID = 1L;

	@Override
	protected Object parse(String text)
	{
		return Integer.valueOf(text);
	}
}
