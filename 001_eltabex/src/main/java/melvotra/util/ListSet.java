package melvotra.util;

import java.util.Collection;
import java.util.LinkedHashSet;

/** A set that keeps its members in the order they were added. */
public class ListSet<T> extends LinkedHashSet<T> {
	private static final long serialVersionUID = 1L;

	public ListSet(Collection<? extends T> objs) {
		super(objs);
	}
}
