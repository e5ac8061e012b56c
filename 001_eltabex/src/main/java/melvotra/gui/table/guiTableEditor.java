package melvotra.gui.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import melvotra.Intl;
import melvotra.gui.guiPanel;

/**
 * A {@link guiTable} in a scroll pane with row labels; when the table's model lets the user
 * edit its rows, the context menu inserts and deletes rows.
 */
public class guiTableEditor extends leanGuiTableEditor {
	private static final long serialVersionUID = 1L;

	private final guiTable d_table;

	/** @param visibleRows rows shown before the table scrolls; 0 leaves the table's size */
	public guiTableEditor(guiTable table, int visibleRows) {
		super(table, visibleRows);
		d_table = table;
		if (!(table.getModel() instanceof IRowModel))
			return;
		table.addContextAction(new RowAction(Intl.intl("Insert Row")) {
			private static final long serialVersionUID = 1L;
			@Override public void actionPerformed(ActionEvent e) { insertRow(); }
		});
		table.addContextAction(new RowAction(Intl.intl("Delete Rows")) {
			private static final long serialVersionUID = 1L;
			@Override public boolean isEnabled() { return super.isEnabled() && d_table.getSelectedRowCount() > 0; }
			@Override public void actionPerformed(ActionEvent e) { deleteRows(); }
		});
	}

	public guiTable getTable() {
		return d_table;
	}

	/** Inserts an empty row before the selected row (at the end if none). */
	void insertRow() {
		if (d_table.isEditing())
			d_table.getCellEditor().cancelCellEditing();
		int row = d_table.getSelectedRow();
		int count = d_table.getModel().getRowCount();
		((IRowModel)d_table.getModel()).insertEmptyRow(row < 0 || row > count ? count : row);
		guiPanel.fireModified(d_table);
	}

	/** Removes the selected rows. */
	void deleteRows() {
		if (d_table.isEditing())
			d_table.getCellEditor().cancelCellEditing();
		int[] rows = d_table.getSelectedRows();
		IRowModel model = (IRowModel)d_table.getModel();
		for (int i = rows.length - 1; i >= 0; i--)
			if (!d_table.isNewRow(rows[i]))
				model.removeRow(rows[i]);
		d_table.clearSelection();
		guiPanel.fireModified(d_table);
	}

	/** Enabled while the table's model lets the user edit its rows and the table is enabled. */
	private abstract class RowAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		RowAction(String name) {
			super(name);
		}

		@Override
		public boolean isEnabled() {
			return d_table.getModel() instanceof IRowModel m && m.canEditRows() && d_table.isEnabled();
		}
	}
}
