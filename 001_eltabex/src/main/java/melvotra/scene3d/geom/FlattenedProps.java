/*
 * Holds one properties entry per primitive and answers every query by delegating to the source
 * that PropsBuilder builds from those entries.
 */
package melvotra.scene3d.geom;

/** One properties entry per primitive. */
public class FlattenedProps implements IPropsSrc
{
	private static final long serialVersionUID = 1L;
	private final IPropsSrc d_runs;

	public FlattenedProps(IPrimProps... props)
	{
		PropsBuilder b = new PropsBuilder();
		// Entries are added in argument order, which is the primitive order that get,
		// getUniformCount and subset index by.
		for (IPrimProps p : props)
			b.add(p);
		d_runs = b.finalizeProps();
	}

	@Override
	public IPrimProps get(int primIx)
	{
		return d_runs.get(primIx);
	}

	@Override
	public int getUniformCount(int primIx, int maxCount)
	{
		return d_runs.getUniformCount(primIx, maxCount);
	}

	@Override
	public IPropsSrc subset(int primIx, int count)
	{
		return d_runs.subset(primIx, count);
	}

	@Override
	public int size()
	{
		return d_runs.size();
	}
}
