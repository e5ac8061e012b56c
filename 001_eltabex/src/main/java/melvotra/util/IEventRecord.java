package melvotra.util;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The changes recorded for objects of one type: objects added, removed, and changed, each change
 * tagged with event keys. Queries taking event keys match any of the given keys, or any key at all
 * when none is given.
 */
public interface IEventRecord<T> {
	/** True if some object changed with the given event key. */
	boolean containsChange(Object evtKey);

	boolean hasAddedObjs();

	boolean hasRemovedObjs();

	boolean hasChangedObjs(Object... evtKeys);

	Set<T> getAddedObjs();

	Set<T> getRemovedObjs();

	Set<T> getChangedObjs(Object... evtKeys);

	/** The objects changed with an event key the filter accepts. */
	Set<T> getChangedObjs(Predicate<Object> evtKeyFilter);

	/** The objects with at least one change whose key is not among the given ones. */
	Set<T> getChangedNotOfType(Object... evtKeys);

	/** All event keys recorded. */
	Set<Object> getChanges();

	/** Adds the event keys recorded for the object to the list. */
	void getChanges(Object obj, List<Object> out);

	/** True if every recorded change has one of the given keys (true if there are no changes). */
	boolean areChangesExclusiveTo(Object... evtKeys);

	/** True if nothing was added or removed, only changed. */
	boolean areChangesOnly();

	/** The record restricted to the objects the filter accepts. */
	IEventRecord<T> filter(Predicate<? super T> filter);

	/** True if anything was recorded. */
	boolean isModified();
}
