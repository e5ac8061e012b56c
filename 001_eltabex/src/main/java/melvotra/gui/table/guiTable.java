package melvotra.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.gui.Validateable;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

/**
 * Editing table. When its model lets the user add rows, the table shows an empty last row:
 * a value typed there appends a row to the model. It validates its cells (blank cells when
 * nulls are not allowed, the value being edited), copies and pastes cells as tab-separated
 * text (Ctrl+C, Ctrl+V), and marks its enclosing panel modified when the user edits it.
 */
public class guiTable extends leanGuiTable implements Validateable {
	private static final long serialVersionUID = 1L;

	/** Converts a column's values to and from clipboard text. */
	public interface IClipboard {
		String copy(Object value);

		/** The value for the text; throws if the text is not a value of the column. */
		Object paste(String text) throws ParseException;
	}

	/** Reads a value from text, throwing if the text is not a value. */
	@FunctionalInterface
	public interface IParser {
		Object parse(String text) throws ParseException;
	}

	private boolean d_nullsAllowed = true;
	private final Map<Integer, IClipboard> d_clipboards = new HashMap<>();

	/** @param rowHeight row height in pixels; 0 for the look and feel's */
	public guiTable(TableModel model, int rowHeight) {
		super(model, rowHeight);
		setDefaultRenderer(UnitDouble.class, new UnitDoubleRenderer());
		setSurrendersFocusOnKeystroke(true);
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// the look and feel binds the copy and paste keys to these actions
		getActionMap().put("copy", new AbstractAction() {
			private static final long serialVersionUID = 1L;
			@Override public void actionPerformed(ActionEvent e) { copySelection(); }
		});
		getActionMap().put("paste", new AbstractAction() {
			private static final long serialVersionUID = 1L;
			@Override public void actionPerformed(ActionEvent e) { pasteClipboard(); }
		});
	}

	// ---- the empty row for appending

	private int getModelRowCount() {
		return getModel().getRowCount();
	}

	/** Whether the view row is the empty row that appends to the model. */
	boolean isNewRow(int row) {
		return row >= getModelRowCount();
	}

	private boolean showsNewRow() {
		return getModel() instanceof IRowModel m && m.canAddRow();
	}

	@Override
	public int getRowCount() {
		return super.getRowCount() + (showsNewRow() ? 1 : 0);
	}

	@Override
	public Object getValueAt(int row, int col) {
		return isNewRow(row) ? null : super.getValueAt(row, col);
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		if (isNewRow(row) && (value == null || "".equals(value)))
			return;
		super.setValueAt(value, row, col);
	}

	@Override
	String getRowHeaderLabel(int row) {
		return isNewRow(row) ? "*" : super.getRowHeaderLabel(row);
	}

	/** Limits how many rows the user may add rows up to. */
	public void setRowLimit(int maxRows) {
		if (getModel() instanceof guiDefaultTableModel m) {
			m.setMaxRows(maxRows);
			resizeAndRepaint();
			updateRowHeaders();
		}
	}

	@Override
	public void editingStopped(ChangeEvent e) {
		super.editingStopped(e);
		guiPanel.fireModified(this);
	}

	// ---- column set-up

	/** Whether blank cells pass {@link #validateData}. */
	public void setNullValuesAllowed(boolean allowed) {
		d_nullsAllowed = allowed;
	}

	/** Edits the column by choosing one of the options. */
	public void setColumnOptions(int col, Object[] options) {
		getColumnModel().getColumn(col).setCellEditor(new DefaultCellEditor(new JComboBox<>(options)));
	}

	public void setColumnOptions(int col, Collection<?> options) {
		setColumnOptions(col, options.toArray());
	}

