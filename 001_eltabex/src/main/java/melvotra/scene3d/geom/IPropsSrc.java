package melvotra.scene3d.geom;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Display properties of the primitives of a geometry node, by primitive index (the order in which the
 * node's flattened geometry lists its primitives).
 */
public interface IPropsSrc extends Iterable<IPrimProps>, Serializable
{
	/** @return the properties of the given primitive */
	IPrimProps get(int primIx);

	/** @return how many primitives from primIx on share its properties: at least 1, at most maxCount */
	int getUniformCount(int primIx, int maxCount);

	/** @return the properties of count primitives from primIx on, re-indexed from 0 */
	IPropsSrc subset(int primIx, int count);

	/** @return the number of primitives given properties, {@link Integer#MAX_VALUE} if unbounded */
	int size();

	@Override
	default Iterator<IPrimProps> iterator()
	{
		return new Iterator<IPrimProps>()
		{
			private int d_ix;

			@Override
			public boolean hasNext()
			{
				return d_ix < size();
			}

			@Override
			public IPrimProps next()
			{
				if (!hasNext())
					throw new NoSuchElementException();
				return get(d_ix++);
			}
		};
	}
}
