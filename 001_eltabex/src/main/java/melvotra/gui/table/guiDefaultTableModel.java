package melvotra.gui.table;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

/**
 * Table model with a class per column that grows as values are set past its end: setting a
 * value in a row (column) beyond the last adds rows (columns) when growing is enabled. The
 * user may add rows up to the row limit.
 */
public class guiDefaultTableModel extends DefaultTableModel implements IRowModel {
	private static final long serialVersionUID = 1L;

	private final boolean d_growRows, d_growCols;
	private int d_maxRows;
	private final int d_maxCols;
	private Class<?> d_defaultClass = Object.class;
	private final Map<Integer, Class<?>> d_colClasses = new HashMap<>();

	/**
	 * @param growRows whether rows may be added (by setting values past the end, or by the user)
	 * @param maxRows how many rows the user may add rows up to
	 * @param growCols whether setting values past the last column adds columns
	 * @param maxCols how many columns may be reached so
	 */
	public guiDefaultTableModel(int rows, int cols, boolean growRows, int maxRows, boolean growCols, int maxCols) {
		super(rows, cols);
		d_growRows = growRows;
		d_maxRows = maxRows;
		d_growCols = growCols;
		d_maxCols = maxCols;
	}

	/** Sets the class of every column. */
	public void setColumnClass(Class<?> clazz) {
		d_defaultClass = clazz;
		d_colClasses.clear();
	}

	public void setColumnClass(int col, Class<?> clazz) {
		d_colClasses.put(col, clazz);
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return d_colClasses.getOrDefault(col, d_defaultClass);
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		if (d_growCols && col >= getColumnCount() && col < d_maxCols)
			setColumnCount(col + 1);
		if (d_growRows && row >= getRowCount())
			setRowCount(row + 1);
		super.setValueAt(value, row, col);
	}

	/** How many rows the user may add rows up to. */
	void setMaxRows(int maxRows) {
		d_maxRows = maxRows;
	}

	@Override
	public boolean canAddRow() {
		return d_growRows && getRowCount() < d_maxRows;
	}

	@Override
	public boolean canEditRows() {
		return d_growRows;
	}

	@Override
	public void insertEmptyRow(int row) {
		insertRow(row, new Object[getColumnCount()]);
	}
}
