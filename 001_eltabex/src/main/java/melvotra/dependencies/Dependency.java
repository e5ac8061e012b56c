package melvotra.dependencies;

/** One link of a dependent (<tt>source</tt>) to an object it refers to (<tt>target</tt>). */
public final class Dependency
{
	@SuppressWarnings("rawtypes")
	public final IDirectDependent source;
	public final DLink link;
	public final Object target;

	public Dependency(IDirectDependent<?> source, DLink link, Object target)
	{
		this.source = source;
		this.link = link;
		this.target = target;
	}

	/** Equal when source and target are the same objects and the link is the same. */
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Dependency d && d.source == source && d.link == link && d.target == target;
	}

	@Override
	public int hashCode()
	{
		return (System.identityHashCode(source) * 31 + link.hashCode()) * 31 + System.identityHashCode(target);
	}

	@Override
	public String toString()
	{
		return source + " -" + link + "-> " + target;
	}
}
