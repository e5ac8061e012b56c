/*
 * Collects into a collection the search hits that are of a given class.
 */
package melvotra.geometry.search;

import java.util.ArrayList;
import java.util.Collection;

/** Collects the found objects of one type. */
public class CollResult<T, E> implements IResult<T>
{
	public final Collection<E> coll;
	private final Class<E> d_type;

	public CollResult(Class<E> type)
	{
		this(new ArrayList<>(), type);
	}

	public CollResult(Collection<E> coll, Class<E> type)
	{
		this.coll = coll;
		d_type = type;
	}

	@Override
	public void mark(T obj, Containment ctmt)
	{
		// OUTSIDE hits and objects of other classes are dropped; the type check makes the cast
		// succeed.
		if (ctmt.positive && d_type.isInstance(obj))
			coll.add(d_type.cast(obj));
	}
}
