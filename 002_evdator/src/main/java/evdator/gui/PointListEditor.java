/*
 * Shows an editable table of X and Y columns, plus Z when enabled, holding lengths in the
 * application's current length unit, and converts rows to and from Point3d values in
 * Geometry.LENGTH_UNIT. load and setPoint convert points into table cells, and save converts them
 * back, skipping incomplete rows. validateData can drop consecutive duplicate points and, when
 * auto-wrap is on, a closing point equal to the first, after asking the user. The insert, remove
 * and selection helpers move cell values within the model and drive the table's selection by row
 * index.
 */
package evdator.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.geom.Geometry;

/**
 * Allows you to provide a list of points, there's negligible validation<br>
 * <br>
 * <b>Warning</b> - the <tt>*DataChanged</tt> events on a <tt>TableModel</tt>
 * will provide undefined values for <tt>event.getFirstRow()</tt> and
 * <tt>event.getLastRow()</tt> if <tt>event.getColumn == MAX_VALUE</tt>, such as
 * when the table is cleared or when it's loaded data. Bear this in mind before
 * relying on these values for anything important.<br>
 */
public class PointListEditor extends guiPanel {

	private static final long serialVersionUID = -2007366814300379640L;
	
	private final guiDefaultTableModel d_model;
	private final guiTable d_table;
	private final boolean d_autoWrap;
	private final boolean d_showZ;
	/**
	 * Used as Z in validateData and save when the Z column is hidden, so every point ends up on
	 * the zero plane.
	 */
	private final UnitDouble d_defaultZ = new UnitDouble(0.0, EvdatorApp.getApp().getUnitSystem().getLength());
	
