/*
 * Holds two values in fixed public fields and compares, hashes and prints them by both values, in
 * order.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.Objects;

/** An immutable ordered pair of values. */
public class Pair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;

	public final A v1;
	public final B v2;

	public Pair(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj instanceof Pair<?, ?> p && Objects.equals(v1, p.v1) && Objects.equals(v2, p.v2));
	}

	@Override
	public int hashCode() {
		// Weights v1 by 31 so order counts: (1, 2) hashes to 33, (2, 1) to 63.
		return 31 * Objects.hashCode(v1) + Objects.hashCode(v2);
	}

	@Override
	public String toString() {
		return "(" + v1 + ", " + v2 + ")";
	}
}
