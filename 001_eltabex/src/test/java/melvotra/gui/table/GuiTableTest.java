/*
 * Checks a guiTable built by guiTableUtil.fixedColumnTable with two Double columns. The view shows
 * one more row than the model, a blank entry row, and a value typed into that row appends a model
 * row. A row limit caps the view. The tests also cover null-cell validation, the UnitDoubleEditor
 * parser, and pasting tab- and newline-separated text. The class forces the default locale to US
 * and restores it afterwards, so numbers parse with a decimal point.
 */
package melvotra.gui.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.util.Locale;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import melvotra.units.UnitDouble;

/** The empty row that appends to a growable model, the row limit, validation, parsing and pasting of cells. */
class GuiTableTest {
	private static Locale s_locale;

	@BeforeAll
	static void usLocale() {
		s_locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@AfterAll
	static void restoreLocale() {
		Locale.setDefault(s_locale);
	}

	private static guiTable table() {
		return guiTableUtil.fixedColumnTable(new String[] { "X", "Y" }, new Class<?>[] { Double.class, Double.class });
	}

	@Test
	void newRowAppendsToModel() {
		guiTable t = table();
		assertEquals(0, t.getModel().getRowCount());
		// The view has one row more than the model: the empty row for new entries.
		assertEquals(1, t.getRowCount());
		assertNull(t.getValueAt(0, 0));

		t.setValueAt(null, 0, 0); // blank entry in the new row adds nothing
		assertEquals(0, t.getModel().getRowCount());

		t.setValueAt(2.5, 0, 1);
		assertEquals(1, t.getModel().getRowCount());
		assertEquals(2.5, t.getModel().getValueAt(0, 1));
		// After the append, a fresh empty row follows, so the model has 1 row and the view has 2.
		assertEquals(2, t.getRowCount());

		// the model grows when set past its end
		t.getModel().setValueAt(7.0, 4, 0);
		// Setting row 4 fills rows 0 to 4, so the model count becomes 5.
		assertEquals(5, t.getModel().getRowCount());

		t.setRowLimit(5);
		// With the limit equal to the model size, no extra empty row is shown.
		assertEquals(5, t.getRowCount());
	}

	@Test
	void blankCellsFailValidationUnlessAllowed() {
		guiTable t = table();
		t.setValueAt(1.0, 0, 0);
		// Row 0 still holds null in column 1, which passes while null values are allowed.
		assertTrue(t.validateData(false, false));
		t.setNullValuesAllowed(false);
		assertFalse(t.validateData(false, false));
		t.setValueAt(2.0, 0, 1);
		assertTrue(t.validateData(false, false));
	}

	@Test
	void unitDoubleEditorParsesInItsUnitAndFilters() throws ParseException {
		guiTable.UnitDoubleEditor ed = new guiTable.UnitDoubleEditor(SI.METER, v -> v.getValue(SI.METER) <= 10, false);
		UnitDouble v = (UnitDouble)ed.d_parser.parse("2.5");
		assertEquals(2.5, v.getValue(SI.METER), 1e-12);
		assertThrows(ParseException.class, () -> ed.d_parser.parse("11"));
		// "11" fails the at-most-10 m filter. An empty string and trailing text fail to parse. The
		// one-argument editor below instead turns blank text into null.
		assertThrows(ParseException.class, () -> ed.d_parser.parse(""));
		assertThrows(ParseException.class, () -> ed.d_parser.parse("2.5x"));
		assertNull(new guiTable.UnitDoubleEditor(SI.METER).d_parser.parse(" "));
	}

	@Test
	void pasteFillsCellsAndAppendsRows() {
		guiTable t = table();
		t.setColumnEditable(1, false);
		// The paste starts at cell 0,0. Column 1 is made read-only first, so its 9s are never
		// written.
		t.paste("1\t9\n2.5\t9\nabc\t9\n", 0, 0);
		assertEquals(2, t.getModel().getRowCount()); // the third line had nothing to take
		assertEquals(1.0, t.getModel().getValueAt(0, 0));
		assertEquals(2.5, t.getModel().getValueAt(1, 0));
		assertNull(t.getModel().getValueAt(0, 1)); // read-only column: skipped
	}
}
