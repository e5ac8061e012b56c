package melvotra.util;

import java.util.Set;

/** The members of a source collection that passed a filter (see theUtil.filter). */
public interface IFilteredCollection<T> extends Set<T> {
	/** True if the source was not empty and the filter rejected none of its members. */
	boolean isExclusive();
}
