package eltabex.io.fds;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltabex.domain.CustomFDSProps;
import eltabex.io.fds.v6.FDS6Const;

import melvotra.units.UnitDouble;

/**
 * One FDS record being written: its type (namelist group) and its parameters in order, each a value
 * (String, Boolean, Integer, Double, an array or list of those) or FDS text given as is ({@link Raw}).
 */
public class FDSRenderRecord
{
	/** A value given as FDS text (custom parameters). */
	public record Raw(String text)
	{
	}

	private final String d_type;
	private final Map<String, Object> d_params = new LinkedHashMap<>();

	/** @param type the namelist group, e.g. <tt>DEVC</tt>. */
	public FDSRenderRecord(String type)
	{
		d_type = type;
	}

	public String getType()
	{
		return d_type;
	}

	/** What records of this type may hold (null for a type EltaBex has no spec of). */
	public FDSRecordSpec getSpec()
	{
		return FDS6Const.getRecordSpecs().get(d_type);
	}

	/** Sets the parameter (a null value leaves it out); the record, for chaining. */
	public FDSRenderRecord set(String key, Object value)
	{
		if (value != null)
		{
			d_params.put(key, value);
		}
		else
		{
			d_params.remove(key);
		}
		return this;
	}

	/** Sets the parameter to the value if it differs from FDS's default. */
	public FDSRenderRecord setIfNot(String key, Object value, Object fdsDefault)
	{
		if (value != null && !value.equals(fdsDefault))
		{
			d_params.put(key, value);
		}
		return this;
	}

	/** Sets the parameter to FDS text. */
	public FDSRenderRecord setRaw(String key, String text)
	{
		d_params.put(key, new Raw(text));
		return this;
	}

	/** Adds the custom parameters (a custom one replaces a parameter of the same name). */
	public FDSRenderRecord addCustomProps(CustomFDSProps props)
	{
		if (props != null)
		{
			props.getProps().forEach(this::setRaw);
		}
		return this;
	}

	/** The value set for the parameter, or null. */
	public Object get(String key)
	{
		return d_params.get(key);
	}

	/**
	 * The value of the parameter for comparing: one String, Boolean or Double (the first of several; a
	 * UnitDouble in the FDS unit for a parameter of a physical quantity), FDS text read as such a value;
	 * null if not set.
	 */
	public Object getValue(String key)
	{
		Object v = d_params.get(key);
		if (v instanceof Raw raw)
		{
			List<Object> values = FDSText.parseValues(raw.text());
			v = values.isEmpty() ? null : values.get(0);
		}
		if (v instanceof double[] a)
		{
			return a.length > 0 ? a[0] : null;
		}
		if (v instanceof int[] a)
		{
			return a.length > 0 ? (double) a[0] : null;
		}
		if (v instanceof Object[] a)
		{
			return a.length > 0 ? a[0] : null;
		}
		if (v instanceof List<?> l)
		{
			return l.isEmpty() ? null : l.get(0);
		}
		if (v instanceof Number n)
		{
			FDSRecordSpec spec = getSpec();
			FDSRecordSpec.Field<?> field = spec == null ? null : spec.fields.get(key);
			if (field instanceof FDSRecordSpec.UnitDoubleFld udf)
			{
				return new UnitDouble(n.doubleValue(), udf.unit);
			}
			return n.doubleValue();
		}
		return v;
	}

	/** The parameters in order. */
	public Map<String, Object> getParams()
	{
		return Collections.unmodifiableMap(d_params);
	}

	/** The record as FDS text: <tt>&amp;TYPE KEY=value, .../</tt> */
	public String toFDS(FDSRenderProps props)
	{
		StringBuilder sb = new StringBuilder("&").append(d_type);
		boolean first = true;
		for (Map.Entry<String, Object> e : d_params.entrySet())
		{
			sb.append(first ? " " : ", ").append(e.getKey()).append('=').append(FDSText.format(e.getValue(), props.getPrecision()));
			first = false;
		}
		return sb.append("/").toString();
	}

	@Override
	public String toString()
	{
		return toFDS(new FDSRenderProps());
	}
}
