package melvotra.util;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.function.Supplier;

/**
 * A value computed on first use and kept, through a soft reference, until cleared or reclaimed
 * under memory pressure; not saved with its owner.
 */
public class SoftCachedValue<T> implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private transient SoftReference<T> d_value;

	public SoftCachedValue() {
	}

	/** The cached value, computed by the supplier if there is none. */
	public synchronized T get(Supplier<? extends T> compute) {
		T value = d_value == null ? null : d_value.get();
		if(value == null) {
			value = compute.get();
			d_value = new SoftReference<>(value);
		}
		return value;
	}

	public synchronized void clear() {
		d_value = null;
	}

	/** A copy holding the same cached value. */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized SoftCachedValue<T> clone() {
		try {
			return (SoftCachedValue<T>)super.clone();
		} catch(CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
