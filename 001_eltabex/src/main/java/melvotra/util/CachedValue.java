package melvotra.util;

import java.io.Serializable;
import java.util.function.Supplier;

/** A value computed on first use and kept until cleared; not saved with its owner (recomputed after loading). */
public class CachedValue<T> implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private transient T d_value;
	private transient boolean d_valid;

	public CachedValue() {
	}

	/** The cached value, computed by the supplier if there is none. */
	public synchronized T get(Supplier<? extends T> compute) {
		if(!d_valid) {
			d_value = compute.get();
			d_valid = true;
		}
		return d_value;
	}

	public synchronized void clear() {
		d_value = null;
		d_valid = false;
	}

	/** A copy holding the same cached value. */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized CachedValue<T> clone() {
		try {
			return (CachedValue<T>)super.clone();
		} catch(CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
