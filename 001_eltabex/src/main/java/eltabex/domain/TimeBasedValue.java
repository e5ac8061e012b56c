package eltabex.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * A value that is reached over time: the value and the function ramping up to it. Immutable.
 *
 * @param <T> the type of the value.
 */
public final class TimeBasedValue<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final T val;
	public final TimeFunction func;

	public TimeBasedValue(T val, TimeFunction func)
	{
		this.val = val;
		this.func = func != null ? func : TimeFunction.newDefault();
	}

	/** The value itself: it cannot change. */
	@Override
	public TimeBasedValue<T> clone()
	{
		return this;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof TimeBasedValue<?> tbv && Objects.equals(tbv.val, val) && tbv.func.equals(func);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(val, func);
	}
}
