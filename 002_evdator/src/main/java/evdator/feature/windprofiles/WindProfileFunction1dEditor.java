/*
 * Shows a wind profile as an editable table of x/y points plus a plotted curve that can be linear,
 * a natural cubic spline, or a trigonometric blend of four directional values. Load methods fill
 * the table from a value and plot the chosen curve. updateCurve rebuilds the plot from whatever is
 * currently in the table. The load methods share the base editor's semaphore: a load that finds it
 * already held returns without doing anything. Spline and trigonometric curves are stored as dense
 * PlotData samples at whole x steps, not as the original control points.
 */
package evdator.feature.windprofiles;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.jscience.physics.units.Unit;
import org.ujmp.core.DenseMatrix;
import org.ujmp.core.Matrix;

import melvotra.gui.Graph;
import melvotra.gui.LWSeries;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.units.UnitDouble;
import melvotra.util.PlotData;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.property.Function1dProp;
import evdator.data.value.PiecewiseFunction1d;
import evdator.gui.value.PiecewiseFunction1dEditor;

public class WindProfileFunction1dEditor extends PiecewiseFunction1dEditor {
    private static final long serialVersionUID = 1L;

    public WindProfileFunction1dEditor(Function1dProp prop) {
        super(prop);
    }
    
    @Override
    public void loadValue(PiecewiseFunction1d value) {
        super.loadValue(value);
    }
    
   @Override
    public PiecewiseFunction1d saveValue() {
        return super.saveValue();
    }
   
    /**
     * Reads every row where both cells are filled, in table order, converts each to Unit.ONE, fits
     * a CubicSpline and samples it at whole x values starting from 0.
     */
    private PiecewiseFunction1d saveValueCubicSpline() {
        guiDefaultTableModel model = getTableModel();
        int rows = model.getRowCount();

        ArrayList<Double> points_x = new ArrayList<>();
        ArrayList<Double> points_y = new ArrayList<>();
        for(int row = 0; row < rows; row++) {
            UnitDouble x = (UnitDouble)model.getValueAt(row, 0);
            UnitDouble y = (UnitDouble)model.getValueAt(row, 1);

            if(x != null && y != null) {
                points_x.add(x.getValue(Unit.ONE));
                points_y.add(y.getValue(Unit.ONE));
            }
        }
        CubicSpline cs = new CubicSpline(points_x, points_y);

        // The sample count comes from the largest x. For a maximum of 10.5, ceil gives 11, so the
        // array holds 22 doubles and the loop samples x = 0 to 10. For a maximum of exactly 10 it
        // samples x = 0 to 9.
        double xRange = Collections.max(points_x);
        double [] points = new double[(int) (Math.ceil(xRange) * 2)];

        int j =0;
        for(double i = 0 ; i < points.length/2.0 ; i ++) {
            points[j] = i;
            points[j + 1] = cs.calculateYValue(i);
            j = j + 2;
        }
        PlotData pd = new PlotData(Unit.ONE, Unit.ONE, false, points);
        return PiecewiseFunction1d.newFunction(pd);
    }

    /**
     * Collects complete rows into a map keyed by x, so a repeated x keeps the later row's y.
     * calculateTrigFunction then needs keys of exactly 0, 90, 180, 270 and 360.
     */
    private PiecewiseFunction1d saveValueTrig() {
        guiDefaultTableModel model = getTableModel();
        int rows = model.getRowCount();
        Map<Double, Double> vals = new HashMap<>();
        for(int row = 0; row < rows; row++) {
            UnitDouble x = (UnitDouble)model.getValueAt(row, 0);
            UnitDouble y = (UnitDouble)model.getValueAt(row, 1);

            if(x != null && y != null) {
                vals.put(x.getValue(Unit.ONE),y.getValue(Unit.ONE));
            }
        }
        PlotData pd = calculateTrigFunction(vals);
        return PiecewiseFunction1d.newFunction(pd);
    }

