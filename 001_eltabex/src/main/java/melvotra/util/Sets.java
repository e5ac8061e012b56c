package melvotra.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/** Sets made from arrays: HS a HashSet, LHS a LinkedHashSet (in order), IHS an IdentityHashSet. */
public final class Sets {
	private Sets() {
	}

	@SafeVarargs
	public static <T> Set<T> fromArrayHS(T... objs) {
		return new HashSet<>(Arrays.asList(objs));
	}

	@SafeVarargs
	public static <T> Set<T> fromArrayLHS(T... objs) {
		return new LinkedHashSet<>(Arrays.asList(objs));
	}

	@SafeVarargs
	public static <T> Set<T> fromArrayIHS(T... objs) {
		return new IdentityHashSet<>(Arrays.asList(objs));
	}

	/** A new LinkedHashSet of the set's members followed by the objects. */
	@SafeVarargs
	public static <T> Set<T> appendLHS(Set<? extends T> set, T... objs) {
		final Set<T> result = new LinkedHashSet<>(set);
		result.addAll(Arrays.asList(objs));
		return result;
	}
}
