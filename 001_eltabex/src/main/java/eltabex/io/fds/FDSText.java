package eltabex.io.fds;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The text of FDS input values: writing values and reading the values of a parameter. */
public final class FDSText
{
	private FDSText()
	{
	}

	/** A value written as FDS text: strings quoted, logicals as <tt>.TRUE.</tt>, lists comma-separated. */
	public static String format(Object value, int precision)
	{
		if (value instanceof FDSRenderRecord.Raw raw)
		{
			return raw.text();
		}
		if (value instanceof String s)
		{
			return quote(s);
		}
		if (value instanceof Boolean b)
		{
			return b ? ".TRUE." : ".FALSE.";
		}
		if (value instanceof Integer || value instanceof Long || value instanceof Short)
		{
			return value.toString();
		}
		if (value instanceof Number n)
		{
			return formatReal(n.doubleValue(), precision);
		}
		if (value instanceof double[] a)
		{
			List<String> parts = new ArrayList<>();
			for (double d : a)
			{
				parts.add(formatReal(d, precision));
			}
			return String.join(",", parts);
		}
		if (value instanceof int[] a)
		{
			List<String> parts = new ArrayList<>();
			for (int i : a)
			{
				parts.add(Integer.toString(i));
			}
			return String.join(",", parts);
		}
		if (value instanceof boolean[] a)
		{
			List<String> parts = new ArrayList<>();
			for (boolean b : a)
			{
				parts.add(format(b, precision));
			}
			return String.join(",", parts);
		}
		if (value instanceof Object[] a)
		{
			return format(List.of(a), precision);
		}
		if (value instanceof Collection<?> c)
		{
			List<String> parts = new ArrayList<>();
			for (Object o : c)
			{
				parts.add(format(o, precision));
			}
			return String.join(",", parts);
		}
		return quote(String.valueOf(value));
	}

	/** The string in single quotes (a quote in it is written as a double quote, which FDS cannot read). */
	public static String quote(String s)
	{
		return "'" + s.replace('\'', '"') + "'";
	}

	/** A real number with the given significant digits, e.g. <tt>1.5</tt>, <tt>0.0</tt>, <tt>2.5E-07</tt>. */
	public static String formatReal(double v, int precision)
	{
		if (Double.isNaN(v) || Double.isInfinite(v))
		{
			return v > 0 ? "1.0E20" : v < 0 ? "-1.0E20" : "0.0";
		}
		if (v == 0)
		{
			return "0.0";
		}
		BigDecimal bd = new BigDecimal(v).round(new MathContext(Math.max(1, precision))).stripTrailingZeros();
		double abs = Math.abs(v);
		String s;
		if (abs >= 1e-4 && abs < 1e9)
		{
			s = bd.toPlainString();
			if (s.indexOf('.') < 0)
			{
				s += ".0";
			}
		}
		else
		{
			BigDecimal unscaled = new BigDecimal(bd.unscaledValue());
			int digits = unscaled.precision();
			int exp = digits - 1 - bd.scale();
			String mantissa = unscaled.movePointLeft(digits - 1).toPlainString();
			if (mantissa.indexOf('.') < 0)
			{
				mantissa += ".0";
			}
			s = mantissa + "E" + exp;
		}
		return s;
	}

	/**
	 * The values of a parameter's value text: strings (quoted in the text), Booleans (<tt>.TRUE.</tt>,
	 * <tt>T</tt>, ...), Doubles, and the text of anything else; <tt>n*value</tt> repeats a value.
	 */
	public static List<Object> parseValues(String text)
	{
		List<Object> values = new ArrayList<>();
		int m = 0;
		int n = text.length();
		while (m < n)
		{
			char c = text.charAt(m);
			if (c == ',' || Character.isWhitespace(c))
			{
				m++;
				continue;
			}
			int repeat = 1;
			int star = findRepeatStar(text, m);
			if (star > 0)
			{
				repeat = Integer.parseInt(text.substring(m, star).trim());
				m = star + 1;
				if (m >= n)
				{
					break;
				}
				c = text.charAt(m);
			}
			Object value;
			if (c == '\'' || c == '"')
			{
				int end = text.indexOf(c, m + 1);
				if (end < 0)
				{
					end = n;
				}
				value = text.substring(m + 1, end);
				m = end + 1;
			}
			else
			{
				int end = m;
				while (end < n && text.charAt(end) != ',' && !Character.isWhitespace(text.charAt(end)))
				{
					end++;
				}
				value = parseWord(text.substring(m, end));
				m = end;
			}
			for (int r = 0; r < repeat; r++)
			{
				values.add(value);
			}
		}
		return values;
	}

	/** The index of the star of a repeat count <tt>n*</tt> at the position, or -1. */
	private static int findRepeatStar(String text, int start)
	{
		int m = start;
		while (m < text.length() && Character.isDigit(text.charAt(m)))
		{
			m++;
		}
		return m > start && m < text.length() && text.charAt(m) == '*' ? m : -1;
	}

	/** An unquoted value: a logical, a number, or else the text itself. */
	public static Object parseWord(String word)
	{
		String w = word.trim().toUpperCase();
		switch (w)
		{
			case ".TRUE.", ".T.", "T", "TRUE":
				return Boolean.TRUE;
			case ".FALSE.", ".F.", "F", "FALSE":
				return Boolean.FALSE;
			default:
				break;
		}
		try
		{
			return Double.parseDouble(w.replace('D', 'E'));
		}
		catch (NumberFormatException e)
		{
			return word.trim();
		}
	}
}
