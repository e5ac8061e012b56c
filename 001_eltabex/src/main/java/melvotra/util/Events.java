package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Records what happens to objects (added, removed, changed with event keys) in one channel per
 * object class, and delivers the records to the observers. Changes made while paused are batched and
 * delivered once the last pause is resumed; otherwise each change is delivered at once. While the
 * observers run, the query methods answer for the batch being delivered; otherwise for the batch
 * being recorded. Observers are held weakly, in order of registration: an observer must be kept
 * alive by its owner for as long as it should observe.
 */
public class Events {
	private final List<WeakReference<IEventObserver>> d_observers = new ArrayList<>();

	/** The batch being recorded. */
	private Map<Class<?>, EventChannel<?>> d_pending = new LinkedHashMap<>();
	/** The batch being delivered, or null. */
	private Map<Class<?>, EventChannel<?>> d_delivering;

	private int d_pauses;
	/** Pauses whose resume fires a notification, per pause level (false for pauseUpdates(false)). */
	private final List<Boolean> d_fireOnResume = new ArrayList<>();

	public Events() {
	}

	/** Adds the observer (once), held weakly. */
	public synchronized void addObserver(IEventObserver observer) {
		d_observers.removeIf(ref -> ref.refersTo(null));
		if(d_observers.stream().noneMatch(ref -> ref.refersTo(observer))) {
			d_observers.add(new WeakReference<>(observer));
		}
	}

	public synchronized void removeObserver(IEventObserver observer) {
		d_observers.removeIf(ref -> ref.refersTo(observer) || ref.refersTo(null));
	}

	/** Records a change of the object with the given event keys (EVT_GENERAL if none). */
	public void changed(Object obj, Object... evtKeys) {
		synchronized(this) {
			channel(obj).changed(obj, evtKeys);
		}
		notifyIfRunning();
	}

	public void added(Object obj) {
		synchronized(this) {
			channel(obj).added(obj);
		}
		notifyIfRunning();
	}

	public void removed(Object obj) {
		synchronized(this) {
			channel(obj).removed(obj);
		}
		notifyIfRunning();
	}

	/** Holds back notification until the matching resume(). */
	public void pause() {
		pauseUpdates(true);
	}

	/** Ends a pause; the last one delivers what was recorded. Returns true if this ended the last pause. */
	public boolean resume() {
		return resumeUpdates();
	}

	/** Pauses notification; if fire is false, the matching resumeUpdates() does not deliver. */
	protected synchronized void pauseUpdates(boolean fire) {
		++d_pauses;
		d_fireOnResume.add(fire);
	}

	protected boolean resumeUpdates() {
		final boolean fire;
		synchronized(this) {
			if(d_pauses == 0) {
				return false;
			}
			--d_pauses;
			fire = d_fireOnResume.remove(d_pauses);
			if(d_pauses > 0) {
				return false;
			}
		}
		if(fire && hasPending()) {
			fireNotification();
		}
		return true;
	}

	private synchronized boolean hasPending() {
		return !d_pending.isEmpty();
	}

	private void notifyIfRunning() {
		boolean fire;
		synchronized(this) {
			fire = d_pauses == 0 && d_delivering == null;
		}
		if(fire) {
			fireNotification();
		}
	}

	/**
	 * Delivers the recorded batch to the observers (unless paused or already delivering; the batch
	 * then waits for the next notification). Changes the observers make are delivered afterwards.
	 */
	protected void fireNotification() {
		final List<IEventObserver> observers;
		synchronized(this) {
			if(d_pauses > 0 || d_delivering != null || d_pending.isEmpty()) {
				return;
			}
			d_delivering = d_pending;
			d_pending = new LinkedHashMap<>();
			d_observers.removeIf(ref -> ref.refersTo(null));
			observers = d_observers.stream().map(WeakReference::get).filter(Objects::nonNull).toList();
		}
		try {
			for(IEventObserver observer : observers) {
				observer.update(this);
			}
		} finally {
			synchronized(this) {
				d_delivering = null;
			}
		}
		if(hasPending()) {
			fireNotification();
		}
	}

	private Map<Class<?>, EventChannel<?>> current() {
		return d_delivering != null ? d_delivering : d_pending;
	}

	@SuppressWarnings("unchecked")
	private <T> EventChannel<T> channel(T obj) {
		return (EventChannel<T>)d_pending.computeIfAbsent(obj.getClass(), EventChannel::new);
	}

	/** The channels of the type and its subtypes. */
	@SuppressWarnings("unchecked")
	public synchronized <T> Set<EventChannel<? extends T>> getAffectedChannels(Class<T> type) {
		final Set<EventChannel<? extends T>> channels = new LinkedHashSet<>();
		for(EventChannel<?> channel : current().values()) {
			if(type.isAssignableFrom(channel.getObjectType())) {
				channels.add((EventChannel<? extends T>)channel);
			}
		}
		return channels;
	}

	public synchronized Iterable<EventChannel<?>> getChannels() {
		return Collections.unmodifiableCollection(new ArrayList<>(current().values()));
	}

	/** True if something was recorded for objects of the type or its subtypes. */
	public boolean isAffected(Class<?> type) {
		return getAffectedChannels(type).stream().anyMatch(EventChannel::isModified);
	}

	/** The records of the objects of the type, less those of the excluded types, merged into one. */
	public synchronized <T> IEventRecord<T> getEvents(Class<T> type, Class<?>... excluded) {
		final EventChannel<T> record = new EventChannel<>(type);
		for(EventChannel<? extends T> channel : getAffectedChannels(type)) {
			boolean skip = false;
			for(Class<?> ex : excluded) {
				skip |= ex.isAssignableFrom(channel.getObjectType());
			}
			if(!skip) {
				record.merge(channel, Predicates.alwaysTrue());
			}
		}
		return record;
	}
}