	/** Shows the column's values as the formatter writes them and edits them as text read by the parser. */
	public void setColumnToFormattedNumber(int col, Function<Object, String> formatter, IParser parser) {
		TableColumn column = getColumnModel().getColumn(col);
		column.setCellEditor(new TextEditor(v -> v == null ? "" : formatter.apply(v), text -> text.isBlank() ? null : parser.parse(text.trim())));
		column.setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override protected void setValue(Object value) { setText(value == null ? "" : formatter.apply(value)); }
		});
	}

	/** Copies and pastes the column's values through the clipboard converter. */
	public void setClipboard(int col, IClipboard clipboard) {
		d_clipboards.put(col, clipboard);
	}

	/** Sizes each column to its header and cells. */
	public void autoSizeColumns() {
		autoSizeColumns(Integer.MAX_VALUE);
	}

	/** Sizes each column to its header and cells, at most maxWidth pixels. */
	public void autoSizeColumns(int maxWidth) {
		for (int c = 0; c < getColumnCount(); c++) {
			TableColumn column = getColumnModel().getColumn(c);
			int width = 0;
			if (getTableHeader() != null) {
				var hr = column.getHeaderRenderer() != null ? column.getHeaderRenderer() : getTableHeader().getDefaultRenderer();
				width = hr.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, c).getPreferredSize().width;
			}
			for (int r = 0; r < getRowCount(); r++)
				width = Math.max(width, prepareRenderer(getCellRenderer(r, c), r, c).getPreferredSize().width);
			column.setPreferredWidth(Math.min(maxWidth, width + getIntercellSpacing().width + 4));
		}
	}

	// ---- validation

	/** Names a cell for messages. */
	public String formatCellName(int row, int col) {
		return String.format(Intl.intl("row %d, %s"), row + 1, getColumnName(col));
	}

	/**
	 * Reports an invalid cell.
	 * @param showWarn show the message
	 * @param allowModify select the cell
	 */
	public void flagInvalidCell(int row, int col, boolean showWarn, boolean allowModify, String msg) {
		if (allowModify)
			selectCell(row, col);
		if (showWarn)
			guiDialog.showInvalidEntryMessage(this, msg);
	}

	/**
	 * Commits the value being edited (when modifying is allowed), then checks for blank
	 * cells unless nulls are allowed.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (isEditing() && allowModify) {
			int row = getEditingRow(), col = getEditingColumn();
			if (!getCellEditor().stopCellEditing()) {
				if (showWarn)
					guiDialog.showInvalidEntryMessage(this, String.format(Intl.intl("Error: Invalid value in cell, [%s]."), formatCellName(row, col)));
				return false;
			}
		}
		if (!d_nullsAllowed) {
			for (int row = 0; row < getModelRowCount(); row++) {
				for (int col = 0; col < getColumnCount(); col++) {
					if (getValueAt(row, col) == null) {
						flagInvalidCell(row, col, showWarn, allowModify,
								String.format(Intl.intl("Error: Blank value in cell, [%s]."), formatCellName(row, col)));
						return false;
					}
				}
			}
		}
		return true;
	}

	// ---- clipboard

	private void copySelection() {
		int[] rows = getSelectedRows(), cols = getSelectedColumns();
		if (rows.length == 0 || cols.length == 0)
			return;
		StringBuilder text = new StringBuilder();
		for (int row : rows) {
			for (int i = 0; i < cols.length; i++) {
				if (i > 0)
					text.append('\t');
				text.append(cellText(row, cols[i]));
			}
			text.append('\n');
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text.toString()), null);
	}

	/** The cell as text: through the column's clipboard converter, else as drawn. */
	private String cellText(int row, int col) {
		Object value = getValueAt(row, col);
		IClipboard clip = d_clipboards.get(convertColumnIndexToModel(col));
		if (clip != null)
			return value == null ? "" : clip.copy(value);
		Component c = prepareRenderer(getCellRenderer(row, col), row, col);
		return c instanceof JLabel l ? l.getText() : value == null ? "" : value.toString();
	}

	private void pasteClipboard() {
		String text;
		try {
			text = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return;
		}
		int row0 = Math.max(0, getSelectionModel().getMinSelectionIndex());
		int col0 = Math.max(0, getColumnModel().getSelectionModel().getMinSelectionIndex());
		if (isEditing())
			getCellEditor().cancelCellEditing();
		paste(text, row0, col0);
	}

	/**
	 * Pastes tab-separated lines from the cell on: each text is read by the column's clipboard
	 * converter, else by its cell editor's parser or as a value of the column's class. Cells
	 * that cannot be edited or read are skipped.
	 */
	void paste(String text, int row0, int col0) {
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String[] cells = lines[i].split("\t", -1);
			int row = row0 + i;
			for (int j = 0; j < cells.length && col0 + j < getColumnCount(); j++) {
				int col = col0 + j;
				if (row >= getRowCount() || !isCellEditable(row, col))
					continue;
				try {
					setValueAt(parseCell(cells[j].trim(), row, col), row, col);
				} catch (ParseException | RuntimeException e) {
					// not a value of this column: skip the cell
				}
			}
		}
		guiPanel.fireModified(this);
	}

	private Object parseCell(String text, int row, int col) throws ParseException {
		IClipboard clip = d_clipboards.get(convertColumnIndexToModel(col));
		if (clip != null)
			return clip.paste(text);
		TableCellEditor editor = getCellEditor(row, col);
		if (editor instanceof TextEditor t)
			return t.d_parser.parse(text);
		if (editor instanceof DefaultCellEditor d && d.getComponent() instanceof JComboBox<?> combo) {
			for (int i = 0; i < combo.getItemCount(); i++)
				if (String.valueOf(combo.getItemAt(i)).equals(text))
					return combo.getItemAt(i);
			throw new ParseException(text, 0);
		}
		if (text.isEmpty())
			return null;
		Class<?> type = getColumnClass(col);
		if (type == Double.class || type == Float.class)
			return guiTableUtil.parseNumber(text).doubleValue();
		if (type == Integer.class)
			return Integer.valueOf(text);
		if (type == Boolean.class)
			return Boolean.valueOf(text);
		if (type == String.class || type == Object.class)
			return text;
		throw new ParseException(text, 0);
	}

	// ---- cell editors and renderers

	/** Text field cell editor that formats and parses the value; an unreadable entry keeps the editor open with a red border. */
	static class TextEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;
		private final Function<Object, String> d_formatter;
		final IParser d_parser;
		private final Border d_border;
		private Object d_value;

		TextEditor(Function<Object, String> formatter, IParser parser) {
			super(new JTextField());
			d_formatter = formatter;
			d_parser = parser;
			d_border = ((JComponent)getComponent()).getBorder();
			setClickCountToStart(1);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			JTextField field = (JTextField)getComponent();
			field.setBorder(d_border);
			field.setHorizontalAlignment(SwingConstants.RIGHT);
			field.setText(d_formatter.apply(value));
			return field;
		}

		@Override
		public Object getCellEditorValue() {
			return d_value;
		}

		@Override
		public boolean stopCellEditing() {
			JTextField field = (JTextField)getComponent();
			try {
				d_value = d_parser.parse(field.getText());
			} catch (ParseException | RuntimeException e) {
				field.setBorder(BorderFactory.createLineBorder(Color.RED));
				return false;
			}
			return super.stopCellEditing();
		}
	}

	/** Edits a UnitDouble as a number in a unit. */
	public static class UnitDoubleEditor extends TextEditor {
		private static final long serialVersionUID = 1L;

		public UnitDoubleEditor(Unit unit) {
			this(unit, v -> true, true);
		}

		/**
		 * @param filter values accepted
		 * @param nullAllowed whether an empty entry (a blank cell) is accepted
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public UnitDoubleEditor(Unit unit, Predicate<UnitDouble> filter, boolean nullAllowed) {
			super(v -> v instanceof UnitDouble ud ? guiTableUtil.formatNumber(ud.getValue(unit)) : "", text -> {
				if (text.isBlank()) {
					if (nullAllowed)
						return null;
					throw new ParseException(text, 0);
				}
				UnitDouble value = new UnitDouble(guiTableUtil.parseNumber(text.trim()).doubleValue(), unit);
				if (!filter.test(value))
					throw new ParseException(text, 0);
				return value;
			});
		}
	}

	/** Draws a UnitDouble as a number in a unit, or with its own unit when none is given. */
	public static class UnitDoubleRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		private final Unit d_unit;

		public UnitDoubleRenderer() {
			this(null);
		}

		public UnitDoubleRenderer(Unit unit) {
			d_unit = unit;
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void setValue(Object value) {
			if (value instanceof UnitDouble ud) {
				Unit unit = d_unit != null ? d_unit : ud.getUnit();
				String text = guiTableUtil.formatNumber(ud.getValue(unit));
				setText(d_unit != null || unit.toString().isEmpty() ? text : text + " " + unit);
			} else
				super.setValue(value);
		}
	}
}