    /**
     * Removes the rows from last to first so each index stays valid while rows are deleted. It
     * then writes each entry's x and y into rows i, converted to the units the application's unit
     * system maps to the property's x and y unit types. A null value leaves the table empty.
     */
    private void updateTable(PiecewiseFunction1d value, Function1dProp prop) {
        var model = getTableModel();
        var count = model.getRowCount();
        for(int m = count-1; m>=0; --m) {
            model.removeRow(m);
        }
        if(null != value) {
            var entries = value.entries;
            for(var i=0; i<entries.length; ++i) {
                var entry = entries[i];
                var ux = EvdatorApp.getApp().getUnitSystem().getUnit(prop.x.unitType);
                var uy = EvdatorApp.getApp().getUnitSystem().getUnit(prop.y.unitType);
                model.setValueAt(entry.x.convert(ux), i, 0);
                model.setValueAt(entry.y.convert(uy), i, 1);
            }
        }
    }

    /**
     * Builds a new blue series only when the base editor has no current series; in that case the
     * graph is reset first. When a series already exists, the graph is left unchanged.
     */
    private void addNewSeries(PlotData pd, Function1dProp prop, String text) {
        Graph m_graph = getGraph();
        LWSeries d_loadedSeries = getSeries();
        var newfunc = PiecewiseFunction1d.newFunction(pd);
        if(null == d_loadedSeries) {
            getGraph().reset();
            d_loadedSeries = toSeries(m_graph, prop, newfunc, Intl.intl(text), Color.BLUE);
            addSeries(d_loadedSeries);
        }
    }

    // Evaluates the trigonometric profile from the 0/90/180/270 degree values at every whole degree.
    private PlotData calculateTrigFunction(Map<Double, Double> vals) {
        // 361 whole degrees from 0 to 360 inclusive, each stored as an x,y pair, gives 722
        // doubles.
        double [] points = new double[722];
        // Unboxing a missing key throws NullPointerException, so all of 0, 90, 180 and 270 must be
        // present as exact map keys.
        double value0 = vals.get(0.0);
        double value90 = vals.get(90.0);
        double value180 = vals.get(180.0);
        double value270 = vals.get(270.0);
        double value360 = vals.get(360.0);

        int j = 0;
        for(double i = 0 ; i < 361; i ++) {
            double r = Math.toRadians(i);
            double cosR = Math.cos(r);
            double sinR = Math.sin(r);
            // (cos²)^0.375 equals |cos|^0.75, which has no sign, so the sign is added by hand:
            // negative for angles past 90 up to 270, where cos is negative.
            double term2 = (i > 90 && i <= 270)? -(value0 - value180) * Math.pow(cosR * cosR, 0.375):
                    (value0 - value180) * Math.pow(cosR * cosR, 0.375);

            // The blend reproduces the four inputs at the axes. At 0°, cos is 1 and sin is 0, so y
            // = 0.5·((v0+v180)+(v0−v180)) = v0. At 180°, term2 flips sign, giving v180. At 90°,
            // sin is 1 and the cos terms are near 0, giving v90. At 270°, sin is −1, giving
            // 0.5·((v90+v270)−(v90−v270)) = v270.
            double y = (0.5*((value0 + value180) * Math.pow(cosR * cosR, 0.25) +  + term2 +
                    (value90 + value270) * Math.pow(sinR, 4) +  (value90 - value270) * sinR));

            points[j] = i;
            points[j + 1] = y;
            j = j + 2;
        }
        return new PlotData(Unit.ONE, Unit.ONE, false, points);
    }

    public void loadValueLinear(PiecewiseFunction1d value) {
        loadValue(value);
        LWSeries d_loadedSeries = getSeries();
        d_loadedSeries.setName("Linear");
    }

    /**
     * If the semaphore is already held the call returns with no change. The finally block releases
     * the semaphore even if the table update or the calculation throws.
     */
    public void loadValueTrigonometric(PiecewiseFunction1d value) {
        var valLock = getSemaphore();
        var prop = getProp();

        Map<Double, Double> vals = new HashMap<>();

        if(!valLock.tryAcquire()) {
            return;
        }
        try {
            updateTable(value, prop);
            for( var i=0; i< value.entries.length; ++i) {
                vals.put(value.entries[i].x.get(Unit.ONE), value.entries[i].y.get(Unit.ONE));
            }
            PlotData pd = calculateTrigFunction(vals);
            addNewSeries(pd, prop, "Trigonometric");
            // Marks the freshly loaded value as unmodified, so loading by itself does not count as
            // an edit.
            setModified(false);
        } finally {
            valLock.release();
        }
    }

