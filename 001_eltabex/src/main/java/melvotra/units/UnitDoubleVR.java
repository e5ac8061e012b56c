package melvotra.units;

import java.io.Serializable;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import melvotra.util.DoubleVR;

/**
 * A range of valid values, with its bounds given in a unit; each bound is open or closed, and may be
 * infinite. A value of any compatible unit is tested against the bounds converted to its unit.
 */
public class UnitDoubleVR implements Predicate<UnitDouble>, Serializable
{
	private static final long serialVersionUID = 1L;

	/** The range that accepts every value. */
	public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
			Unit.ONE, true, true);

	private final double d_min, d_max;
	private final Unit<?> d_unit;
	private final boolean d_minInclusive, d_maxInclusive;

	public UnitDoubleVR(double min, double max, Unit<?> unit, boolean minInclusive, boolean maxInclusive)
	{
		d_min = min;
		d_max = max;
		d_unit = unit;
		d_minInclusive = minInclusive;
		d_maxInclusive = maxInclusive;
	}

	public static UnitDoubleVR unbounded()
	{
		return UNBOUNDED;
	}

	/** The values above <tt>min</tt>, and <tt>min</tt> itself when <tt>inclusive</tt>. */
	public static UnitDoubleVR above(double min, Unit<?> unit, boolean inclusive)
	{
		return new UnitDoubleVR(min, Double.POSITIVE_INFINITY, unit, inclusive, true);
	}

	/** The values greater than or equal to <tt>min</tt>. */
	public static UnitDoubleVR ge(double min, Unit<?> unit)
	{
		return above(min, unit, true);
	}

	public static UnitDoubleVR between(double min, double max, Unit<?> unit, boolean minInclusive, boolean maxInclusive)
	{
		return new UnitDoubleVR(min, max, unit, minInclusive, maxInclusive);
	}

	/** The range of plain numbers <tt>range</tt>, taken as values in <tt>unit</tt>. */
	public static UnitDoubleVR from(DoubleVR range, Unit<?> unit)
	{
		return new UnitDoubleVR(range.getMin(), range.getMax(), unit, range.isMinInclusive(), range.isMaxInclusive());
	}

	/** The values between <tt>min</tt> and <tt>max</tt>, in the unit of <tt>min</tt>. */
	public static UnitDoubleVR between(UnitDouble min, UnitDouble max, boolean minInclusive, boolean maxInclusive)
	{
		return new UnitDoubleVR(min.getValueNoUnit(), max.getValue(min.getUnit()), min.getUnit(), minInclusive,
				maxInclusive);
	}

	private boolean isUnbounded()
	{
		return d_min == Double.NEGATIVE_INFINITY && d_max == Double.POSITIVE_INFINITY;
	}

	/** True when <tt>v</tt> lies in this range (a null value does not). */
	@Override
	public boolean test(UnitDouble v)
	{
		if (v == null)
			return false;
		if (isUnbounded())
			return true;
		double x = v.getValue(d_unit);
		return (d_minInclusive ? x >= d_min : x > d_min) && (d_maxInclusive ? x <= d_max : x < d_max);
	}

	/**
	 * <tt>v</tt> itself when it lies in this range, otherwise the nearest value in it (just inside an open
	 * bound), in the unit of <tt>v</tt>.
	 */
	public UnitDouble clampValue(UnitDouble v)
	{
		if (test(v))
			return v;
		double x = v.getValue(d_unit);
		double c = x <= d_min ? (d_minInclusive ? d_min : Math.nextUp(d_min)) : (d_maxInclusive ? d_max : Math.nextDown(d_max));
		return UnitDouble.from(c, d_unit, v.getUnit());
	}

	/** The range written as an interval, e.g. "(0, ∞) m". */
	@Override
	public String toString()
	{
		String u = d_unit.toString();
		return (d_minInclusive ? "[" : "(") + bound(d_min) + ", " + bound(d_max) + (d_maxInclusive ? "]" : ")")
				+ (u.isEmpty() ? "" : " " + u);
	}

	private static String bound(double b)
	{
		return Double.isInfinite(b) ? (b < 0 ? "-∞" : "∞") : Double.toString(b);
	}
}
