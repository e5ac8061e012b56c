package melvotra.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/** A set that holds its members weakly: a member no longer used elsewhere drops out. */
public class WeakHashSet<T> extends AbstractSet<T> {
	private final Map<T, Boolean> d_map = new WeakHashMap<>();

	public WeakHashSet() {
	}

	@Override
	public Iterator<T> iterator() {
		return d_map.keySet().iterator();
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean add(T obj) {
		return d_map.put(obj, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object obj) {
		return d_map.remove(obj) != null;
	}

	@Override
	public boolean contains(Object obj) {
		return d_map.containsKey(obj);
	}
}
