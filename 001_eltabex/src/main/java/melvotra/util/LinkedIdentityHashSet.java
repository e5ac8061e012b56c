package melvotra.util;

import java.util.Collection;
import java.util.Map;

/** A set that compares its elements by identity (==) and iterates in insertion order. */
public class LinkedIdentityHashSet<E> extends IdentityHashSet<E> {
	private static final long serialVersionUID = 1L;

	public LinkedIdentityHashSet() {
	}

	public LinkedIdentityHashSet(int expectedSize) {
		super(expectedSize);
	}

	public LinkedIdentityHashSet(Collection<? extends E> c) {
		super(c);
	}

	@Override
	Map<E, Boolean> newMap(int expectedSize) {
		return new LinkedIdentityHashMap<>(expectedSize);
	}
}
