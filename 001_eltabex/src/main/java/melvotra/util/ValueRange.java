package melvotra.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** A range of valid values; each bound is open or closed. */
abstract class ValueRange<T extends Comparable<T>> implements Predicate<T>, Serializable {
	private static final long serialVersionUID = 1L;

	private final T d_min, d_max;
	private final boolean d_minInclusive, d_maxInclusive;

	ValueRange(T min, T max, boolean minInclusive, boolean maxInclusive) {
		d_min = min;
		d_max = max;
		d_minInclusive = minInclusive;
		d_maxInclusive = maxInclusive;
	}

	/** True if the value lies in the range (null does not). */
	@Override
	public boolean test(T v) {
		if(v == null) {
			return false;
		}
		final int lo = v.compareTo(d_min), hi = v.compareTo(d_max);
		return (d_minInclusive ? lo >= 0 : lo > 0) && (d_maxInclusive ? hi <= 0 : hi < 0);
	}

	public T getMin() {
		return d_min;
	}

	public T getMax() {
		return d_max;
	}

	public boolean isMinInclusive() {
		return d_minInclusive;
	}

	public boolean isMaxInclusive() {
		return d_maxInclusive;
	}
}
