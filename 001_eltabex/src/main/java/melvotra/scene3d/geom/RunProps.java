package melvotra.scene3d.geom;

import java.util.Arrays;

/** Properties stored as runs of primitives sharing them; past the end the last run goes on. */
class RunProps implements IPropsSrc
{
	private static final long serialVersionUID = 1L;
	private final IPrimProps[] d_props;
	/** exclusive end index of each run */
	private final int[] d_ends;

	RunProps(IPrimProps[] props, int[] ends)
	{
		d_props = props;
		d_ends = ends;
	}

	private int run(int primIx)
	{
		int r = Arrays.binarySearch(d_ends, primIx);
		r = r >= 0 ? r + 1 : -r - 1;
		return Math.min(r, d_props.length - 1);
	}

	@Override
	public IPrimProps get(int primIx)
	{
		return d_props.length == 0 ? IPrimProps.DEF : d_props[run(primIx)];
	}

	@Override
	public int getUniformCount(int primIx, int maxCount)
	{
		if (d_props.length == 0)
			return maxCount;
		int r = run(primIx);
		return r == d_props.length - 1 ? maxCount : Math.max(1, Math.min(maxCount, d_ends[r] - primIx));
	}

	@Override
	public IPropsSrc subset(int primIx, int count)
	{
		PropsBuilder b = new PropsBuilder();
		b.add(this, primIx, count);
		return b.finalizeProps();
	}

	@Override
	public int size()
	{
		return d_ends.length == 0 ? 0 : d_ends[d_ends.length - 1];
	}
}
