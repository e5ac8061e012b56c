/*
 * Stand-in for the old JScience units API (org.jscience.physics.units.Unit), which no registry serves.
 * Only the members the project calls; the unit arithmetic and conversions are handed on to JScience 4
 * (javax.measure.unit).
 */
package org.jscience.physics.units;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.measure.converter.UnitConverter;
import javax.measure.unit.UnitFormat;

public class Unit<Q> implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The dimensionless unit. */
	public static final Unit<?> ONE = new Unit<>(javax.measure.unit.Unit.ONE);

	/** The labels that JScience 4 does not take. */
	private static final Map<javax.measure.unit.Unit<?>, String> s_otherLabels = new ConcurrentHashMap<>();

	private final javax.measure.unit.Unit<?> d_unit;

	Unit(javax.measure.unit.Unit<?> unit)
	{
		d_unit = unit;
	}

	/** The JScience 4 unit this one hands its work on to. */
	public javax.measure.unit.Unit<?> getJsr275Unit()
	{
		return d_unit;
	}

	public Unit<?> pow(int n)
	{
		return new Unit<>(d_unit.pow(n));
	}

	public Unit<?> root(int n)
	{
		return new Unit<>(d_unit.root(n));
	}

	public Unit<?> times(Unit<?> that)
	{
		return new Unit<>(d_unit.times(that.d_unit));
	}

	public Unit<?> times(double factor)
	{
		return new Unit<>(d_unit.times(factor));
	}

	public Unit<?> multiply(Unit<?> that)
	{
		return times(that);
	}

	public Unit<?> multiply(double factor)
	{
		return times(factor);
	}

	public Unit<?> divide(Unit<?> that)
	{
		return new Unit<>(d_unit.divide(that.d_unit));
	}

	public Unit<?> divide(double divisor)
	{
		return new Unit<>(d_unit.divide(divisor));
	}

	public Unit<?> plus(double offset)
	{
		return new Unit<>(d_unit.plus(offset));
	}

	/** A unit of the same dimension as this system unit, told apart from it by its own symbol. */
	public Unit<?> alternate(String symbol)
	{
		return new Unit<>(d_unit.alternate(symbol));
	}

	/**
	 * Gives this unit the label it is shown with, and returns it. JScience 4 takes only identifiers as
	 * labels (not e.g. "1/ft"); the others are kept here, and shown for this unit alone.
	 */
	@Deprecated
	public Unit<?> label(String label)
	{
		try
		{
			UnitFormat.getInstance().label(d_unit, label);
		}
		catch (IllegalArgumentException e)
		{
			s_otherLabels.put(d_unit, label);
		}
		return this;
	}

	public Unit<?> getSystemUnit()
	{
		return new Unit<>(d_unit.getStandardUnit());
	}

	public boolean isCompatible(Unit<?> that)
	{
		return that != null && d_unit.isCompatible(that.d_unit);
	}

	public Converter getConverterTo(Unit<?> that)
	{
		UnitConverter cvt = d_unit.getConverterTo(that.d_unit);
		return new Converter(cvt);
	}

	public static Unit<?> valueOf(CharSequence symbol)
	{
		return new Unit<>(javax.measure.unit.Unit.valueOf(symbol));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Unit<?> u && d_unit.equals(u.d_unit);
	}

	@Override
	public int hashCode()
	{
		return d_unit.hashCode();
	}

	@Override
	public String toString()
	{
		return s_otherLabels.getOrDefault(d_unit, d_unit.toString());
	}
}
