package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JSeparator;

/**
 * Lays out a container with a {@link GridBagLayout} row by row.
 * <p>
 * The items of a row are placed from left to right, one column each:
 * <ul>
 * <li>a {@link Component} is placed in the next column; a String becomes a
 * {@link guiLabel}; null leaves the column empty;</li>
 * <li>a Double sets the horizontal weight of the item before it (the item then
 * fills its cell horizontally), a <tt>double[]{wx, wy}</tt> both weights;</li>
 * <li>an Integer sets the number of columns of the item before it
 * ({@link #REMAINING} spans to the end of the row), an <tt>int[]{w, h}</tt>
 * its columns and rows;</li>
 * <li>a {@link Fill} or {@link Anchor} sets how the item before it sits in its
 * cell.</li>
 * </ul>
 * Items fill their cells horizontally and sit at the left by default. Rows
 * are {@link #rowSpace} apart, columns {@link #colSpace}; {@link #indent()}
 * moves the following rows to the right. {@link #finalizeRows()} pushes the
 * grid to the top left of the container.
 */
public class GridBagHelper {
	/** Number of columns meaning "to the end of the row". */
	public static final int REMAINING = GridBagConstraints.REMAINDER;
	/** Width of one indentation step, in pixels. */
	public static final int INDENT = 16;
	private static final int BORDER = 6;

	/** How an item fills its cell. */
	public static final class Fill {
		public static final Fill HORIZONTAL = new Fill(GridBagConstraints.HORIZONTAL);
		public static final Fill BOTH = new Fill(GridBagConstraints.BOTH);

		final int value;

		private Fill(int value) {
			this.value = value;
		}
	}

	/** Where an item sits in its cell. */
	public static final class Anchor {
		public static final Anchor CENTER = new Anchor(GridBagConstraints.CENTER);
		public static final Anchor TOP = new Anchor(GridBagConstraints.NORTH);
		public static final Anchor TOP_LEFT = new Anchor(GridBagConstraints.NORTHWEST);

		final int value;

		private Anchor(int value) {
			this.value = value;
		}
	}

	/** Vertical space between rows, in pixels. */
	public int rowSpace;
	/** Horizontal space between columns, in pixels. */
	public int colSpace;

	private final Container d_panel;
	private final Deque<int[]> d_spacing = new ArrayDeque<>();
	private int d_row;
	private int d_col;
	private int d_indent;
	private int d_lastCol;
	private boolean d_weightX;
	private boolean d_weightY;
	private List<Component> d_group;

	public GridBagHelper(Container panel) {
		this(panel, false);
	}

	/**
	 * @param border Give the container an empty border of the usual dialog spacing.
	 */
	public GridBagHelper(Container panel, boolean border) {
		this(panel, border, 6, 6);
	}

	public GridBagHelper(Container panel, boolean border, int rowSpace, int colSpace) {
		d_panel = panel;
		this.rowSpace = rowSpace;
		this.colSpace = colSpace;
		if(!(panel.getLayout() instanceof GridBagLayout))
			panel.setLayout(new GridBagLayout());
		if(border)
			addBorder(BORDER, BORDER, BORDER, BORDER);
		d_row = nextFreeRow(panel);
	}

	private static int nextFreeRow(Container panel) {
		final GridBagLayout layout = (GridBagLayout)panel.getLayout();
		int row = 0;
		for(Component c: panel.getComponents()) {
			final GridBagConstraints gc = layout.getConstraints(c);
			if(gc.gridy >= 0)
				row = Math.max(row, gc.gridy + Math.max(1, gc.gridheight));
		}
		return row;
	}

	public Container getPanel() {
		return d_panel;
	}

	public void addBorder(int top, int left, int bottom, int right) {
		((JComponent)d_panel).setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
	}

	/** Add the items as a new row. */
	public void addRow(Object... items) {
		finishRow();
		add(items);
		finishRow();
	}

	/** Add the items as a new row, indented one step. */
	public void addIdentRow(Object... items) {
		indent();
		addRow(items);
		unindent();
	}

	/** Add the items to the current row, after its items so far. */
	public void add(Object... items) {
		Cell last = null;
		for(Object item: items) {
			if(item instanceof Component || item instanceof String || item == null) {
				if(last != null)
					place(last);
				final Component c = (item instanceof String ? new guiLabel((String)item) : (Component)item);
				last = new Cell(c, d_col);
				d_col++;
			} else if(last == null) {
				throw new IllegalArgumentException("Layout option before any component: " + item);
			} else {
				last.option(item);
			}
		}
		if(last != null)
			place(last);
	}

