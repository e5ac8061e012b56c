package eltabex.domain;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The FDS parameters of a record that EltaBex does not model and that are written as the user gave them:
 * parameter name to its value as FDS text (e.g. <tt>BACKGROUND</tt> to <tt>.TRUE.</tt>). Immutable.
 */
public final class CustomFDSProps implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final CustomFDSProps EMPTY = new CustomFDSProps(Collections.emptyMap());

	private final Map<String, String> d_props;

	/** The parameters in the given order. */
	public CustomFDSProps(Map<String, String> props)
	{
		d_props = Collections.unmodifiableMap(new LinkedHashMap<>(props));
	}

	/** Parameter name to FDS value text, in order. */
	public Map<String, String> getProps()
	{
		return d_props;
	}

	public boolean isEmpty()
	{
		return d_props.isEmpty();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof CustomFDSProps other && d_props.equals(other.d_props);
	}

	@Override
	public int hashCode()
	{
		return d_props.hashCode();
	}

	/** The parameters as FDS text: <tt>NAME=value, ...</tt> */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		d_props.forEach((k, v) -> sb.append(sb.length() > 0 ? ", " : "").append(k).append('=').append(v));
		return sb.toString();
	}
}