    public void loadValueCubicSpline(PiecewiseFunction1d value) {
        var valLock = getSemaphore();
        var prop = getProp();
        ArrayList<Double> points_x = new ArrayList<>();
        ArrayList<Double> points_y = new ArrayList<>();
        if(!valLock.tryAcquire()) {
            return;
        }
        try {
            updateTable(value, prop);
            for( var i=0; i<value.entries.length; ++i) {
                points_x.add(value.entries[i].x.get(Unit.ONE));
                points_y.add(value.entries[i].y.get(Unit.ONE));
            }
            CubicSpline cs = new CubicSpline(points_x, points_y);
            // Here the sampling range comes from the last entry's x, not from the maximum as in
            // saveValueCubicSpline. The sampling rule is the same: whole x from 0 to
            // ceil(range)−1.
            double xRange = points_x.get(points_x.size()-1);
            double [] points = new double[(int) (Math.ceil(xRange) * 2)];

            int j =0;
            for(double i = 0 ; i < points.length/2.0 ; i ++) {
                points[j] = i;
                points[j + 1] = cs.calculateYValue(i);
                j = j + 2;
            }
            PlotData pd = new PlotData(Unit.ONE, Unit.ONE, false, points);

            addNewSeries(pd, prop, "Cubic Spline");
            setModified(false);
        } finally {
            valLock.release();
        }
    }

    /**
     * Returns true when fewer than two rows have every cell filled. For three rows where one has a
     * null y, the counter reaches 2 and the method returns false.
     */
    private boolean checksForDataSet(Vector<Vector> dataset) {
        int counter = 0;
        for (Vector v : dataset) {
            if (Arrays.stream(v.toArray()).allMatch((i) -> i != null)) {
                counter++;
            }
        }
        return counter < 2;
    }


    public void updateCurve(WindProfile.CurveType type, boolean figure3) {
        var prop = getProp();
        Graph m_graph = getGraph();
        PiecewiseFunction1d func = null;
        String seriesText = "";
        LWSeries d_loadedSeries = getSeries();

        // With fewer than two complete rows there is nothing to draw, so the current series is
        // removed and the method stops.
        if(checksForDataSet(getTableModel().getDataVector())) {
            removeSeries(d_loadedSeries);
            return;
        }
        if(type == WindProfile.CurveType.LINEAR ) {
            func = saveValue();
            seriesText = type.desc;

        } else if(type == WindProfile.CurveType.CUBIC) {
            //Enough points are required for the cubic spline graph to be drawn.
            int numRows = getTableModel().getRowCount();
            // This counts every table row, including rows with empty cells, while the spline
            // itself is fitted only to complete rows.
            if(numRows < type.minPointsReq) {
                return;
            }
            func = saveValueCubicSpline();
            seriesText = type.desc;

        } else if(type == WindProfile.CurveType.TRIG) {
            //Only for figure 3.
            if(!figure3) return;
            func = saveValueTrig();
            seriesText = type.desc;
        }

        // The graph is reset and the new series is registered through setSeries, so later calls to
        // getSeries, such as the one in addNewSeries, see this series.
        m_graph.reset();
        d_loadedSeries = toSeries(m_graph, prop, func, Intl.intl(seriesText), Color.BLUE);
        addSeries(d_loadedSeries);
        setSeries(d_loadedSeries);
    }

    // Natural cubic spline through the given points.
    private static class CubicSpline {
        /**
         * One entry per segment between consecutive knots: a holds y at the segment start (a also
         * keeps one extra entry for the last knot), c is half the second derivative, d is the
         * cubic term, and b is filled in the constructor.
         */
        private final ArrayList<Double> a = new ArrayList<>();
        private final ArrayList<Double> b = new ArrayList<>();
        private final ArrayList<Double> c = new ArrayList<>();
        private final ArrayList<Double> d = new ArrayList<>();
        private final ArrayList<Double> d_xs;
        private final ArrayList<Double> d_ys;

