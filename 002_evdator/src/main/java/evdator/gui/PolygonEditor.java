/*
 * Edits a polygon or an open point list through an embedded PointListEditor, with auto-wrap
 * enabled exactly when isPolygon is true. Validation adds polygon rules on top of the table's own
 * checks: at least three complete points for polygons, and coplanarity within 1e-06 when Z is
 * shown. Loading takes the first loop of an IPolygon or a plain array, and saving builds a polygon
 * with PolyUtil.newPoly. The remaining methods pass straight through to the point editor.
 */
package evdator.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PolyUtil;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;

import evdator.Intl;

/**
 * A GUI that lets you create polygons
 */
public class PolygonEditor extends guiPanel {

	private static final long serialVersionUID = 3642136365364432751L;
	
	private final PointListEditor d_pointEditor;
	
	private final boolean d_isPolygon;
	
	public PolygonEditor(boolean showZ, int options, boolean isPolygon) {
		super(new GridBagLayout());
		
		d_isPolygon = isPolygon;
		
		setMinimumSize(new Dimension(350, 180));
		
		d_pointEditor = new PointListEditor(d_isPolygon, showZ, options, true);
		
		GridBagUtil.add(this, d_pointEditor, 1, 0, 1, 1,
				0, 0, 0, 0, 1, 1., 1., GridBagConstraints.NORTHWEST);
	}
	
	/* -------------------------------------------------------------------------
	 * API
	 */
	
	public int getNumSides() {
		return d_pointEditor.getNumPoints();
	}
	
	public String getGeomName() {
		return Intl.intl("Polygon");
	}
	
	public guiPanel getPanel() {
		return this;
	}
	
	public void addPoint(Point3d point) {
		// Writes to the index equal to the current row count, that is, just after the last row.
		d_pointEditor.setPoint(point, d_pointEditor.getNumPoints());
	}
	
	/* -------------------------------------------------------------------------
	 * Save
	 */
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) return false;
		
		Point3d[] points = getPoints();
		
		if (points == null) {
			error(showWarn, Intl.intl("Empty cells are not permitted."));
			return false;
		}

		// Counts only complete rows, because save skips rows with an empty cell, so 3 rows with
		// one blank give 2 points and fail here.
		if (d_isPolygon && points.length < 3) {
			error(showWarn, Intl.intl("Polygons must have at least 3 points."));
			return false;
		}
		
		if (d_pointEditor.getShowZ()) {
			int[] nonCoplanar = Util3D.getNonCoplanar(1e-06, points);
			if (nonCoplanar.length > 0) {
				// Offending rows are highlighted only when modification is allowed, but validation
				// fails either way.
				if (allowModify) {
					d_pointEditor.markRows(nonCoplanar);
				}
				error(showWarn, Intl.intl("All points must be coplanar."));
				return false;
			}
		}
		
		return true;
	}
	
	private void error(boolean show, String msg) {
		// With show false the failure is silent and only the false return reports it.
		if (show) {
			JOptionPane.showMessageDialog(
					guiUtil.getWindow(this), msg, Intl.intl("Invalid Polygon"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private Point3d[] getPoints() {
		List<Point3d> points = d_pointEditor.save();
		return points.toArray(new Point3d[points.size()]);
	}
	
	/* -------------------------------------------------------------------------
	 * Load/Save
	 */

	public void load(IPolygon polygon) {
		if (polygon == null) {
			d_pointEditor.load(Collections.EMPTY_LIST);
			return;
		}
		// Only loop 0 is read, so any further loops would not be loaded.
		assert polygon.getNumLoops() == 1;
		Point3d[] points = PolyUtil.getLoop(polygon, 0, false);
		load(points);
	}

	public void load(Point3d[] points) {
		if (points == null) {
			d_pointEditor.load(Collections.EMPTY_LIST);
			return;
		}
		d_pointEditor.load(Arrays.asList(points));
	}
	
	public IPolygon savePolygon() {
		Point3d[] points = getPoints();
		// An empty table yields null instead of a polygon with no points.
		return points == null || points.length == 0 ? null : PolyUtil.newPoly(points);
	}
	
	public Point3d[] savePoints() {
		return getPoints();
	}
	
	/* -------------------------------------------------------------------------
	 * PointListEditor Wrapper
	 */

	public TableModel getModel() {
		return d_pointEditor.getModel();
	}
	
	public void setPoint(Point3d newPoint, int index) {
		d_pointEditor.setPoint(newPoint, index);
	}
	
	public void addPoint(Point3d newPoint, int index) {
		d_pointEditor.addPoint(newPoint, index);
	}
	
	public void removePoint(int index) {
		d_pointEditor.removePoint(index);
	}
	
	public void selectRow(int index) {
		d_pointEditor.selectRow(index);
	}
	
	public void clearSelection() {
		d_pointEditor.clearSelection();
	}
	
	public ListSelectionModel getSelectionModel() {
		return d_pointEditor.getSelectionModel();
	}
	
	public int[] getSelectedRows() {
		return d_pointEditor.getSelectedRows();
	}
	
	public PointListEditor getPointListEditor() {
		return d_pointEditor;
	}
}
