package melvotra.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * Formatting and parsing of numbers and values with units in the current locale: a value with a
 * unit reads "value symbol". Numbers are shown with up to a number of decimals (4 by default),
 * very small and very large ones in scientific notation.
 */
public final class Global {
	/** The decimals shown when none are given. */
	public static final int DEFAULT_DECIMALS = 4;

	private static Locale s_locale = Locale.getDefault();

	private Global() {
	}

	/** Sets the locale numbers are formatted and parsed in. */
	public static synchronized void setLocale(Locale locale) {
		s_locale = locale;
	}

	private static synchronized Locale getLocale() {
		return s_locale;
	}

	public static String format(double v) {
		return format(v, DEFAULT_DECIMALS);
	}

	/** The number with up to the given decimals; below 0.001 or from 1e9 on, in scientific notation (with that many decimals). */
	public static String format(double v, int decimals) {
		final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(getLocale());
		final double a = Math.abs(v);
		final boolean sci = a != 0 && !Double.isInfinite(a) && (a < 1e-3 || a >= 1e9);
		final DecimalFormat fmt = sci
			? new DecimalFormat("0." + "#".repeat(Math.max(1, decimals)) + "E0", symbols)
			: new DecimalFormat(decimals > 0 ? "0." + "#".repeat(decimals) : "0", symbols);
		final String s = fmt.format(v);
		return s.equals("-0") ? "0" : s;
	}

	/** The number followed by the unit's symbol. */
	public static String format(double v, Unit<?> unit) {
		return withUnit(format(v), unit);
	}

	public static String format(UnitDouble<?> v) {
		return format(v, v.getUnit(), DEFAULT_DECIMALS);
	}

	/** The value in the given unit, followed by its symbol. */
	public static String format(UnitDouble<?> v, Unit<?> unit) {
		return format(v, unit, DEFAULT_DECIMALS);
	}

	/** The value in the given unit with up to the given decimals, followed by the unit's symbol. */
	public static String format(UnitDouble<?> v, Unit<?> unit, int decimals) {
		return withUnit(format(v.getValue(unit), decimals), unit);
	}

	private static String withUnit(String num, Unit<?> unit) {
		final String symbol = unit == null ? "" : unit.toString();
		return symbol.isEmpty() ? num : num + " " + symbol;
	}

	/**
	 * Reads a number, optionally followed by a unit symbol; without a symbol the value is in the
	 * given unit.
	 */
	public static UnitDouble parseUnitDouble(String text, Unit<?> unit) throws ParseException {
		// DecimalFormat reads an exponent only as "E" followed by digits
		final String t = text.trim().replaceFirst("(?<=\\d)[eE]\\+?(?=-?\\d)", "E");
		final NumberFormat fmt = NumberFormat.getNumberInstance(getLocale());
		fmt.setGroupingUsed(false);
		final ParsePosition pos = new ParsePosition(0);
		final Number num = fmt.parse(t, pos);
		if(num == null) {
			throw new ParseException(text, pos.getErrorIndex());
		}
		final String rest = t.substring(pos.getIndex()).trim();
		if(rest.isEmpty()) {
			return new UnitDouble(num.doubleValue(), unit);
		}
		try {
			return new UnitDouble(num.doubleValue(), Unit.valueOf(rest));
		} catch(IllegalArgumentException e) {
			throw new ParseException(text, pos.getIndex());
		}
	}
}
