package melvotra.gui.table;

/** A table model whose rows the user may add and remove. */
interface IRowModel {
	/** Whether a row may be appended (a {@link guiTable} then shows an empty last row to type into). */
	boolean canAddRow();

	/** Whether rows may be inserted and removed. */
	boolean canEditRows();

	/** Inserts an empty row before the given one. */
	void insertEmptyRow(int row);

	void removeRow(int row);
}
