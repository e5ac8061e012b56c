/*
 * Hands one properties object to every primitive index, so any span is a single run up to
 * maxCount, a subset is this object itself, and the size is unbounded.
 */
package melvotra.scene3d.geom;

/** The same properties for every primitive. */
public class UniformProps implements IPropsSrc
{
	private static final long serialVersionUID = 1L;
	private final IPrimProps d_props;

	public UniformProps(IPrimProps props)
	{
		d_props = props;
	}

	@Override
	public IPrimProps get(int primIx)
	{
		return d_props;
	}

	@Override
	public int getUniformCount(int primIx, int maxCount)
	{
		return maxCount;
	}

	@Override
	public IPropsSrc subset(int primIx, int count)
	{
		return this;
	}

	@Override
	public int size()
	{
		return Integer.MAX_VALUE;
	}
}
