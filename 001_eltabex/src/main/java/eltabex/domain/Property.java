package eltabex.domain;

import java.util.Objects;

/**
 * The value of a setting over the objects being edited: one value when they agree, "mixed" when they do not.
 * Immutable.
 *
 * @param <T> the type of the value.
 */
public final class Property<T>
{
	private static final Property<?> MIXED = new Property<>(null, true);

	private final T d_value;
	private final boolean d_mixed;

	private Property(T value, boolean mixed)
	{
		d_value = value;
		d_mixed = mixed;
	}

	/** The one value. */
	public static <T> Property<T> of(T value)
	{
		return new Property<>(value, false);
	}

	/** Objects that do not agree. */
	@SuppressWarnings("unchecked")
	public static <T> Property<T> mixed()
	{
		return (Property<T>) MIXED;
	}

	public boolean isMixed()
	{
		return d_mixed;
	}

	/** The value, or null if mixed. */
	public T get()
	{
		return d_value;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Property<?> p && p.d_mixed == d_mixed && Objects.equals(p.d_value, d_value);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_value, d_mixed);
	}

	@Override
	public String toString()
	{
		return d_mixed ? "<mixed>" : String.valueOf(d_value);
	}
}
