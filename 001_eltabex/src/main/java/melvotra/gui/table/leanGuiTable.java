package melvotra.gui.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Table with read-only columns, a context menu of actions, and a row header kept in step by
 * its {@link leanGuiTableEditor}.
 */
public class leanGuiTable extends JTable {
	private static final long serialVersionUID = 1L;

	private final Set<Integer> d_readOnlyCols = new HashSet<>();
	private final List<Action> d_contextActions = new ArrayList<>();
	private final List<Runnable> d_rowHeaderListeners = new ArrayList<>();

	/** @param rowHeight row height in pixels; 0 for the look and feel's */
	public leanGuiTable(TableModel model, int rowHeight) {
		super(model);
		if (rowHeight > 0)
			setRowHeight(rowHeight);
		addMouseListener(new MouseAdapter() {
			@Override public void mousePressed(MouseEvent e) { showContextMenu(e); }
			@Override public void mouseReleased(MouseEvent e) { showContextMenu(e); }
		});
	}

	private void showContextMenu(MouseEvent e) {
		if (!e.isPopupTrigger() || d_contextActions.isEmpty())
			return;
		int row = rowAtPoint(e.getPoint());
		if (row >= 0 && !isRowSelected(row))
			setRowSelectionInterval(row, row);
		JPopupMenu menu = new JPopupMenu();
		for (Action a : d_contextActions)
			menu.add(a);
		menu.show(this, e.getX(), e.getY());
	}

	/** Adds an action to the context menu. */
	public void addContextAction(Action action) {
		d_contextActions.add(action);
	}

	public void clearContextActions() {
		d_contextActions.clear();
	}

	/** Makes a column (model index) read-only, or editable as its model allows. */
	public void setColumnEditable(int col, boolean editable) {
		if (editable)
			d_readOnlyCols.remove(col);
		else
			d_readOnlyCols.add(col);
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return !d_readOnlyCols.contains(convertColumnIndexToModel(col)) && super.isCellEditable(row, col);
	}

	/** Removes every row (ends any edit first). */
	public void clearRows() {
		if (isEditing())
			getCellEditor().cancelCellEditing();
		if (getModel() instanceof DefaultTableModel m)
			m.setRowCount(0);
		else if (getModel() instanceof ObjectTableModel<?> m)
			m.setRows(new ArrayList<>());
	}

	/** Brings the row header up to date, e.g. after the rows were filtered. */
	public void updateRowHeaders() {
		for (Runnable r : d_rowHeaderListeners)
			r.run();
	}

	void addRowHeaderListener(Runnable r) {
		d_rowHeaderListeners.add(r);
	}

	/** The row header's label of a (view) row. */
	String getRowHeaderLabel(int row) {
		return Integer.toString(row + 1);
	}

	/** Ends any edit, shows the cell and selects it. */
	void selectCell(int row, int col) {
		if (isEditing())
			getCellEditor().cancelCellEditing();
		setRowSelectionInterval(row, row);
		setColumnSelectionInterval(col, col);
		scrollRectToVisible(getCellRect(row, col, true));
		SwingUtilities.invokeLater(this::requestFocusInWindow);
	}
}
