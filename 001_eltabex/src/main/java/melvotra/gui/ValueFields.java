/*
 * Builds ValueFields for doubles, integers and values with units: every udFld overload funnels
 * into udFld(value, filter, src), which pairs a UnitDoubleFormat over the unit source with the
 * start value and an optional filter, while doubleFld and intFld do the same with DoubleFormat and
 * IntFormat. Overloads given a bare Unit and no source wrap it in a FixedUnitSrc, so the field
 * keeps showing that unit. A range always becomes the field's filter, and a start value of zero is
 * passed through a unit range's clampValue or, for plain numbers, replaced by null when the range
 * rejects it. setUnitSource switches an existing field to another unit source.
 */
package melvotra.gui;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.util.function.Predicate;

import javax.swing.text.DefaultFormatterFactory;

import org.jscience.physics.units.Unit;

import melvotra.gui.format.AFormat;
import melvotra.gui.format.UnitDoubleFormat;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

/**
 * Factories of {@link ValueField}s: numbers, whole numbers, and values with
 * units. A value with units is shown in the unit of its unit source (e.g. the
 * length unit of the current unit system); a range becomes the field's filter.
 */
public class ValueFields {
	protected ValueFields() {
	}

	// ---- values with units

	public static ValueField<UnitDouble> udFld(IUnitSrc src) {
		// Zero in the source's current unit and no filter, so every value is accepted.
		return udFld(new UnitDouble(0, src.getUnit()), (Predicate<UnitDouble>)null, src);
	}

	public static ValueField<UnitDouble> udFld(IUnitSrc src, UnitDoubleVR range) {
		// The start value is zero in the source's unit passed through range.clampValue, and the
		// range itself becomes the filter.
		return udFld(range.clampValue(new UnitDouble(0, src.getUnit())), range, src);
	}

	public static ValueField<UnitDouble> udFld(UnitDouble value, IUnitSrc src) {
		return udFld(value, (Predicate<UnitDouble>)null, src);
	}

	public static ValueField<UnitDouble> udFld(double value, Unit unit, IUnitSrc src) {
		return udFld(new UnitDouble(value, unit), (Predicate<UnitDouble>)null, src);
	}