	/**
	 * @param showZ - iff z should be shown/inputted
	 * @param canAddRow - iff the user can add extra rows to the table
	 */
	public PointListEditor(boolean autoWrap, boolean showZ, int options, boolean canAddRow) {
		super(new GridBagLayout());
		setMinimumSize(new Dimension(100, 100));
		
		d_autoWrap = autoWrap;
		d_showZ = showZ;
		
		// The column types and headers must have the same length, since column 2 exists only when
		// Z is shown; the cell-editor setup below relies on that.
		Class<?>[] clazzes = d_showZ
				? new Class<?>[] { UnitDouble.class, UnitDouble.class,  UnitDouble.class }
				: new Class<?>[] { UnitDouble.class, UnitDouble.class };
		
		String[] headers = d_showZ
				? new String[] { Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z") }
				: new String[] { Intl.intl("X"), Intl.intl("Y") };
		
		guiTableEditor editor;
		
		// The two branches differ only in the extra 0 passed to fixedColumnTable.
		if (canAddRow) {
			editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, clazzes), options);
		} else {
			editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, clazzes, 0), options);
		}
		d_table = editor.getTable();
		
		// A single editor instance is shared by every coordinate column, so all cells parse input
		// in the same length unit.
		guiTable.UnitDoubleEditor cellEditor = new guiTable.UnitDoubleEditor(EvdatorApp.getApp().getUnitSystem().getLength());
		d_table.getColumnModel().getColumn(0).setCellEditor(cellEditor);
		d_table.getColumnModel().getColumn(1).setCellEditor(cellEditor);
		if (d_showZ) d_table.getColumnModel().getColumn(2).setCellEditor(cellEditor);
		d_table.setPreferredScrollableViewportSize(new Dimension(200, 120));
		editor.setPreferredSize(new Dimension(350, 100));
		d_table.setNullValuesAllowed(false);
		
		d_model = (guiDefaultTableModel) d_table.getModel();
		
		GridBagUtil.add(this, editor, 1, 0, 1, 1,
				0, 0, 0, 0, 1, 1., 1., GridBagConstraints.NORTHWEST);
	}
	
	public boolean getShowZ() {
		return d_showZ;
	}
	
	/* -------------------------------------------------------------------------
	 * Append
	 */
	
	/**
	 * Ensures that a set of rows in the table are highlighted
	 */
	public void markRows(int... rows) {
		// An empty array leaves the current selection as it is instead of clearing it.
		if (rows.length > 0) {
			d_table.getSelectionModel().clearSelection();
			for (int ix : rows) {
				d_table.getSelectionModel().addSelectionInterval(ix, ix);
			}
		}
	}
	
	public int getNumPoints() {
		return d_model.getRowCount();
	}
	
	public void load(Collection<Point3d> points) {
		// Sizing the model first gives setPoint a row at every index from 0 to size-1.
		d_model.setRowCount(points.size());
		
		// Clear the last row of the table before filling in the points
		int lastRowIdx = d_table.getRowCount() - 1;
		d_table.setValueAt(null, lastRowIdx, 0);
		d_table.setValueAt(null, lastRowIdx, 1);
		if (d_showZ) d_table.setValueAt(null, lastRowIdx, 2);

		int ix = 0;
		for (Point3d p : points) {
			setPoint(p, ix);
			ix++;
		}
	}
	
	/**
	 * Converts each coordinate from Geometry.LENGTH_UNIT into the display length unit, so stored
	 * values and shown values may differ by the unit factor.
	 */
	public void setPoint(Point3d point, int index) {
		Unit lu = EvdatorApp.getApp().getUnitSystem().getLength();
		d_model.setValueAt(UnitDouble.from(point.x, Geometry.LENGTH_UNIT, lu), index, 0);
		d_model.setValueAt(UnitDouble.from(point.y, Geometry.LENGTH_UNIT, lu), index, 1);
		if (d_showZ) d_model.setValueAt(UnitDouble.from(point.z, Geometry.LENGTH_UNIT, lu), index, 2);
	}
	
	public void addPoint(Point3d newPoint, int index) {
		
		int nRows = d_model.getRowCount();
		
		// Copies rows from the bottom up, each into the row below it, so no value is overwritten
		// before it has been copied; the new point then overwrites row index.
		for (int row = nRows - 1; row >= index; row--) {
			d_model.setValueAt(d_model.getValueAt(row, 0), row + 1, 0);
			d_model.setValueAt(d_model.getValueAt(row, 1), row + 1, 1);
			if (d_showZ) d_model.setValueAt(d_model.getValueAt(row, 2), row + 1, 2);
		}
		
		setPoint(newPoint, index);
	}
	
	/* -------------------------------------------------------------------------
	 * Save
	 */
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (super.validateData(showWarn, allowModify) && d_table.validateData(showWarn, allowModify)) {
			
			// Duplicates are looked for and removed only when modification is allowed; otherwise
			// the result depends only on the base and table checks.
			if (allowModify) {
				List<Integer> remRows = new ArrayList<>();
				
				Point3d first = null, prev = null;
				for (int row = 0; row < d_model.getRowCount(); row++) {
					UnitDouble x = (UnitDouble) d_model.getValueAt(row, 0);
					UnitDouble y = (UnitDouble) d_model.getValueAt(row, 1);
					UnitDouble z = d_showZ ? (UnitDouble) d_model.getValueAt(row, 2) : d_defaultZ;
					// Expects every cell to be filled once the table's own validation has passed
					// and null values are disallowed.
					assert (x != null && y != null && z != null);
					Point3d p = new Point3d(
							x.getValue(Geometry.LENGTH_UNIT),
							y.getValue(Geometry.LENGTH_UNIT),
							z.getValue(Geometry.LENGTH_UNIT));
					
					if (first == null) first = p;
					
					// Only neighbouring rows are compared, so A,B,A has no duplicate, while A,A,B
					// marks row 1.
					if (p.equals(prev)) {
						remRows.add(row);
					}
					prev = p;
				}
				
				// Auto-wrap, remove last point if it's == the 1st point
				if (d_autoWrap && prev != null && prev.equals(first)) {
					// Walks back past rows already marked, so the row removed is the last one
					// still kept. For A,B,C,A this adds row 3. For A,B,A,A row 3 is already
					// marked, so row 2 is added and the list is sorted to [2,3]. A single row
					// gives last 0, and nothing is added.
					int last = d_model.getRowCount() - 1;
					while (remRows.contains(last)) last--;
					if (last > 0) {
						remRows.add(last);
						remRows.sort(null);
					}
				}
				
				// Remove all the duplicate rows/points from highest to lowest
				if (!remRows.isEmpty()) {
					int option = JOptionPane.showConfirmDialog(
							SwingUtilities.getWindowAncestor(this), 
							Intl.intl("Points table contains duplicate entries. Would you like to remove the duplicates?"), 
							Intl.intl("Duplicate Points"), 
							JOptionPane.YES_NO_CANCEL_OPTION);
					
					if (option == JOptionPane.YES_OPTION) {
						// Removing from the highest index down keeps the lower indices still
						// waiting in the list valid.
						for (int m = remRows.size() - 1; m >= 0; m--) {
							d_model.removeRow(remRows.get(m));
						}
					} else if (option != JOptionPane.NO_OPTION) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	public List<Point3d> save() {
		List<Point3d> points = new ArrayList<>();
		
		for (int row = 0; row < d_model.getRowCount(); row++) {
			UnitDouble x = (UnitDouble) d_model.getValueAt(row, 0);
			UnitDouble y = (UnitDouble) d_model.getValueAt(row, 1);
			UnitDouble z = d_showZ ? (UnitDouble) d_model.getValueAt(row, 2) : d_defaultZ;
			// Rows with any empty cell are left out instead of failing, so the returned list can
			// be shorter than the row count.
			if (x != null && y != null && z != null) {
				Point3d p = new Point3d(
						x.getValue(Geometry.LENGTH_UNIT),
						y.getValue(Geometry.LENGTH_UNIT),
						z.getValue(Geometry.LENGTH_UNIT));
				points.add(p);
			}
		}
		
		return points;
	}
	
	public TableModel getModel() {
		return d_model;
	}
	
	public guiTable getTable() {
		return d_table;
	}
	
	/* -------------------------------------------------------------------------
	 * Remove
	 */
	
	public void removePoint(int index) {
		
		if (index > d_model.getRowCount()) {
			return;
		}
		
		int nRows = d_model.getRowCount();
		
		// Shifts every row after index up by one, then deletes the last row, which now repeats its
		// neighbour.
		for (int row = index; row < nRows - 1; row++) {
			d_model.setValueAt(d_model.getValueAt(row + 1, 0), row, 0);
			d_model.setValueAt(d_model.getValueAt(row + 1, 1), row, 1);
			if (d_showZ)
				d_model.setValueAt(d_model.getValueAt(row + 1, 2), row, 2);
		}
		
		d_model.removeRow(nRows - 1);
	}
	
	/* -------------------------------------------------------------------------
	 * Selection
	 */
	
	/**
	 * Selects everything in a row (e.g not just the X, but the X,Y and Z)
	 */
	public void selectRow(int index) {
		if (index > d_model.getRowCount()) {
			return;
		}
		
		// Selects the whole point, across two or three columns depending on whether Z is shown.
		d_table.setRowSelectionInterval(index, index);
		
		if (!d_showZ) {
			d_table.setColumnSelectionInterval(0, 1);
		} else {
			d_table.setColumnSelectionInterval(0, 2);
		}
	}
	
	public void clearSelection() {
		d_table.clearSelection();
	}
	
	public ListSelectionModel getSelectionModel() {
		return d_table.getSelectionModel();
	}
	
	public int[] getSelectedRows() {
		return d_table.getSelectedRows();
	}
}
