package evdator.gui.value;

import static evdator.Intl.intl;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagHelper;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.format.UnitDoubleFormat;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiFormattedFld;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;

import evdator.data.value.Schedule;
import evdator.data.value.Schedule.Entry;
import evdator.data.value.Schedule.ScheduleType;

/** Panel to create a new schedule or edit an existing one **/
public class ScheduleEditorPnl extends guiPanel {
	private static final long serialVersionUID = 1L;
	
	// Table columns
	private static final int tblTimeCol = 0;
	private static final int tblValueCol = 1;
	
	// Initial value
	private final guiFormattedFld<UnitDouble> d_initValFld;
	private final Unit d_valUnit;
	
	private final guiComboBox<ScheduleType> d_shapeCB;
	private final guiTable d_table;
	
	/** Create a new editor panel using the given time unit, with the given
	 * initial value field **/
	protected ScheduleEditorPnl(IUnitSrc timeUnit, ValueField<UnitDouble> valFld) {	
		// Initialize table for time frame
		String[] headers = {
			intl("Time"),
			intl("Value")
		};
		
		// editor
		var ed = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, new Class[] { UnitDouble.class, UnitDouble.class }), 30);
		
		// set options for time column
		d_table = ed.getTable();
		d_table.setNullValuesAllowed(false);
		
		var timeCol = d_table.getColumnModel().getColumn(tblTimeCol);
		// Time cells accept only values of at most 24 hours; the check converts to hours, so it
		// holds whatever the time unit is.
		timeCol.setCellEditor(new guiTable.UnitDoubleEditor(timeUnit.getUnit(), time -> time.get(NonSI.HOUR) <= 24, false));
		
		// value editor from initial value field
		d_initValFld = valFld;
		// Assumes the field's format is a UnitDoubleFormat; the value column is edited in that
		// same unit.
		d_valUnit = ((UnitDoubleFormat)d_initValFld.getFormat()).getUnitType().getUnit();
		
		var valCol = d_table.getColumnModel().getColumn(tblValueCol);
		valCol.setCellEditor(new guiTable.UnitDoubleEditor(d_valUnit));
		
		// combo box with all schedule types that have entries
		d_shapeCB = guiUtil.newCombo(shape -> new Pair<>(shape.name, null), Arrays.stream(ScheduleType.values()).filter(shape -> shape.hasEntries).collect(Collectors.toList()));
		
		// Set some widths for the table
		d_table.autoSizeColumns(500);
		// Columns 0 and 1 are the time and value columns; these widths override the auto-sizing
		// above.
		d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
		d_table.getColumnModel().getColumn(1).setPreferredWidth(100);
		
		// Put a limit on the preferred size of the table
		var pref = d_table.getPreferredSize();
		// The viewport height is capped at 500 so that long tables scroll instead of growing the
		// dialog.
		d_table.setPreferredScrollableViewportSize(new Dimension(pref.width, Math.min(500, pref.height)));
		
		// build and populate this panel
		var gb = new GridBagHelper(this);
		
		gb.addRow(intl("Initial Value:"), d_initValFld);
		gb.addRow(intl("Shape:"), d_shapeCB);	
			
		gb.addFilledRow(new TitleSeparator(intl("Timed Values")));
		
		gb.addRow(ed, new double[] { 1, 1 }, new int[] { 0, 1 });

		gb.finalizeRows();
	}
	
	// get the given value from the table
	private UnitDouble getValue(int row) {
		var model = ((guiDefaultTableModel)d_table.getModel());
		var val = model.getValueAt(row, tblValueCol);
		
		return (UnitDouble)val;
	}
	
	// save the given value to the table
	private void setValue(int row, UnitDouble value) {
		var model = ((guiDefaultTableModel)d_table.getModel());
		model.setValueAt(value, row, tblValueCol);
	}
	
	/** @inheritDoc */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Base validation
		if (!super.validateData(showWarn, allowModify))
			return false;
	
		// Validate the table values with the initial value field's filter
		var filter = d_initValFld.getFilter();
		if (filter != null) {
			// check the table
			int col = tblValueCol;
			// check all rows in table
			int numRows = d_table.getModel().getRowCount();
			
			// Only the value column is checked against the filter; time cells are bounded by their
			// own editor.
			for (int m = 0; m < numRows; m++) {
				if (!filter.test(getValue(m))) {
					if (showWarn) {
						// Rows and columns are shown 1-based to the user.
						String msg = String.format(intl("Error in table at row %d, col %d:%n%s"), (m+1), (col+1), filter);
						JOptionPane.showMessageDialog(this, msg, intl("Invalid Value"), JOptionPane.WARNING_MESSAGE);
					}
					
					return false;
				}
			}
		}
		
		return true;
	}
	
	/** Load the given schedule into this editor **/
	public void load(Schedule schedule) {
		// A null schedule clears only the initial value; the shape and the table rows keep their
		// current contents.
		if (schedule == null)
			d_initValFld.setValue(null);
		else {
			var initValue = schedule.getInitialValue();
			var entries = schedule.getEntries();
			
			d_initValFld.setValue(initValue);
			
			// category
			d_shapeCB.setSelectedItem(schedule.type);
			
			// table
			var model = (guiDefaultTableModel)d_table.getModel();
			
			// Entry i goes into row i; rows past the last entry are not cleared here.
			for (int i = 0; i < entries.length; i++) {
				var entry = entries[i];
				
				model.setValueAt(entry.t,   i, tblTimeCol);
				// Values are converted to the value unit so that they match the column's cell
				// editor.
				setValue(i, entry.val.convert(d_valUnit));
			}
		}
		
		// Loading is not a user edit, so the modified flag is reset.
		setModified(false);
	}
	
	/** Save the data in this editor to a Schedule.
	 * This returns null if no initial value is specified **/
	public Schedule save() {
		UnitDouble initVal = (UnitDouble)d_initValFld.getValue();
		if (initVal == null)
			return null;
		
		// extract values from table
		var model = (guiDefaultTableModel)d_table.getModel();
		int rows = model.getRowCount();
		
		List<Entry> entries = new ArrayList<>(rows);
		for (int i = 0; i < rows; i++) {
			var t = (UnitDouble)model.getValueAt(i, tblTimeCol);
			
			// Rows with no time or no value are skipped, so partly filled rows are dropped.
			if (t != null) {
				var val = getValue(i);
				if (val != null)
					entries.add(new Entry(t, val));
			}
		}
		
		// check for data about the initial value -- this is represented
		// with a table entry at time 0
		if (!entries.isEmpty() && entries.getFirst().t.equals(new UnitDouble(0.0, SI.SECOND))) {
			initVal = entries.getFirst().val;
			// subList returns a view of the list; it is only read by toArray below.
			entries = entries.subList(1, entries.size());
		}
		
		// return the appropriate schedule type
		return switch ((ScheduleType)d_shapeCB.getSelectedItem()) {
		case TRAPEZOIDAL   -> Schedule.newTrapezoidal(initVal, entries.toArray(new Entry[0]));
		case RECTANGULAR   -> Schedule.newRectangular(initVal, entries.toArray(new Entry[0]));
		case null, default -> Schedule.newRectangular(initVal, entries.toArray(new Entry[0]));
		};
	}

}