	public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit unit, IUnitSrc src) {
		// The plain range is turned into a unit range in unit before it serves as the filter.
		return udFld(new UnitDouble(value, unit), UnitDoubleVR.from(range, unit), src);
	}

	public static ValueField<UnitDouble> udFld(DoubleVR range, Unit unit, IUnitSrc src) {
		final UnitDoubleVR udRange = UnitDoubleVR.from(range, unit);
		return udFld(udRange.clampValue(new UnitDouble(0, unit)), udRange, src);
	}

	public static ValueField<UnitDouble> udFld(DoubleVR range, Unit unit) {
		// A FixedUnitSrc holding unit makes the field display values in that unit rather than in a
		// unit that can change.
		return udFld(range, unit, new FixedUnitSrc(unit));
	}

	public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit unit) {
		return udFld(value, range, unit, new FixedUnitSrc(unit));
	}

	public static ValueField<UnitDouble> udFld(UnitDoubleVR range, Unit unit) {
		return udFld(range.clampValue(new UnitDouble(0, unit)), range, new FixedUnitSrc(unit));
	}

	public static ValueField<UnitDouble> udFld(UnitDouble value, UnitDoubleVR range) {
		return udFld(value, range, new FixedUnitSrc(value.getUnit()));
	}

	/**
	 * @param filter The values accepted (null: all).
	 */
	public static ValueField<UnitDouble> udFld(UnitDouble value, Predicate<UnitDouble> filter, IUnitSrc src) {
		// Every udFld overload ends here; the format takes its display unit from src.
		final ValueField<UnitDouble> fld = new ValueField<>(new UnitDoubleFormat(src), value);
		fld.setFilter(filter);
		return fld;
	}

	/** Show the values of <tt>field</tt> in the unit of <tt>src</tt> from now on. */
	public static void setUnitSource(ValueField<UnitDouble> field, IUnitSrc src) {
		// Value and filter are read before the formatter factory is replaced and set back
		// afterwards, so the field keeps both and shows the value through the new format in the
		// unit of src.
		final Object value = field.getValue();
		final Predicate<UnitDouble> filter = field.getFilter();
		field.setFormatterFactory(new DefaultFormatterFactory(new guiFormattedFld.Formatter<>(new UnitDoubleFormat(src))));
		field.setFilter(filter);
		field.setValue(value);
	}

	// ---- numbers

	public static ValueField<Double> doubleFld() {
		return doubleFld(0.0, null);
	}

	public static ValueField<Double> doubleFld(double value) {
		return doubleFld(value, null);
	}

	public static ValueField<Double> doubleFld(DoubleVR range) {
		// When range.test rejects 0 the field starts empty (null) instead of holding a value
		// outside the range.
		return doubleFld(range.test(0.0) ? 0.0 : null, range);
	}

	/** @param range Accepted values (null: all). */
	public static ValueField<Double> doubleFld(Double value, DoubleVR range) {
		final ValueField<Double> fld = new ValueField<>(new DoubleFormat(), value);
		fld.setFilter(range);
		return fld;
	}

	public static ValueField<Integer> intFld(IntVR range) {
		// As for doubleFld(range): 0 if the range accepts it, else null.
		return intFld(range.test(0) ? 0 : null, range);
	}

	/** @param range Accepted values (null: all). */
	public static ValueField<Integer> intFld(Integer value, IntVR range) {
		final ValueField<Integer> fld = new ValueField<>(new IntFormat(), value);
		fld.setFilter(range);
		return fld;
	}

	/** The format of a field's values (e.g. to give some values an alias). */
	public static <T> AFormat<T> getFormat(ValueField<T> field) {
		return field.getFormat();
	}

	/** Numbers shown with up to 10 significant digits. */
	static class DoubleFormat extends AFormat<Double> {
		private static final long serialVersionUID = 1L;

		@Override
		protected String toString(Double val) {
			if(val == null)
				return "";
			if(val.isNaN() || val.isInfinite())
				return val.toString();
			// Rounds to 10 significant digits and drops trailing zeros; e.g. 123456.789 ends with
			// precision 9 and scale 3, and 0.0 ends as 0.
			final BigDecimal d = new BigDecimal(val).round(new MathContext(10)).stripTrailingZeros();
			// exp is the decimal exponent of the leading digit: 123456.789 gives 9 - 3 - 1 = 5,
			// and 0.00001234 (precision 4, scale 8) gives 4 - 8 - 1 = -5.
			final int exp = d.precision() - d.scale() - 1;
			// Exponents from -4 to 9 print plainly, e.g. 123456.789; outside that BigDecimal's
			// scientific form is used, so 0.00001234 becomes 1.234E-5 and 1e10 becomes 1E+10.
			return (exp < -4 || exp > 9 ? d.toString() : d.toPlainString());
		}

		@Override
		protected Double parse(String text) throws ParseException {
			try {
				// Double.valueOf also reads the scientific forms, NaN and Infinity that toString
				// produces, so displayed text parses back.
				return Double.valueOf(text);
			} catch(NumberFormatException e) {
				// Any unreadable text becomes a ParseException at offset 0, the exception by which
				// a formatter rejects an entry.
				throw new ParseException(text, 0);
			}
		}
	}

	/** Whole numbers. */
	static class IntFormat extends AFormat<Integer> {
		private static final long serialVersionUID = 1L;

		@Override
		protected String toString(Integer val) {
			return (val == null ? "" : val.toString());
		}

		@Override
		protected Integer parse(String text) throws ParseException {
			try {
				// Decimals and numbers outside the int range, e.g. 2147483648, fail here and end
				// as a ParseException.
				return Integer.valueOf(text);
			} catch(NumberFormatException e) {
				throw new ParseException(text, 0);
			}
		}
	}

	/** A unit source whose unit is set by its owner. */
	static class FixedUnitSrc implements IUnitSrc {
		/**
		 * Keeps the observers registered on this source; setUnit hands the new unit to them.
		 */
		private final ObservableProxy d_observers = new ObservableProxy(this);
		private Unit d_unit;

		FixedUnitSrc(Unit unit) {
			d_unit = unit;
		}

		@Override
		public Unit getUnit() {
			return d_unit;
		}

		void setUnit(Unit unit) {
			d_unit = unit;
			d_observers.modified(unit);
		}

		@Override
		public void addObserver(IObserver observer, boolean weakRef) {
			d_observers.addObserver(observer, weakRef);
		}

		@Override
		public void deleteObserver(IObserver observer) {
			d_observers.deleteObserver(observer);
		}
	}
}
