package eltabex.io.fds;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * What one FDS namelist group (a record type such as <tt>OBST</tt>) may hold: its parameters, each with
 * the type of its value, its FDS default and, for dimensioned values, its FDS unit.
 */
public class FDSRecordSpec
{
	/**
	 * One parameter of a record type.
	 *
	 * @param <T> the type of the value: String, Double, Integer, Boolean or UnitDouble.
	 */
	public static class Field<T>
	{
		public final String name;
		public final Class<T> clazz;
		/** The FDS default, or null if there is none. */
		public final T initialValue;

		public Field(String name, Class<T> clazz, T initialValue)
		{
			this.name = name;
			this.clazz = clazz;
			this.initialValue = initialValue;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/** A parameter holding a value of a physical quantity, written in the FDS unit. */
	public static class UnitDoubleFld extends Field<UnitDouble>
	{
		/** The unit FDS reads the value in. */
		public final Unit<?> unit;

		public UnitDoubleFld(String name, Unit<?> unit, Double initialValue)
		{
			super(name, UnitDouble.class, initialValue == null ? null : new UnitDouble(initialValue, unit));
			this.unit = unit;
		}
	}

	/** The record type's name, e.g. <tt>SURF</tt>. */
	public final String name;
	/** The parameters by name, in the order they were given. */
	public final Map<String, Field<?>> fields;

	public FDSRecordSpec(String name, Field<?>... fields)
	{
		this.name = name;
		Map<String, Field<?>> map = new LinkedHashMap<>();
		for (Field<?> f : fields)
		{
			map.put(f.name, f);
		}
		this.fields = Collections.unmodifiableMap(map);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
