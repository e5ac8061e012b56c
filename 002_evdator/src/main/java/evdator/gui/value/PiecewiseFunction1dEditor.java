/*
 * Edits a piecewise-linear function as a two-column table of x/y values, with a graph beside it
 * that plots the first non-null value loaded. Editing the table calls updateValue through a model
 * listener. A single-permit semaphore stops loadValue's own row changes from feeding back through
 * that listener. Each predefined-function button asks the user to confirm and then replaces the
 * whole value. validateData enforces the column filters, one y per x and at least two distinct
 * points. saveValue drops incomplete rows and returns the entries sorted. For a property described
 * as "Flow Rate", a label shows the area under the curve up to the simulation's maximum run time.
 */
package evdator.gui.value;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.table.TableCellEditor;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.gui.Application;
import melvotra.gui.Graph;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LWSeries;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.gui.value.AValEditor;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.property.Function1dProp;
import evdator.data.value.IFunction1d;
import evdator.data.value.PiecewiseFunction1d;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinUtil;

/**
 * Editor for a 1D piecewise table function using linear interpolation
 */
public class PiecewiseFunction1dEditor extends AValEditor<PiecewiseFunction1d> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Supplies column descriptions, unit types, per-column filters, graph y bounds and the
	 * predefined functions.
	 */
	private final Function1dProp d_prop;
	private final guiTable d_table;
	private final Graph d_graph;
	private final guiLabel d_totalOccs = new guiLabel();
	/**
	 * Series for the first non-null value loaded; it is created only once, so later loads keep
	 * showing that earlier curve.
	 */
	private LWSeries d_loadedSeries;
	/**
	 * One permit. The table listener uses tryAcquire, so change events raised while loadValue
	 * holds the permit are dropped instead of blocking the event thread.
	 */
	private final Semaphore d_valLock;
	/**
	 * Units come from the application's unit system at construction, and both the cell editors and
	 * integrateFunction read values in them.
	 */
	private final Unit d_xUnit, d_yUnit;
	private final boolean d_showTotalOccs;
	
	public PiecewiseFunction1dEditor(final Function1dProp prop) {
		super(PiecewiseFunction1d.class);
		
		d_prop = prop;
		// Exact match on the description text, so any other wording leaves the total hidden and
		// never computed.
		d_showTotalOccs = d_prop.desc.equals("Flow Rate");
		d_valLock = new Semaphore(1);
		
		final String[] headers		= {prop.x.desc, prop.y.desc};
		final Class<?>[] colClasses	= {UnitDouble.class, UnitDouble.class};
		
		final guiTableEditor ed = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, colClasses), 30);
		d_table = ed.getTable();
		d_table.setNullValuesAllowed(true);
		
		final List<JButton> loadBtns = new ArrayList<>(prop.predef.length);
		
		for (final Function1dProp.PredefFunction predefFunc : prop.predef) {
			final JButton btn = new JButton(predefFunc.longDesc);
			btn.addActionListener(evt -> {
				final int sel = JOptionPane.showConfirmDialog(PiecewiseFunction1dEditor.this, 
						Intl.intl("The current values will be overwritten. Do you want to continue?"), 
						Intl.intl("Reset Values?"),
						JOptionPane.YES_NO_OPTION);
				if (sel == JOptionPane.YES_OPTION) {
					// Cancels an in-progress cell edit so it cannot be committed over the rows
					// that setValue is about to load.
					final TableCellEditor ced = d_table.getCellEditor();
					if (ced != null) {
						ced.cancelCellEditing();
					}
					// The clicked button becomes the owner of any dialog the predefined function
					// opens; the active frame is the fallback.
					final Component c = (evt.getSource() instanceof Component) 
							? (Component)evt.getSource() : Application.getApp().getActiveFrame();
					
					final IFunction1d func = predefFunc.func.apply(c);
					// A null result leaves the current table untouched.
					if (func != null) {
						setValue(func.toPiecewise(UnitSystem.getType(prop.x.unitType, false).getUnit()));
					}
				}
			});
			loadBtns.add(btn);
		}
		
		final UnitSystem us = EvdatorApp.getApp().getUnitSystem();
		d_xUnit = us.getUnit(prop.x.unitType);
		d_yUnit = us.getUnit(prop.y.unitType);
		d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(d_xUnit));
		d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.UnitDoubleEditor(d_yUnit));
		
		d_table.autoSizeColumns(700);
		d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
		d_table.getColumnModel().getColumn(1).setPreferredWidth(100);
		// The viewport is at least 300 pixels tall even when the table has few rows.
		d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width,
						Math.max(300, d_table.getPreferredSize().height)));
		
		ed.setMinimumSize(new Dimension(300, 30));
		
		d_graph = new Graph();
		d_graph.setTitle(prop.desc);
		d_graph.setAutoRangeX(true);
		d_graph.setAutoRangeY(true);
		d_graph.setLegendVisible(true);
		d_graph.setXTitle(d_xUnit.toString().isEmpty() ? prop.x.desc : String.format("%s (%s)", prop.x.desc, d_xUnit.toString()));
		d_graph.setYTitle(d_yUnit.toString().isEmpty() ? prop.y.desc : String.format("%s (%s)", prop.y.desc, d_yUnit.toString()));
		final guiPanel graphComp = new guiPanel();
		graphComp.add(d_graph, BorderLayout.CENTER);
		graphComp.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		// The graph panel is 1.5 times as wide as the table editor; its height of 1 leaves the
		// layout to stretch it.
		graphComp.setPreferredSize(new Dimension(ed.getPreferredSize().width * 3/2, 1));
		
		// Ignores events while the permit is held, for example during loadValue's row removal and
		// refill.
		d_table.getModel().addTableModelListener(e -> { if (d_valLock.tryAcquire()) {
			updateValue();
			d_valLock.release();
		}});
		
		if (d_showTotalOccs) {
			// The total starts from whatever rows the table holds at construction.
			d_totalOccs.setText(String.format("%.1f", integrateFunction()));
		}
		
		// set up layout
		GridBagHelper mainPnlBuilder = new GridBagHelper(this);
		// The table and graph share one row, and the graph takes the extra space.
		mainPnlBuilder.addRow(ed, new double[] {0, 1}, new int[] {1, 1}, graphComp, new double[] {1.0, 1.0}, new int[] {1, 1});
		
		guiPanel btnPnl = new guiPanel();
		GridBagHelper btnPnlBuilder = new GridBagHelper(btnPnl);
		for (JButton btn : loadBtns) {
			btnPnlBuilder.addRow(btn, 1.0, 0);
		}
		if (d_showTotalOccs) {
			btnPnlBuilder.addRow(Intl.intl("Total Occupants: "), d_totalOccs);
		}
		btnPnlBuilder.finalizeRows();
		
		mainPnlBuilder.addRow(btnPnl, 0);
	}
		
	public void add(GridBagHelper gb) {
		gb.addRow(this, 1.0);
	}
	
	/**
	 * The series leaves the graph at once; closing, repainting and refreshing the total are queued
	 * so they run after the current event finishes.
	 */
	protected void removeSeries(LWSeries series) { if (series == null) { return; }
		d_graph.removeSeries(series);
		EventQueue.invokeLater(() -> series.close());
		EventQueue.invokeLater(() -> d_graph.repaint());
		if (d_showTotalOccs) {
			EventQueue.invokeLater(() -> d_totalOccs.setText(String.format("%.1f", integrateFunction())));
		}
	}
	
	/**
	 * The series is opened before the graph gets it, so it is ready to draw at the queued repaint.
	 */
	protected void addSeries(LWSeries series) { if (series == null) { return; }
		series.open();
		d_graph.addSeries(series);
		EventQueue.invokeLater(() -> d_graph.repaint());
		if (d_showTotalOccs) {
			EventQueue.invokeLater(() -> d_totalOccs.setText(String.format("%.1f", integrateFunction())));
		}
	}
	
	/**
	 * Plots the entries with one extra point at each end. With x = 10, 20, 30 and y = 5, 8, 2,
	 * index 0 sits at the graph's left draw bound with y 5 and index 4 at its right bound with y
	 * 2, so the line runs flat to both edges. The x range is 0 to the last x plus 10% of the span
	 * (32 here); the y range comes from prop.bounds[1] and [3]. func must have at least one entry.
	 */
	protected static LWSeries toSeries(final Graph graph, final Function1dProp prop, final PiecewiseFunction1d func, String name, Color color) {
		final UnitSystem us = EvdatorApp.getApp().getUnitSystem();
		final Unit xUnit = us.getUnit(prop.x.unitType);
		final Unit yUnit = us.getUnit(prop.y.unitType);
		final UnitDouble xrange = func.entries[func.entries.length-1].x.sub(func.entries[0].x);
		
		// Suppliers rebuild the stream and functions on each read, so the end points pick up the
		// draw bounds current at that time.
		final Supplier<IntStream> ixes = () -> IntStream.range(0, func.entries.length+2);
		
		final Supplier<IntToDoubleFunction> x = () -> (i) -> {
			if (i == 0 || i == func.entries.length + 1) {
				final Rectangle2D.Double graphBounds = graph.getDrawBounds();
				return i == 0 ? graphBounds.getMinX() : graphBounds.getMaxX();
				
			} else {
				return func.entries[i-1].x.get(xUnit);
			}
		};
		
		final Supplier<IntToDoubleFunction> y = () -> (i) -> {
			// The end indices reuse the first or last entry's y.
			if (i == 0) { 
				i++;
				
			} else if (i == func.entries.length + 1) {
				i--;
			}
			return func.entries[i-1].y.get(yUnit);
		};
		
		final double xscale	= xrange.get(xUnit) * 0.1;
		final double maxx	= func.entries[func.entries.length-1].x.get(xUnit) + xscale;
		final double miny	= prop.bounds[1].getValue(Unit.ONE);
		final double maxy	= prop.bounds[3].getValue(Unit.ONE);
		
		return new LWSeries(ixes, x, y, name, color, 
					14, LWSeries.MARKER_NONE, 1) {
			public double getMinX() { return 0; }
			@Override public double getMaxX() { return maxx; }
			public double getMinY() { return miny; }
			@Override public double getMaxY() { return maxy; }
		};
	}
	
	
	/**
	 * Integrates the table exactly over each linear segment. For rows (0,2) and (10,4): a = 0.2, b
	 * = 2, F(10) = 10 + 20 = 30 and F(0) = 0, giving 30, the same as the trapezoid (2+4)/2·10. A
	 * null in any cell the loop reads returns 0.
	 */
	private double integrateFunction() {
		final guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
		final int numRows = model.getRowCount();
		if (numRows == 0) {
			return 0.0;
		}
		
		double integral = 0.0;
		
		for (int i = 0; i < numRows - 1; i++) {	
			final UnitDouble unitX0 = (UnitDouble) model.getValueAt(i, 0);
			final UnitDouble unitX1 = (UnitDouble) model.getValueAt(i + 1, 0);
			final UnitDouble unitY0 = (UnitDouble) model.getValueAt(i, 1);
			final UnitDouble unitY1 = (UnitDouble) model.getValueAt(i + 1, 1);
			
			if (unitX0 == null || unitX1 == null || unitY0 == null || unitY1 == null) {
				return 0.0;
			}
			
			final double x0 = unitX0.getValue(d_xUnit);
			final double x1 = unitX1.getValue(d_xUnit);
			
			final double y0 = unitY0.getValue(d_yUnit);
			final double y1 = unitY1.getValue(d_yUnit);
			
			// Flat segments are added as rectangles, which also covers a zero-width flat segment
			// without the division below.
			if (y0 == y1) {
				integral += y0 * (x1 - x0);
				continue;
			}
			
			final double a = (y1 - y0) / (x1 - x0);
			final double b = y0 - a * x0;
			final Function<Double, Double> F = x -> ((a/2)*x*x + b*x);
			
			integral += F.apply(x1) - F.apply(x0);
		}
		
		// add rectangle before min x
		final double minX = ((UnitDouble) model.getValueAt(0, 0)).getValue(d_xUnit);
		// Extends the first y back to x = 0: a first row of (5, 3) adds 15.
		if (minX > 0) {
			integral += ((UnitDouble) model.getValueAt(0, 1)).getValue(d_yUnit) * minX;
		}
		
		// add rectangle from max x to the maximum run time
		double maxTime = EvdatorApp.getApp().getData().simParams.runTimeMax.get(SI.SECOND);
		integral += ((UnitDouble) model.getValueAt(numRows - 1, 1)).getValue(d_yUnit) * 
				(maxTime - ((UnitDouble) model.getValueAt(numRows - 1, 0)).getValue(d_xUnit));
		
		return integral;
	}
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// The inherited checks run first and can reject on their own.
		if (!super.validateData(showWarn, allowModify)) return false;
		guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
		int numRows = model.getRowCount();
		
		// Skips per-cell filtering when both columns use the accept-all filter instance. Otherwise
		// the first failing non-null cell is selected only if allowModify, flagged only if
		// showWarn, and rejects.
		if (d_prop.x.filter != Filters.acceptAll(UnitDouble.class)
		 || d_prop.y.filter != Filters.acceptAll(UnitDouble.class)) {
			for (int row = 0; row < numRows; row++) {
				for (int col = 0; col < 2; col++) {
					final UnitDouble val = (UnitDouble)model.getValueAt(row, col);
					if (val == null) continue;

					Predicate<UnitDouble> filter = (col == 0) ? d_prop.x.filter : d_prop.y.filter;
					if (!filter.test(val)) {
						if (allowModify) {
							d_table.setRowSelectionInterval(row, row);
							d_table.setColumnSelectionInterval(col, col);
						}
						
						if (showWarn) {
							final String msg = String.format(Intl.intl("Error in table at row %d, col %d:%n%s"), row+1, col+1, filter.toString());
							d_table.flagInvalidCell(row, col, showWarn, allowModify, msg);
						}
						
						return false;
					}
				}
			}
		}
		
		// Check for multiple values for each x
		final Map<UnitDouble, UnitDouble> vals = new HashMap<>();
		for (int row = 0; row < numRows; row++) {
			final UnitDouble x = (UnitDouble)model.getValueAt(row, 0);
			final UnitDouble y = (UnitDouble)model.getValueAt(row, 1);
			if (x == null || y == null) continue;
			
			if (vals.get(x) != null) {
				if (!vals.get(x).equals(y)) {
					final String msg = String.format(Intl.intl("Multiple values specified for %1$s=%2$s"), d_prop.x.desc, 
							MerlinUtil.format(x, d_prop.x.unitType));
					d_table.flagInvalidCell(row, 0, showWarn, allowModify, msg);
					return false;
				}
			}
			
			vals.put(x, y);
		}
		
		// Counts distinct x values among complete rows, so rows (1,2), (1,2) and (3,null) give 1
		// and fail.
		if (vals.size() < 2) {
			if (showWarn) {
				JOptionPane.showMessageDialog(this, 
					Intl.intl("There must be at least two entries."),
					Intl.intl("Not Enough Entries"), JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void loadValue(PiecewiseFunction1d func) {
		// If the permit is taken, the load is skipped entirely and the table keeps its rows.
		if (!d_valLock.tryAcquire()) return;
		try {
			if (d_loadedSeries == null && func != null) {
				d_loadedSeries = toSeries(d_graph, d_prop, func, Intl.intl("Previous Values"), Color.BLUE);
				addSeries(d_loadedSeries);
			}

			guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();

			final int count = model.getRowCount();
			// Removes rows from the end so the remaining indices stay valid.
			for (int m = count-1; m >= 0; m--) {
				model.removeRow(m);
			}

			if (func != null) {
				final PiecewiseFunction1d.Entry[] entries = func.entries;
				for (int i = 0; i < entries.length; ++i) {
					PiecewiseFunction1d.Entry entry = entries[i];
					// Values are converted to the current unit-system units, matching the column
					// editors and the integration.
					Unit ux = EvdatorApp.getApp().getUnitSystem().getUnit(d_prop.x.unitType);
					Unit uy = EvdatorApp.getApp().getUnitSystem().getUnit(d_prop.y.unitType);
					model.setValueAt(entry.x.convert(ux), i, 0);
					model.setValueAt(entry.y.convert(uy), i, 1);
				}
			}

			// Marks the editor unmodified, since the table now matches the loaded value.
			setModified(false);
		} finally {
			d_valLock.release();
		}
	}

	@Override
	protected PiecewiseFunction1d saveValue() {
		final guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
		
		final int rows = model.getRowCount();
		final Map<UnitDouble, UnitDouble> vals = new HashMap<>();
		for (int row = 0; row < rows; row++) {
			final UnitDouble x = (UnitDouble) model.getValueAt(row, 0);
			final UnitDouble y = (UnitDouble) model.getValueAt(row, 1);
			if (x != null && y != null) {
				vals.put(x, y);
			}
		}
		
		final List<PiecewiseFunction1d.Entry> entries = new ArrayList<>(theUtil.map(vals.entrySet(), e -> new PiecewiseFunction1d.Entry(e.getKey(), e.getValue())));
		Collections.sort(entries);
		
		return new PiecewiseFunction1d((PiecewiseFunction1d.Entry[]) theUtil.toArray(entries, PiecewiseFunction1d.Entry.class));
	}
	
	public guiDefaultTableModel getTableModel() {
		return (guiDefaultTableModel)d_table.getModel();
	}
	
	/**
	 * Lets outside code hold the permit to suppress the table listener while it changes rows.
	 */
	public Semaphore getSemaphore() {
		return d_valLock;
	}
	
	public Function1dProp getProp() {
		return d_prop;
	}
	
	public Graph getGraph() {
		return d_graph;
	}
	
	public LWSeries getSeries() {
		return d_loadedSeries;
	}
	
	/**
	 * Replaces the reference only; the graph is not touched.
	 */
	public void setSeries(LWSeries series) {
		d_loadedSeries = series;
	}
}
