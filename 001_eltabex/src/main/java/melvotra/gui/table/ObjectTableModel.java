/*
 * Swing table model backed by a list of row objects, where each column descriptor supplies the
 * title, class, getter and optional setter. A column is editable only when it has a setter.
 * Writing to a row at or beyond the end first fills the gap with factory-made objects, so a table
 * can append by editing an empty last row. getRows returns a copy, so changing that list does not
 * change the table.
 */
package melvotra.gui.table;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of one object per row, with columns reading and writing the objects. Setting a
 * value past the last row appends new objects from the factory.
 */
public class ObjectTableModel<T> extends AbstractTableModel implements IRowModel {
	private static final long serialVersionUID = 1L;

	private final Supplier<T> d_factory;
	private final List<TableColProp<T>> d_cols;
	private final List<T> d_rows = new ArrayList<>();

	public ObjectTableModel(Supplier<T> factory, List<TableColProp<T>> cols) {
		d_factory = factory;
		d_cols = new ArrayList<>(cols);
	}

	/** The row objects, in table order. */
	public List<T> getRows() {
		return new ArrayList<>(d_rows);
	}

	public void setRows(List<T> rows) {
		d_rows.clear();
		d_rows.addAll(rows);
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return d_rows.size();
	}

	@Override
	public int getColumnCount() {
		return d_cols.size();
	}

	@Override
	public String getColumnName(int col) {
		return d_cols.get(col).name;
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return d_cols.get(col).type;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return d_cols.get(col).setter != null;
	}

	@Override
	public Object getValueAt(int row, int col) {
		return d_cols.get(col).getter.apply(d_rows.get(row));
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		int oldCount = d_rows.size();
		// For example, with 2 rows and a write to row 4, objects are added at indices 2, 3 and 4,
		// and one insert event covers rows 2 to 4.
		while (d_rows.size() <= row)
			d_rows.add(d_factory.get());
		if (d_rows.size() > oldCount)
			fireTableRowsInserted(oldCount, d_rows.size() - 1);
		d_cols.get(col).setter.accept(d_rows.get(row), value);
		fireTableRowsUpdated(row, row);
	}

	@Override
	public boolean canAddRow() {
		return true;
	}

	@Override
	public boolean canEditRows() {
		return true;
	}

	@Override
	public void insertEmptyRow(int row) {
		d_rows.add(row, d_factory.get());
		fireTableRowsInserted(row, row);
	}

	@Override
	public void removeRow(int row) {
		d_rows.remove(row);
		fireTableRowsDeleted(row, row);
	}
}
