package melvotra.dependencies;

import java.util.Collection;

/** What a dependent fills in {@link IDirectDependent#takeDepSnapshot}: the objects it refers to. */
public final class DepList
{
	private final DepSnapshot d_snapshot;
	private final IDirectDependent<?> d_source;

	DepList(DepSnapshot snapshot, IDirectDependent<?> source)
	{
		d_snapshot = snapshot;
		d_source = source;
	}

	/**
	 * Records a link to <tt>targets</tt>: one object, or the elements of a collection or an array. Null
	 * objects are left out.
	 */
	public void add(DLink link, Object targets)
	{
		if (targets instanceof Collection<?> c)
			c.forEach(t -> add(link, t));
		else if (targets instanceof Object[] a)
			for (Object t : a)
				add(link, t);
		else if (targets != null)
			d_snapshot.addDependency(new Dependency(d_source, link, targets));
	}
}
