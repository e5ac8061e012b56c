/*
 * Holds one batch of add, remove and change records for the objects of one type. The sets are
 * identity-based and linked, so equal but distinct objects stay apart and the order of first
 * recording is kept. Events feeds it through added, removed and changed, where an add and a remove
 * of the same object cancel each other within the batch. Queries read these sets, and filter and
 * merge copy records into another channel.
 */
package melvotra.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** The changes recorded for the objects of one type (see {@link Events}). */
public class EventChannel<T> implements IEventRecord<T> {
	/** The event key of a change without a more specific key. */
	public static final Object EVT_GENERAL = new Object() {
		@Override
		public String toString() {
			return "EVT_GENERAL";
		}
	};

	private final Class<T> d_type;
	private final Set<T> d_added = new LinkedIdentityHashSet<>();
	private final Set<T> d_removed = new LinkedIdentityHashSet<>();
	private final Map<T, Set<Object>> d_changed = new LinkedIdentityHashMap<>();

	EventChannel(Class<T> type) {
		d_type = type;
	}

	public Class<T> getObjectType() {
		return d_type;
	}

	void added(T obj) {
		if(d_removed.remove(obj)) {
			// removed and restored within one batch: to observers it only changed
			changed(obj, EVT_GENERAL);
		} else {
			d_added.add(obj);
		}
	}

	void removed(T obj) {
		// A removed object's change keys are dropped first, so it is reported only as removed.
		d_changed.remove(obj);
		// An object added earlier in this batch was never reported, so adding and then removing it
		// leaves no record at all.
		if(!d_added.remove(obj)) {
			d_removed.add(obj);
		}
	}

	void changed(T obj, Object... evtKeys) {
		// Keys keep the order they were first seen in, and a repeated key is stored once.
		final Set<Object> keys = d_changed.computeIfAbsent(obj, (o) -> new LinkedHashSet<>());
		if(evtKeys.length == 0) {
			keys.add(EVT_GENERAL);
		} else {
			keys.addAll(Arrays.asList(evtKeys));
		}
	}

	/** Adds the records of the other channel to this one. */
	@SuppressWarnings("unchecked")
	void merge(EventChannel<?> other, Predicate<? super T> filter) {
		// Merge unions the sets directly, without the add/remove cancelling that added and removed
		// apply.
		for(Object o : other.d_added) {
			if(filter.test((T)o)) {
				d_added.add((T)o);
			}
		}
		for(Object o : other.d_removed) {
			if(filter.test((T)o)) {
				d_removed.add((T)o);
			}
		}
		// Change keys are unioned per object, so an object changed in both channels keeps every
		// key.
		for(Map.Entry<?, Set<Object>> e : other.d_changed.entrySet()) {
			if(filter.test((T)e.getKey())) {
				d_changed.computeIfAbsent((T)e.getKey(), (o) -> new LinkedHashSet<>()).addAll(e.getValue());
			}
		}
	}

	@Override
	public boolean containsChange(Object evtKey) {
		for(Set<Object> keys : d_changed.values()) {
			if(keys.contains(evtKey)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasAddedObjs() {
		return !d_added.isEmpty();
	}

	@Override
	public boolean hasRemovedObjs() {
		return !d_removed.isEmpty();
	}

	@Override
	public boolean hasChangedObjs(Object... evtKeys) {
		// With no keys this asks whether anything changed at all; otherwise one matching key is
		// enough, e.g. keys (A, B) match an object changed only with B.
		if(evtKeys.length == 0) {
			return !d_changed.isEmpty();
		}
		for(Object key : evtKeys) {
			if(containsChange(key)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Set<T> getAddedObjs() {
		return Collections.unmodifiableSet(d_added);
	}

	@Override
	public Set<T> getRemovedObjs() {
		return Collections.unmodifiableSet(d_removed);
	}

	@Override
	public Set<T> getChangedObjs(Object... evtKeys) {
		if(evtKeys.length == 0) {
			return Collections.unmodifiableSet(d_changed.keySet());
		}
		final List<Object> wanted = Arrays.asList(evtKeys);
		// This gives a new set, whereas the no-key case gives a read-only view of the live keys.
		return getChangedObjs((key) -> wanted.contains(key));
	}

	@Override
	public Set<T> getChangedObjs(Predicate<Object> evtKeyFilter) {
		final Set<T> objs = new LinkedIdentityHashSet<>();
		d_changed.forEach((obj, keys) -> {
			if(keys.stream().anyMatch(evtKeyFilter)) {
				objs.add(obj);
			}
		});
		return objs;
	}

	@Override
	public Set<T> getChangedNotOfType(Object... evtKeys) {
		final List<Object> excluded = Arrays.asList(evtKeys);
		// An object counts if any of its keys is outside the list: an object changed with A and B,
		// with A excluded, is still returned because of B.
		return getChangedObjs((key) -> !excluded.contains(key));
	}

	@Override
	public Set<Object> getChanges() {
		final Set<Object> all = new LinkedHashSet<>();
		d_changed.values().forEach(all::addAll);
		return all;
	}

	@Override
	public void getChanges(Object obj, List<Object> out) {
		final Set<Object> keys = d_changed.get(obj);
		if(keys != null) {
			out.addAll(keys);
		}
	}

	@Override
	public boolean areChangesExclusiveTo(Object... evtKeys) {
		// Additions and removals are not considered here, only the keys of changed objects.
		return getChangedNotOfType(evtKeys).isEmpty();
	}

	@Override
	public boolean areChangesOnly() {
		return d_added.isEmpty() && d_removed.isEmpty();
	}

	@Override
	public IEventRecord<T> filter(Predicate<? super T> filter) {
		final EventChannel<T> filtered = new EventChannel<>(d_type);
		filtered.merge(this, filter);
		return filtered;
	}

	@Override
	public boolean isModified() {
		return !d_added.isEmpty() || !d_removed.isEmpty() || !d_changed.isEmpty();
	}
}
