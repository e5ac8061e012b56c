/*
 * One object serves as both editor and renderer for a table column, built around a single combo
 * box. Editing selects the cell's value in the combo box and hands the box to the table, and
 * choosing an item ends the edit. Drawing borrows the combo box's own list renderer, applied to a
 * private list styled like the table.
 */
package melvotra.gui.table;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/** Edits a cell with a combo box and draws it as the combo box draws its items. */
public class ComboBoxTableCell<T> extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
	private static final long serialVersionUID = 1L;

	private final JComboBox<T> d_combo;
	private final JList<T> d_list = new JList<>();

	public ComboBoxTableCell(JComboBox<T> combo) {
		d_combo = combo;
		d_combo.addActionListener(e -> {
			// The check on showing keeps programmatic selection, such as setSelectedItem in
			// getTableCellEditorComponent before the box is on screen, from ending an edit.
			if (d_combo.isShowing())
				stopCellEditing();
		});
	}

	@Override
	public Object getCellEditorValue() {
		return d_combo.getSelectedItem();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		d_combo.setSelectedItem(value);
		return d_combo;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		d_list.setFont(table.getFont());
		d_list.setForeground(table.getForeground());
		d_list.setBackground(table.getBackground());
		d_list.setSelectionForeground(table.getSelectionForeground());
		d_list.setSelectionBackground(table.getSelectionBackground());
		return d_combo.getRenderer().getListCellRendererComponent(d_list, (T)value, row, isSelected, hasFocus);
	}
}
