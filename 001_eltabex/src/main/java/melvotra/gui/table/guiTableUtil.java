package melvotra.gui.table;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import melvotra.units.UnitDouble;
import melvotra.util.Pair;

/** Builds tables and reads their cells. */
public class guiTableUtil {
	private guiTableUtil() {}

	/** A table with the given columns whose rows the user may add without limit. */
	public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes) {
		return fixedColumnTable(headers, classes, Integer.MAX_VALUE);
	}

	/** A table with the given columns whose rows the user may add up to maxRows. */
	public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes, int maxRows) {
		return fixedColumnTable(headers, classes, 0, maxRows, 0);
	}

	/**
	 * A table with the given columns and rows, whose rows the user may add up to maxRows.
	 * @param rowHeight row height in pixels; 0 for the look and feel's
	 */
	public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes, int rows, int maxRows, int rowHeight) {
		guiDefaultTableModel model = new guiDefaultTableModel(rows, headers.length, true, maxRows, false, headers.length);
		model.setColumnIdentifiers(headers);
		for (int i = 0; i < classes.length; i++)
			model.setColumnClass(i, classes[i]);
		return new guiTable(model, rowHeight);
	}

	/**
	 * A table of one object per row, with the columns given; typing into the empty last row
	 * appends an object from the factory.
	 */
	public static <T> Pair<guiTable, ObjectTableModel<T>> objectTable(Supplier<T> factory, List<TableColProp<T>> cols, int rowHeight) {
		ObjectTableModel<T> model = new ObjectTableModel<>(factory, cols);
		guiTable table = new guiTable(model, rowHeight);
		String[] tooltips = new String[cols.size()];
		for (int i = 0; i < cols.size(); i++) {
			TableColProp<T> prop = cols.get(i);
			TableColumn column = table.getColumnModel().getColumn(i);
			if (prop.editor != null)
				column.setCellEditor(prop.editor);
			if (prop.renderer != null)
				column.setCellRenderer(prop.renderer);
			tooltips[i] = prop.tooltip;
		}
		table.setTableHeader(new ToolTipTableHeader(table.getColumnModel(), tooltips));
		return new Pair<>(table, model);
	}

	/** The cell as a number: a UnitDouble in its own unit; NaN if blank or not a number. */
	public static double getDouble(TableModel model, int row, int col) {
		Object value = model.getValueAt(row, col);
		if (value instanceof Number n)
			return n.doubleValue();
		if (value instanceof UnitDouble<?> ud)
			return ud.getValue(ud.getUnit());
		return Double.NaN;
	}

	/**
	 * Formats a cell number in the default locale: up to 10 decimals, no grouping; in
	 * scientific notation when very small or large.
	 */
	static String formatNumber(double value) {
		double abs = Math.abs(value);
		if (abs != 0 && (abs < 1e-4 || abs >= 1e9) && Double.isFinite(value))
			return new DecimalFormat("0.#########E0").format(value);
		return numberFormat().format(value);
	}

	/** Reads a number in the default locale; the whole text must be the number. */
	static Number parseNumber(String text) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		Number n = numberFormat().parse(text, pos);
		if (n == null || pos.getIndex() != text.length())
			throw new ParseException(text, pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex());
		return n;
	}

	private static NumberFormat numberFormat() {
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(10);
		return nf;
	}
}
