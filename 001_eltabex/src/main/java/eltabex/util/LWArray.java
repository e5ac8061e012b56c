package eltabex.util;

import java.lang.reflect.Array;

/**
 * A light-weight array for fields that usually hold one element: a one-element array is kept as the
 * element itself, an empty or null array as null.
 */
public final class LWArray
{
	private LWArray()
	{
	}

	/** The stored form of the array. */
	public static Object newArray(Object[] array)
	{
		if (array == null || array.length == 0)
		{
			return null;
		}
		return array.length == 1 ? array[0] : array.clone();
	}

	/** The array back from its stored form. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Object stored, Class<T> type)
	{
		if (stored == null)
		{
			return (T[]) Array.newInstance(type, 0);
		}
		if (stored.getClass().isArray())
		{
			return ((T[]) stored).clone();
		}
		T[] array = (T[]) Array.newInstance(type, 1);
		array[0] = type.cast(stored);
		return array;
	}
}
