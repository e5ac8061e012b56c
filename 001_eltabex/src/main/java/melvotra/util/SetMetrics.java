package melvotra.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

/** A set of objects (by identity, in insertion order) queried by the types of its members. */
public class SetMetrics implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** Selects members of a set. */
	public interface IFilter<T> {
		boolean accept(Object obj);
	}

	/** Selects the members that are instances of a type. */
	public static class DefFilter<T> implements IFilter<T>, Serializable {
		private static final long serialVersionUID = 1L;

		private final Class<?> d_type;

		public DefFilter(Class<?> type) {
			d_type = type;
		}

		@Override
		public boolean accept(Object obj) {
			return d_type.isInstance(obj);
		}
	}

	private LinkedIdentityHashSet<Object> d_objs = new LinkedIdentityHashSet<>();

	public SetMetrics() {
	}

	public synchronized boolean add(Object obj) {
		return d_objs.add(obj);
	}

	public synchronized boolean remove(Object obj) {
		return d_objs.remove(obj);
	}

	public synchronized boolean contains(Object obj) {
		return d_objs.contains(obj);
	}

	public synchronized boolean isEmpty() {
		return d_objs.isEmpty();
	}

	/** True if no member passes the filter. */
	public synchronized boolean isEmpty(IFilter<?> filter) {
		return d_objs.stream().noneMatch(filter::accept);
	}

	/** A new set of the members that are instances of one of the types. */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public final synchronized <T> Set<T> filter(Class<? extends T>... types) {
		return filter((IFilter<T>)(o) -> isInstance(o, types));
	}

	/** A new set of the members that pass the filter. */
	@SuppressWarnings("unchecked")
	public synchronized <T> Set<T> filter(IFilter<T> filter) {
		final Set<T> result = new LinkedIdentityHashSet<>();
		for(Object o : d_objs) {
			if(filter.accept(o)) {
				result.add((T)o);
			}
		}
		return result;
	}

	/** All members (a read-only view). */
	public Collection<Object> flatten() {
		return Collections.unmodifiableSet(d_objs);
	}

	/** The number of members that are instances of one of the types. */
	public synchronized int getNum(Class<?>... types) {
		return (int)d_objs.stream().filter((o) -> isInstance(o, types)).count();
	}

	/** True if there are members and each is an instance of one of the types. */
	public synchronized boolean isExclusive(Class<?>... types) {
		return !d_objs.isEmpty() && d_objs.stream().allMatch((o) -> isInstance(o, types));
	}

	/** True if a member of the type passes the filter. */
	@SuppressWarnings("unchecked")
	public synchronized <T> boolean containsAny(Class<T> type, Predicate<? super T> filter) {
		return d_objs.stream().anyMatch((o) -> type.isInstance(o) && filter.test((T)o));
	}

	private static boolean isInstance(Object obj, Class<?>[] types) {
		for(Class<?> type : types) {
			if(type.isInstance(obj)) {
				return true;
			}
		}
		return false;
	}

	/** A copy with its own set of the same members. */
	@Override
	public synchronized SetMetrics clone() {
		try {
			final SetMetrics copy = (SetMetrics)super.clone();
			copy.d_objs = new LinkedIdentityHashSet<>(d_objs);
			return copy;
		} catch(CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public synchronized String toString() {
		return d_objs.toString();
	}
}
