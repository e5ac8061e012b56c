package melvotra.util;

import java.util.function.Predicate;

/** Shared constant predicates, recognisable by identity (see {@link #alwaysTrue(Predicate)}). */
public final class Predicates {
	private static final Predicate<Object> TRUE = (o) -> true;
	private static final Predicate<Object> FALSE = (o) -> false;

	private Predicates() {
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysTrue() {
		return (Predicate<T>)TRUE;
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysFalse() {
		return (Predicate<T>)FALSE;
	}

	public static <T> Predicate<T> always(boolean value) {
		return value ? alwaysTrue() : alwaysFalse();
	}

	/** True if the predicate is the shared always-true one, i.e. it filters nothing out. */
	public static <T> boolean alwaysTrue(Predicate<? super T> p) {
		return p == TRUE;
	}

	/** Both predicates; skips the always-true ones so the result stays recognisable. */
	public static <T> Predicate<T> and(Predicate<T> p, Predicate<T> q) {
		if(alwaysTrue(p)) {
			return q;
		}
		if(alwaysTrue(q)) {
			return p;
		}
		return p.and(q);
	}
}
