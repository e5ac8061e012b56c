/*
 * Hands out the function's result for each element of the source iterator, computed anew on every
 * next call. hasNext and remove pass straight to the source, so removal works only if the source
 * supports it.
 */
package melvotra.util;

import java.util.Iterator;
import java.util.function.Function;

/** Iterates over the images of another iterator's elements under a function. */
public class MappedIterator<S, T> implements Iterator<T> {
	private final Iterator<S> d_source;
	private final Function<? super S, ? extends T> d_map;

	public MappedIterator(Iterator<S> source, Function<? super S, ? extends T> map) {
		d_source = source;
		d_map = map;
	}

	@Override
	public boolean hasNext() {
		return d_source.hasNext();
	}

	@Override
	public T next() {
		return d_map.apply(d_source.next());
	}

	@Override
	public void remove() {
		d_source.remove();
	}
}
