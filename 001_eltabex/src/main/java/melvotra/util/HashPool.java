package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** Shares equal immutable values: hands out one instance per value, held weakly. */
public class HashPool<T> {
	private final Map<T, WeakReference<T>> d_pool = new WeakHashMap<>();

	public HashPool() {
	}

	/** The pooled instance equal to the value; the value itself, now pooled, if there is none. */
	public synchronized T getExisting(T value) {
		final WeakReference<T> ref = d_pool.get(value);
		final T existing = ref == null ? null : ref.get();
		if(existing != null) {
			return existing;
		}
		d_pool.put(value, new WeakReference<>(value));
		return value;
	}
}
