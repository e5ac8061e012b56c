package eltabex.domain.signals;

import java.util.Objects;

/**
 * An output pin of a source, known by its name. Two pins are equal when they are pins of the same kind and
 * name on the same source (the same object).
 */
public abstract class AOutPin implements IOutPin, Cloneable
{
	private static final long serialVersionUID = 1L;

	private ISignalSource d_source;
	private final String d_name;

	protected AOutPin(ISignalSource source, String name)
	{
		d_source = source;
		d_name = name;
	}

	@Override
	public ISignalSource getAttachedSource()
	{
		return d_source;
	}

	/** Attaches the pin to the source. */
	protected void setSource(ISignalSource source)
	{
		d_source = source;
	}

	@Override
	public String getName()
	{
		return d_name;
	}

	@Override
	public Object clone(ISignalSource source)
	{
		try
		{
			AOutPin clone = (AOutPin) super.clone();
			clone.setSource(source);
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass() && ((AOutPin) obj).d_source == d_source
				&& Objects.equals(((AOutPin) obj).d_name, d_name);
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(d_source) * 31 + Objects.hashCode(d_name);
	}

	@Override
	public String toString()
	{
		return d_name;
	}
}
