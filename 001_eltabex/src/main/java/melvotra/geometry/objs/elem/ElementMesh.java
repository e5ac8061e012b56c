package melvotra.geometry.objs.elem;

import java.util.Arrays;
import java.util.Iterator;

/** Values held in an array: one group of values per primitive, or one value per mesh index. */
public class ElementMesh<T> implements IElemSource<T>, Iterable<T>
{
	private static final long serialVersionUID = 1L;

	/** What the values are given for. */
	public enum Mapping
	{
		/** valuesPer values for each primitive; a primitive's value is the first */
		PER_PRIM,
		/** a value per index of a mesh (a corner of one of its primitives) */
		PER_INDEX
	}

	private final Mapping d_mapping;
	private final T[] d_values;
	private final int d_valuesPer;

	public ElementMesh(Mapping mapping, T[] values, int valuesPer)
	{
		d_mapping = mapping;
		d_values = values;
		d_valuesPer = valuesPer;
	}

	@Override
	public T getPrimElement(int primIx)
	{
		int ix = primIx * d_valuesPer;
		return d_mapping == Mapping.PER_PRIM && ix >= 0 && ix < d_values.length ? d_values[ix] : null;
	}

	@Override
	public IElemSource<T> subset(int offset, int count)
	{
		if (d_mapping != Mapping.PER_PRIM)
			return this;
		int from = Math.min(offset * d_valuesPer, d_values.length);
		int to = Math.min((offset + count) * d_valuesPer, d_values.length);
		return new ElementMesh<>(d_mapping, Arrays.copyOfRange(d_values, from, to), d_valuesPer);
	}

	/** @return the values in order */
	@Override
	public Iterator<T> iterator()
	{
		return Arrays.asList(d_values).iterator();
	}
}