        /**
         * The xs must be strictly increasing, because each gap h divides the slopes, and there
         * must be at least two points. The caller's lists are kept by reference for use in
         * calculateYValue.
         */
        public CubicSpline(ArrayList<Double> xs, ArrayList<Double> ys) {
            int n = xs.size();
            d_xs = xs;
            d_ys = ys;

            for(int i = 0; i<n; i++) {
                a.add(ys.get(i));
            }

            ArrayList<Double> h = diff(xs);
            // Row 0 and row n−1 of A hold only a 1, and the matching rows of B are 0, so the
            // second derivatives at both ends are forced to 0. This is the natural spline end
            // condition.
            Matrix A = calA(h, n);
            Matrix B = calB(ys, h, n);

            //Solves for the second derivatives at each x value.
            Matrix A1 = A.inv();
            Matrix m = A1.mtimes(B);

            // Worked example for the points (0,0), (1,1), (2,0): h = [1,1] and the middle row
            // gives 4·M1 = −12, so M = [0,−3,0]. That yields c = [0,−1.5], d = [−0.5,0.5] and b =
            // [1.5,0]. Evaluating segment 0 at x = 1 gives 0 + 1.5 − 0.5 = 1.
            for(int i = 0; i<n-1 ; i++) {
                c.add(m.getAsDouble(i,0) / 2);
            }
            for(int i = 0; i<n-1 ; i++) {
                b.add(((ys.get(i+1) - ys.get(i)) / h.get(i)) - ((h.get(i)/2) * m.getAsDouble(i, 0) + ((h.get(i)/6)
                        * (m.getAsDouble(i+1, 0) - m.getAsDouble(i, 0)))));
                d.add((m.getAsDouble(i+1, 0) - m.getAsDouble(i, 0)) / (6 * (h.get(i))));
            }
        }

        private ArrayList<Double> diff(ArrayList<Double> x) {
            ArrayList<Double> h = new ArrayList<>();
            for(int i = 0; i < x.size() - 1; i++) {
                h.add(x.get(i+1) - (x.get(i)));
            }
            return h;
        }

        /**
         * Interior row i encodes h[i−1]·M[i−1] + 2(h[i−1]+h[i])·M[i] + h[i]·M[i+1], the continuity
         * condition for the first derivative at knot i.
         */
        private Matrix calA(ArrayList<Double> h, int n) {
            Matrix A = DenseMatrix.Factory.zeros(n, n);
            A.setAsDouble(1.0, 0, 0);
            A.setAsDouble(1.0, n-1, n-1);
            for(int i = 1; i<n-1; i++) {
                A.setAsDouble(2 * (h.get(i-1) + h.get(i)), i, i);
                A.setAsDouble(h.get(i-1), i, i-1);
                A.setAsDouble(h.get(i), i, i+1);
            }
            return A;
        }

        /**
         * Each interior entry is 6 times the change in slope across knot i. The first and last
         * entries stay 0 to match the natural end rows of A.
         */
        private Matrix calB(ArrayList<Double> y, ArrayList<Double> h, int n) {
            Matrix B = DenseMatrix.Factory.zeros(n, 1);
            for(int i = 1; i<n-1; i++) {
                double x;
                x = 6 * (((y.get(i+1) - y.get(i)) / h.get(i) - ((y.get(i) - y.get(i-1)) / h.get(i-1))));
                B.setAsDouble(x, i, 0);
            }
            return B;
        }

        /**
         * Scans every interval and keeps the last one containing x, so at a shared knot the later
         * segment is used; both segments give the same value there. An x outside all intervals
         * keeps index 0 and is evaluated with the first segment's cubic.
         */
        public double calculateYValue(double x) {
            int index = 0;
            for(int i = 0; i < d_xs.size() - 1; i++) {
                if(d_xs.get(i) <= x && x <= d_xs.get(i+1)) {
                    index = i;
                }
            }
            double y = a.get(index) + (b.get(index) * (x - d_xs.get(index))) + (c.get(index) * (x - d_xs.get(index)) * (x - d_xs.get(index)))
                    + (d.get(index) * (x - d_xs.get(index)) * (x - d_xs.get(index)) * (x - d_xs.get(index)));
            return y;
        }
    }
}
