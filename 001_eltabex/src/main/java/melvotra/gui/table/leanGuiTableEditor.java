/*
 * Wraps a leanGuiTable in a scroll pane whose row header is a JList with one label per view row,
 * each label taken from the table's getRowHeaderLabel. A single update runnable keeps that list in
 * step: it copies the table's row height to the list's cell height, resizes RowLabels and
 * repaints. It runs once at construction, on any model event, on a rowHeight change, when the
 * table calls updateRowHeaders, and after the model is replaced (the new model also gets a
 * listener).
 */
package melvotra.gui.table;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.DefaultListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import melvotra.gui.guiPanel;

/** A table in a scroll pane with a header column of row labels. */
public class leanGuiTableEditor extends guiPanel {
	private static final long serialVersionUID = 1L;

	private final leanGuiTable d_table;

	/** @param visibleRows rows the viewport is sized for; 0 leaves the table's size */
	public leanGuiTableEditor(leanGuiTable table, int visibleRows) {
		super(new BorderLayout());
		d_table = table;
		// Only the height changes: it is visibleRows times the row height, e.g. 10 rows of 16 px
		// give a 160 px viewport.
		if (visibleRows > 0)
			table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredScrollableViewportSize().width,
					visibleRows * table.getRowHeight()));

		RowLabels labels = new RowLabels();
		JList<String> header = new JList<>(labels);
		header.setFocusable(false);
		// Each label's height must equal the table's row height or the labels drift out of line
		// with the rows.
		header.setFixedCellHeight(table.getRowHeight());
		DefaultListCellRenderer cellRenderer = new DefaultListCellRenderer();
		cellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		// Selected and focused are always passed as false, so the labels never show selection.
		header.setCellRenderer((list, value, index, sel, focus) -> cellRenderer.getListCellRendererComponent(list, value, index, false, false));
		header.setBackground(UIManager.getColor("TableHeader.background"));

		JScrollPane scroll = new JScrollPane(table);
		scroll.setRowHeaderView(header);
		add(scroll, BorderLayout.CENTER);

		Runnable update = () -> {
			header.setFixedCellHeight(table.getRowHeight());
			labels.update();
			header.revalidate();
			header.repaint();
		};
		table.addRowHeaderListener(update);
		table.getModel().addTableModelListener(e -> update.run());
		table.addPropertyChangeListener("rowHeight", e -> update.run());
		// Keeps the scroll pane's column header on the table's current header when the header is
		// replaced.
		table.addPropertyChangeListener("tableHeader", e -> scroll.setColumnHeaderView(table.getTableHeader()));
		table.addPropertyChangeListener("model", e -> {
			table.getModel().addTableModelListener(ev -> update.run());
			update.run();
		});
		update.run();
	}

	/** Row labels, as many as the table has (view) rows. */
	private class RowLabels extends AbstractListModel<String> {
		private static final long serialVersionUID = 1L;
		private int d_size;

		@Override
		public int getSize() {
			return d_size;
		}

		@Override
		public String getElementAt(int index) {
			return d_table.getRowHeaderLabel(index);
		}

		/**
		 * Drops all old labels and then adds the new ones; e.g. going from 3 to 5 rows fires a
		 * removal of 0..2 and then an addition of 0..4.
		 */
		void update() {
			int old = d_size;
			d_size = d_table.getRowCount();
			if (old > 0)
				fireIntervalRemoved(this, 0, old - 1);
			if (d_size > 0)
				fireIntervalAdded(this, 0, d_size - 1);
		}
	}
}
