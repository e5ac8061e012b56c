package evdator.data.value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.PlotData;

/**A 1d function composed of linear segments, defined by several data points.*/
public class PiecewiseFunction1d implements IFunction1d, Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * Stored as given: neither sorted nor copied. Entry.compareTo orders by x when sorting is
	 * needed.
	 */
	public final Entry[] entries;
	
	public PiecewiseFunction1d(Entry... entries) {
		this.entries=entries;
	}
	
	/**
	 * @param xType The unit to attach to the first value of each pair.
	 * @param yType The unit to attach to the second value of each pair.
	 * @param entries Alternating x and y values of the sampled points.
	 * @return The newly created function.
	 */
	public static PiecewiseFunction1d newFunction(Unit xType, Unit yType, double... entries) {
		// With assertions off, an odd count throws ArrayIndexOutOfBoundsException when the last
		// unpaired value is read.
		assert entries.length%2==0;
		Entry[] oentries = new Entry[entries.length/2];
		// m moves by two per pass. E.g. (0, 1, 10, 5) gives the entries (0, 1) and (10, 5).
		for (int m = 0; m < entries.length; ) {
			int ix=m/2;
			double x=entries[m++],y=entries[m++];
			oentries[ix] = new Entry(new UnitDouble(x,xType), new UnitDouble(y,yType));
		}
		return new PiecewiseFunction1d(oentries);
	}
	/**
	 * Same pairing rule as the array form, reading from a list.
	 */
	public static PiecewiseFunction1d newFunction(Unit xType, Unit yType, List<Double> entries) {
		assert entries.size()%2==0;
		Entry[] oentries = new Entry[entries.size()/2];
		for (int m = 0; m < entries.size(); ) {
			int ix=m/2;
			double x=entries.get(m++),y=entries.get(m++);
			oentries[ix] = new Entry(new UnitDouble(x,xType), new UnitDouble(y,yType));
		}
		return new PiecewiseFunction1d(oentries);
	}
	/**
	 * Units come from the values themselves, so each x and y may carry its own unit.
	 */
	public static PiecewiseFunction1d newFunction(UnitDouble... entries) {
		assert entries.length%2==0;
		Entry[] oentries = new Entry[entries.length/2];
		for (int m = 0; m < entries.length; ) {
			int ix=m/2;
			UnitDouble x=entries[m++],y=entries[m++];
			oentries[ix] = new Entry(x,y);
		}
		return new PiecewiseFunction1d(oentries);
	}
	public static PiecewiseFunction1d newFunction(PlotData data) {
		return newFunction(data.ux,data.uy,data.xyValues);
	}
	
	/**
	 * Already piecewise, so the requested unit is ignored and no conversion is done.
	 */
	@Override public PiecewiseFunction1d toPiecewise(Unit unit) {
		return this;
	}
	@Override public int hashCode() {
		return 0x923498f^Arrays.hashCode(entries);
	}
	@Override public boolean equals(Object obj) {
		return obj==this || (obj instanceof PiecewiseFunction1d && Arrays.equals(((PiecewiseFunction1d)obj).entries, entries));
	}

	public static class Entry implements Serializable, Comparable<Entry> {
		static final long serialVersionUID = 1L;
		public final UnitDouble x,y;
		public Entry(UnitDouble x, UnitDouble y) {
			this.x=x;
			this.y=y;
		}
		@Override public boolean equals(Object obj) {
			return obj==this || (obj instanceof Entry && ((Entry)obj).x.equals(x) && ((Entry)obj).y.equals(y));
		}
		@Override public int hashCode() {
			return 0x73f213a8^Objects.hash(x,y);
		}
		/**
		 * Orders by x only, so points sharing an x compare as 0.
		 */
		@Override public int compareTo(Entry o) {
			return x.compareTo(o.x);
		}
	}
}
