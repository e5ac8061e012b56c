package eltabex.domain.dependencies;

/** One link of a dependent (<tt>source</tt>) to an object it refers to (<tt>target</tt>). */
public final class Dependency
{
	/** The dependent: an {@link IDirectDependent}. */
	public final Object source;
	public final DLink link;
	public final Object target;

	public Dependency(Object source, DLink link, Object target)
	{
		this.source = source;
		this.link = link;
		this.target = target;
	}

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
