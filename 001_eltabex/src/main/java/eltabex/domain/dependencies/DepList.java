package eltabex.domain.dependencies;

import java.util.Collection;
import java.util.Map;

/** What a dependent fills in {@link IDirectDependent#takeDepSnapshot}: the objects it refers to. */
public final class DepList
{
	private final DepSnapshot d_snapshot;
	private final Object d_source;

	DepList(DepSnapshot snapshot, Object source)
	{
		d_snapshot = snapshot;
		d_source = source;
	}

	/**
	 * Records a link to <tt>targets</tt>: one object, or the elements of a collection, the keys of a map or
	 * the elements of an array. Null objects are left out.
	 */
	public void add(DLink link, Object targets)
	{
		if (targets instanceof Collection<?> c)
		{
			c.forEach(t -> add(link, t));
		}
		else if (targets instanceof Map<?, ?> m)
		{
			m.keySet().forEach(t -> add(link, t));
		}
		else if (targets instanceof Object[] a)
		{
			for (Object t : a)
			{
				add(link, t);
			}
		}
		else if (targets != null)
		{
			d_snapshot.addDependency(new Dependency(d_source, link, targets));
		}
	}
}
