package eltabex.util;

import java.util.Comparator;

/**
 * Orders objects by a name taken from each, ignoring case.
 *
 * @param <T> the type of the objects.
 */
public abstract class ANameSorter<T> implements Comparator<T>
{
	/** The name the object is sorted by. */
	protected abstract String getName(T o);

	@Override
	public int compare(T o1, T o2)
	{
		return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(getName(o1)), String.valueOf(getName(o2)));
	}
}
