/*
 * Drives the Path Data and Zone Data results tables through the same widgets and context actions a
 * user would use, after ResultsJobs loads one run into the model. Each test finds its table inside
 * the section that the matching selection tab shows. It acts on the event thread through
 * EditJobs.onEdt, then reads the table's rows to check filtering, sorting and what reaches the
 * model's selection. The helpers search component trees recursively, reach the context actions
 * through the table's private list, and turn a table into row and column lists.
 */
package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.gui.ValueField;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiTextField;
import melvotra.gui.table.leanGuiTable;
import melvotra.units.UnitDouble;

import evdator.EditJobs;
import evdator.EvdatorApp;
import evdator.feature.comps.ISelectionTab;

/** The Path Data and Zone Data tables of the results: filters, sort, pushing the highlighted rows into the selection. */
class ResultsTablesTest
{
	@Test
	void pathTableFiltersSortsAndSelectsHighlightedPaths() throws Exception
	{
		ResultsJobs r = new ResultsJobs();
		r.run(0, ResultsJobs.writeOutput("run", null));
		JComponent panel = panel(PathSelectionResultsTable.class);
		JTable table = find(panel, leanGuiTable.class, null).get(0);
		// Before any filter is touched, the table holds exactly one row: run name, time 0.0, path
		// P and its three values.
		assertEquals(List.of(List.of("run", 0.0, "P", 1.0, 2.0, 0.5)), rows(table));

		EditJobs.onEdt(() -> {
			button(panel, "Filter to Current Time").doClick();
			context(table, "Sort by Differential Pressure").actionPerformed(null);
		});
		// After the time-filter toggle two rows show, and the sort orders them by view column 4,
		// so -4.0 comes before 2.0.
		assertEquals(List.of(-4.0, 2.0), column(table, 4));
		EditJobs.onEdt(() -> find(panel, guiTextField.class, null).get(0).setText("Q"));
		// The text field filters by path name: "Q" matches no row, and going back to "P" restores
		// both rows.
		assertEquals(0, table.getRowCount());
		EditJobs.onEdt(() -> find(panel, guiTextField.class, null).get(0).setText("P"));
		assertEquals(2, table.getRowCount());

		EditJobs.onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			// Only the highlighted view row counts, so the selection becomes exactly that row's
			// flow path.
			context(table, "Select Highlighted Flow Paths").actionPerformed(null);
		});
		assertEquals(Set.of(r.path), r.md.selection.getSelected(Object.class));
		EditJobs.onEdt(() -> context(table, "Select Highlighted Results").actionPerformed(null));
		// The second action puts the path's result leaves into the selection instead of the path
		// itself.
		assertEquals(Set.copyOf(r.results().getLeavesForFlowpath(r.path)), r.md.selection.getSelected(Object.class));
	}

	@Test
	void zoneTableFollowsTheSelectionAndNumericFilters() throws Exception
	{
		ResultsJobs r = new ResultsJobs();
		r.run(0, ResultsJobs.writeOutput("run", null));
		JComponent panel = panel(ZoneSelectionResultsTable.class);
		JTable table = find(panel, leanGuiTable.class, null).get(0);
		assertEquals(List.of("A", "B"), column(table, 2));

		// The dialog's handling is set up before the click that opens it. It ticks the second
		// check box, picks the second combo's first entry and enters 1.5 Pa, which leaves only
		// zone B.
		EditJobs.answer("Edit Filters", "OK", dlg -> {
			find(dlg, guiCheckBox.class, null).get(1).setSelected(true);
			find(dlg, JComboBox.class, null).get(1).setSelectedIndex(0);
			find(dlg, ValueField.class, null).get(1).setValue(new UnitDouble(1.5, SI.PASCAL));
		});
		EditJobs.onEdt(() -> button(panel, "More Filters...").doClick());
		assertEquals(List.of("B"), column(table, 2));
		EditJobs.onEdt(() -> button(panel, "Clear Filters").doClick());
		assertEquals(List.of("A", "B"), column(table, 2));

		// Once the table follows the selection, selecting room A narrows it to A's row.
		EditJobs.onEdt(() -> button(panel, "Filter by Selection").doClick());
		EditJobs.select(r.md, r.roomA);
		assertEquals(List.of("A"), column(table, 2));
		EditJobs.onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			context(table, "Select Highlighted Zones").actionPerformed(null);
		});
		assertEquals(Set.of(r.roomA), r.md.selection.getSelected(Object.class));
	}

	/** The results tab of the type, as the selection panel shows it. */
	private static JComponent panel(Class<? extends ISelectionTab> type)
	{
		// Takes the first registered selection tab that is an instance of the type; if none is
		// found, orElseThrow fails the test.
		ISelectionTab tab = EvdatorApp.getApp().getComponents(ISelectionTab.class).stream().filter(type::isInstance).findFirst().orElseThrow();
		return tab.getSections().iterator().next();
	}

	/**
	 * Depth-first search over the whole tree, nested containers included, collecting matches in
	 * visiting order; a null tooltip matches any component of the type.
	 */
	private static <T> List<T> find(Container c, Class<T> type, String tooltip)
	{
		List<T> found = new ArrayList<>();
		for(Component child : c.getComponents())
		{
			if(type.isInstance(child) && (tooltip == null || tooltip.equals(((JComponent)child).getToolTipText())))
				found.add(type.cast(child));
			if(child instanceof Container cc)
				found.addAll(find(cc, type, tooltip));
		}
		return found;
	}

	private static AbstractButton button(JComponent panel, String tooltip)
	{
		// Takes the first match; get(0) throws when no button has that tooltip.
		return find(panel, AbstractButton.class, tooltip).get(0);
	}

	/** The table's context-menu action with the name (the menu itself needs a table on screen). */
	@SuppressWarnings("unchecked")
	private static Action context(JTable table, String name)
	{
		try
		{
			// getDeclaredField looks only on leanGuiTable itself, so the field must be declared
			// there and not on a superclass.
			Field f = leanGuiTable.class.getDeclaredField("d_contextActions");
			f.setAccessible(true);
			return ((List<Action>)f.get(table)).stream().filter(a -> name.equals(a.getValue(Action.NAME))).findFirst().orElseThrow();
		}
		catch(ReflectiveOperationException e)
		{
			// Reflection failures become an AssertionError, so the test fails instead of the
			// helper returning null.
			throw new AssertionError(e);
		}
	}

	/**
	 * JTable.getValueAt takes view indices, so the lists reflect the current filter and sort order
	 * rather than the model order.
	 */
	private static List<List<Object>> rows(JTable t)
	{
		List<List<Object>> rows = new ArrayList<>();
		for(int i = 0; i < t.getRowCount(); i++)
		{
			List<Object> row = new ArrayList<>();
			for(int j = 0; j < t.getColumnCount(); j++)
				row.add(t.getValueAt(i, j));
			rows.add(row);
		}
		return rows;
	}

	private static List<Object> column(JTable t, int col)
	{
		// The column index is a view column, with the same numbering as the rows list.
		return rows(t).stream().map(row -> row.get(col)).toList();
	}
}
