package melvotra.units;

import java.io.Serializable;
import java.text.NumberFormat;

import org.jscience.physics.units.Unit;

/**
 * An immutable value together with the unit it is given in. Values of compatible units convert
 * into each other; arithmetic and comparison work in the unit of the left-hand value.
 * @param <Q> The quantity measured (informative only).
 */
public class UnitDouble<Q> implements Serializable, Comparable<UnitDouble<?>>
{
	private static final long serialVersionUID = 1L;

	private final double d_value;
	private final Unit<?> d_unit;

	public UnitDouble(double value, Unit<?> unit)
	{
		d_value = value;
		d_unit = unit;
	}

	/** Converts the value <tt>v</tt> given in <tt>from</tt> to the unit <tt>to</tt>. */
	public static double convert(double v, Unit<?> from, Unit<?> to)
	{
		if (from == to || from.equals(to))
			return v;
		return from.getConverterTo(to).convert(v);
	}

	/** The value <tt>v</tt>, given in <tt>from</tt>, as a UnitDouble in the unit <tt>to</tt>. */
	public static UnitDouble from(double v, Unit<?> from, Unit<?> to)
	{
		return new UnitDouble(convert(v, from, to), to);
	}

	/** The greater of the two (the first when they are equal). */
	public static UnitDouble max(UnitDouble a, UnitDouble b)
	{
		return a.compareTo(b) >= 0 ? a : b;
	}

	public Unit getUnit()
	{
		return d_unit;
	}

	/** The value in the given unit. */
	public double getValue(Unit<?> unit)
	{
		return convert(d_value, d_unit, unit);
	}

	/** The value in the given unit (same as {@link #getValue(Unit)}). */
	public double get(Unit<?> unit)
	{
		return getValue(unit);
	}

	/** The value in this value's own unit. */
	public double getValueNoUnit()
	{
		return d_value;
	}

	/** The stored number, in this value's own unit. */
	public double getRawValue()
	{
		return d_value;
	}

	/** This value in the given unit. */
	public UnitDouble convert(Unit<?> unit)
	{
		return unit.equals(d_unit) ? this : new UnitDouble(getValue(unit), unit);
	}

	public UnitDouble add(UnitDouble other)
	{
		return new UnitDouble(d_value + other.getValue(d_unit), d_unit);
	}

	public UnitDouble sub(UnitDouble other)
	{
		return new UnitDouble(d_value - other.getValue(d_unit), d_unit);
	}

	/** The absolute difference of the two values, in this value's unit. */
	public UnitDouble diff(UnitDouble other)
	{
		return sub(other).abs();
	}

	/**
	 * The product; a factor of a compatible unit is first converted to this unit (m * cm gives m^2).
	 */
	public UnitDouble multiply(UnitDouble other)
	{
		if (other.d_unit.isCompatible(d_unit))
			return new UnitDouble(d_value * other.getValue(d_unit), d_unit.times(d_unit));
		return new UnitDouble(d_value * other.d_value, d_unit.times(other.d_unit));
	}

	/** The quotient; a divisor of a compatible unit is first converted to this unit (m / cm gives 1). */
	public UnitDouble divide(UnitDouble other)
	{
		if (other.d_unit.isCompatible(d_unit))
			return new UnitDouble(d_value / other.getValue(d_unit), d_unit.divide(d_unit));
		return new UnitDouble(d_value / other.d_value, d_unit.divide(other.d_unit));
	}

	/** The n-th root of value and unit (the square root of an area is a length). */
	public UnitDouble root(int n)
	{
		return new UnitDouble(n == 2 ? Math.sqrt(d_value) : Math.pow(d_value, 1.0 / n), d_unit.root(n));
	}

	public UnitDouble scale(double factor)
	{
		return new UnitDouble(d_value * factor, d_unit);
	}

	public UnitDouble negate()
	{
		return new UnitDouble(-d_value, d_unit);
	}

	public UnitDouble abs()
	{
		return d_value < 0 ? negate() : this;
	}

	@Override
	public int compareTo(UnitDouble<?> other)
	{
		return Double.compare(d_value, other.getValue(d_unit));
	}

	/** True when this value is less than <tt>other</tt> by more than <tt>eps</tt> (in this unit). */
	public boolean lt(UnitDouble other, double eps)
	{
		return d_value < other.getValue(d_unit) - eps;
	}

	/** True when this value is greater than <tt>other</tt> by more than <tt>eps</tt> (in this unit). */
	public boolean gt(UnitDouble other, double eps)
	{
		return d_value > other.getValue(d_unit) + eps;
	}

	/** True when the values differ by no more than <tt>eps</tt> (in this unit). */
	public boolean epsilonEquals(UnitDouble other, double eps)
	{
		return Math.abs(d_value - other.getValue(d_unit)) <= eps;
	}

	/** The value formatted by <tt>fmt</tt>, followed by the unit's symbol. */
	public String format(NumberFormat fmt)
	{
		String u = d_unit.toString();
		return u.isEmpty() ? fmt.format(d_value) : fmt.format(d_value) + " " + u;
	}

	/** Equal when the units are equal and so are the values. */
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof UnitDouble<?> o && d_unit.equals(o.d_unit)
				&& Double.doubleToLongBits(d_value) == Double.doubleToLongBits(o.d_value);
	}

	@Override
	public int hashCode()
	{
		return 31 * d_unit.hashCode() + Double.hashCode(d_value);
	}

	@Override
	public String toString()
	{
		String u = d_unit.toString();
		return u.isEmpty() ? Double.toString(d_value) : d_value + " " + u;
	}
}
