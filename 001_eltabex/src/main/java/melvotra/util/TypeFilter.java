package melvotra.util;

import java.util.function.Predicate;

/** Accepts the objects that are instances of one of the given types. */
public class TypeFilter<T> implements Predicate<T> {
	private final Class<?>[] d_types;

	@SafeVarargs
	public TypeFilter(Class<? extends T>... types) {
		d_types = types;
	}

	@Override
	public boolean test(T obj) {
		for(Class<?> type : d_types) {
			if(type.isInstance(obj)) {
				return true;
			}
		}
		return false;
	}
}
