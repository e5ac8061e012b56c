/*
 * Holds two values that compare and hash the same in either order.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.Objects;

/** A pair of values whose order does not matter for equality: (a,b) equals (b,a). */
public class UnorderedPair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;

	public final A v1;
	public final B v2;

	public UnorderedPair(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		if(!(obj instanceof UnorderedPair<?, ?> p)) {
			return false;
		}
		// Matches in the same order or crossed; two nulls count as equal.
		return (Objects.equals(v1, p.v1) && Objects.equals(v2, p.v2))
			|| (Objects.equals(v1, p.v2) && Objects.equals(v2, p.v1));
	}

	@Override
	public int hashCode() {
		// A sum, so swapped pairs hash alike as equals needs: (1, 2) and (2, 1) both give 3.
		return Objects.hashCode(v1) + Objects.hashCode(v2);
	}

	@Override
	public String toString() {
		return "{" + v1 + ", " + v2 + "}";
	}
}
