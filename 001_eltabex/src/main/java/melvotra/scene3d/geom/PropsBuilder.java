package melvotra.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

/** Builds the properties of a geometry's primitives in primitive order. */
public class PropsBuilder
{
	private final List<IPrimProps> d_props = new ArrayList<>();
	private final List<Integer> d_ends = new ArrayList<>();
	private int d_size;

	/** Gives the next primitive the given properties. */
	public void add(IPrimProps props)
	{
		add(props, 1);
	}

	/** Gives the next count primitives the given properties. */
	public void add(IPrimProps props, int count)
	{
		if (count <= 0)
			return;
		d_size += count;
		int last = d_props.size() - 1;
		if (last >= 0 && d_props.get(last).equals(props))
			d_ends.set(last, d_size);
		else
		{
			d_props.add(props);
			d_ends.add(d_size);
		}
	}

	/** Gives the next count primitives the properties of the first count primitives of src. */
	public void add(IPropsSrc src, int count)
	{
		add(src, 0, count);
	}

	void add(IPropsSrc src, int from, int count)
	{
		int end = from + count;
		for (int ix = from; ix < end; )
		{
			int n = src.getUniformCount(ix, end - ix);
			add(src.get(ix), n);
			ix += n;
		}
	}

	/** @return the number of primitives given properties so far */
	public int size()
	{
		return d_size;
	}

	/** @return the properties built so far */
	public IPropsSrc finalizeProps()
	{
		int[] ends = new int[d_ends.size()];
		for (int m = 0; m < ends.length; m++)
			ends[m] = d_ends.get(m);
		return new RunProps(d_props.toArray(new IPrimProps[0]), ends);
	}
}
