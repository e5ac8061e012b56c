package melvotra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** A snapshot of an ordered collection with fast lookup of an object's index (by identity). */
public class SortCache<T> {
	private final List<T> d_objs;
	private final Map<Object, Integer> d_ixes = new IdentityHashMap<>();

	public SortCache(Collection<? extends T> objs) {
		d_objs = new ArrayList<>(objs);
		for(int i = d_objs.size() - 1; i >= 0; --i) {
			d_ixes.put(d_objs.get(i), i);
		}
	}

	public int size() {
		return d_objs.size();
	}

	public T get(int ix) {
		return d_objs.get(ix);
	}

	/** The index of the object, or -1. */
	public int indexOf(Object obj) {
		final Integer ix = d_ixes.get(obj);
		return ix == null ? -1 : ix;
	}
}
