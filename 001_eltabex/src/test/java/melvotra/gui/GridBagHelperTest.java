/*
 * Checks the GridBagConstraints that GridBagHelper gives each component as rows are added. Labels
 * go in column 0 and fields in column 1, with spacing kept as insets, plus spans, weights,
 * indentation and the vertical glue added by finalizeRows. A second test adds several components
 * on one row and groups them.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Rows, columns, spans, weights and indentation of a GridBagHelper layout. */
class GridBagHelperTest {
	/**
	 * Reads back the constraints the layout stored for a component.
	 */
	private static GridBagConstraints gc(JPanel p, Component c) {
		return ((GridBagLayout)p.getLayout()).getConstraints(c);
	}

	@Test
	void rowsAndOptions() {
		final JPanel p = new JPanel();
		final GridBagHelper gb = new GridBagHelper(p);
		final JTextField name = new JTextField();
		final JCheckBox check = new JCheckBox();
		final JTextField indented = new JTextField();
		final JTextField wide = new JTextField();

		// A text label plus field, a component spanning the rest of its row, an indented labelled
		// row, and a field with horizontal weight 1.0.
		gb.addRow("Name:", name);
		gb.addRow(check, GridBagHelper.REMAINING);
		gb.addIdentRow("Sub:", indented);
		gb.addRow(wide, 1.0);
		gb.finalizeRows();

		final Component label = p.getComponent(0);
		assertEquals(guiLabel.class, label.getClass());
		assertEquals(0, gc(p, label).gridx);
		assertEquals(1, gc(p, name).gridx);
		assertEquals(0, gc(p, name).gridy);
		// The first row has no top gap, and a field sits colSpace from its label; later rows get
		// rowSpace on top.
		assertEquals(0, gc(p, name).insets.top);
		assertEquals(gb.colSpace, gc(p, name).insets.left);

		assertEquals(1, gc(p, check).gridy);
		assertEquals(GridBagConstraints.REMAINDER, gc(p, check).gridwidth);
		assertEquals(gb.rowSpace, gc(p, check).insets.top);

		// Component 3 is the label of the indented row; the order is label, name, check, label,
		// indented, wide, glue.
		assertEquals(GridBagHelper.INDENT, gc(p, p.getComponent(3)).insets.left);
		assertEquals(2, gc(p, indented).gridy);

		assertEquals(3, gc(p, wide).gridy);
		assertEquals(1.0, gc(p, wide).weightx);
		// A row without a label starts at column 0 with no left inset.
		assertEquals(0, gc(p, wide).insets.left);

		// a vertical glue takes the space below the rows; the wide field takes the horizontal space
		assertEquals(7, p.getComponentCount());
		// Rows 0..3 are used, so the glue goes to row 4.
		assertEquals(4, gc(p, p.getComponent(6)).gridy);
		assertEquals(1.0, gc(p, p.getComponent(6)).weighty);
	}

	@Test
	void addStaysOnRowUntilNextRow() {
		final JPanel p = new JPanel();
		final GridBagHelper gb = new GridBagHelper(p);
		final JTextField a = new JTextField();
		final JTextField b = new JTextField();
		gb.beginGroup("pair");
		gb.add(a);
		// The second field spans 2 columns by 1 row from column 1, which leaves the current column
		// at 1 + 2 = 3.
		gb.add(b, new int[] {2, 1});
		assertEquals(3, gb.getCurrentCol());
		// nextRow moves on to row 1, while b keeps row 0.
		gb.nextRow();
		assertEquals(1, gb.getCurrentRow());
		assertEquals(0, gc(p, b).gridy);
		assertEquals(1, gc(p, b).gridx);
		assertEquals(2, gc(p, b).gridwidth);
		// The group named pair collects the components added since beginGroup, in order.
		assertEquals(java.util.List.of(a, b), gb.endGroup().getComponents());
	}
}