	/** Add the items to the current row (same as {@link #add(Object...)}). */
	public void addCol(Object... items) {
		add(items);
	}

	/** End the current row; the next items go on a new row. */
	public void nextRow() {
		finishRow();
	}

	/** A row holding one item stretched across all columns. */
	public void addFilledRow(Object item) {
		addRow(item, REMAINING);
	}

	/** A section title across all columns. */
	public void addTitle(String title) {
		addFilledRow(new TitleSeparator(title));
	}

	/** A separator line across all columns. */
	public void addSeparator() {
		addFilledRow(new JSeparator());
	}

	/** An empty row of the given height. */
	public void addRowSpace(int height) {
		pushSpacing(colSpace, 0);
		addRow(Box.createVerticalStrut(height), REMAINING);
		popSpacing();
	}

	public void indent() {
		d_indent += INDENT;
	}

	public void unindent() {
		d_indent = Math.max(0, d_indent - INDENT);
	}

	/** Use other spacing until the matching {@link #popSpacing()}. */
	public void pushSpacing(int colSpace, int rowSpace) {
		d_spacing.push(new int[] {this.colSpace, this.rowSpace});
		this.colSpace = colSpace;
		this.rowSpace = rowSpace;
	}

	public void popSpacing() {
		final int[] s = d_spacing.pop();
		colSpace = s[0];
		rowSpace = s[1];
	}

	/** Index of the row the next items go to. */
	public int getCurrentRow() {
		finishRow();
		return d_row;
	}

	public void setCurrentRow(int row) {
		finishRow();
		d_row = row;
	}

	/** Index of the column the next item of the current row goes to. */
	public int getCurrentCol() {
		return d_col;
	}

	/** Collect the components added from now until {@link #endGroup()}. */
	public void beginGroup(String name) {
		d_group = new ArrayList<>();
	}

	public ComponentGroup2<Component> endGroup() {
		final ComponentGroup2<Component> group = new ComponentGroup2<>(d_group);
		d_group = null;
		return group;
	}

	/**
	 * Push the rows to the top left of the container: empty space goes below
	 * the last row and right of the last column unless an item takes it.
	 */
	public void finalizeRows() {
		finishRow();
		if(!d_weightX)
			d_panel.add(Box.createHorizontalGlue(), new GridBagConstraints(d_lastCol + 1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		if(!d_weightY)
			d_panel.add(Box.createVerticalGlue(), new GridBagConstraints(0, d_row, 1, 1, 0.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		d_weightX = d_weightY = true;
	}

	private void finishRow() {
		if(d_col > 0) {
			d_row++;
			d_col = 0;
		}
	}

	private void place(Cell cell) {
		final GridBagConstraints gc = cell.gc;
		gc.insets = new Insets(d_row > 0 ? rowSpace : 0, cell.col == 0 ? d_indent : colSpace, 0, 0);
		if(gc.gridwidth > 1)
			d_col += gc.gridwidth - 1;
		if(gc.gridwidth != REMAINING)
			d_lastCol = Math.max(d_lastCol, gc.gridx + gc.gridwidth - 1);
		d_weightX |= gc.weightx > 0;
		d_weightY |= gc.weighty > 0;
		if(cell.comp == null)
			return;
		d_panel.add(cell.comp, gc);
		if(d_group != null)
			d_group.add(cell.comp);
	}

	private class Cell {
		final Component comp;
		final int col;
		final GridBagConstraints gc;

		Cell(Component comp, int col) {
			this.comp = comp;
			this.col = col;
			gc = new GridBagConstraints(col, d_row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, null, 0, 0);
		}

		void option(Object o) {
			if(o instanceof Integer) {
				gc.gridwidth = (Integer)o;
			} else if(o instanceof Number) {
				gc.weightx = ((Number)o).doubleValue();
			} else if(o instanceof double[] w) {
				gc.weightx = w[0];
				gc.weighty = w[1];
				gc.fill = (w[1] > 0 ? (w[0] > 0 ? GridBagConstraints.BOTH : GridBagConstraints.VERTICAL)
					: GridBagConstraints.HORIZONTAL);
			} else if(o instanceof int[] span) {
				gc.gridwidth = span[0];
				gc.gridheight = span[1];
			} else if(o instanceof Fill f) {
				gc.fill = f.value;
			} else if(o instanceof Anchor a) {
				gc.anchor = a.value;
			} else {
				throw new IllegalArgumentException("Not a layout item: " + o);
			}
		}
	}
}
