package melvotra.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

/** Factory of common predicates that accept or reject given objects. */
public final class Filters {
	private Filters() {
	}

	public static <T> Predicate<T> acceptAll() {
		return Predicates.alwaysTrue();
	}

	public static <T> Predicate<T> acceptAll(Class<T> type) {
		return Predicates.alwaysTrue();
	}

	public static <T> Predicate<T> rejectAll() {
		return Predicates.alwaysFalse();
	}

	public static <T> Predicate<T> rejectAll(Class<T> type) {
		return Predicates.alwaysFalse();
	}

	public static <T> Predicate<T> alwaysFalse() {
		return Predicates.alwaysFalse();
	}

	/** Accepts exactly the members of the collection. */
	public static <T> Predicate<T> accept(Collection<?> objs) {
		return objs::contains;
	}

	/** Accepts exactly the given objects. */
	@SafeVarargs
	public static <T> Predicate<T> accept(T... objs) {
		return accept(Arrays.asList(objs));
	}

	/** Rejects the members of the collection. */
	public static <T> Predicate<T> reject(Collection<?> objs) {
		return (o) -> !objs.contains(o);
	}

	/** Rejects the given objects. */
	@SafeVarargs
	public static <T> Predicate<T> reject(T... objs) {
		return reject(Arrays.asList(objs));
	}
}
