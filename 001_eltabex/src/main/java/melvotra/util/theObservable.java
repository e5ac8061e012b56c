package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * An Observable that can also hold observers weakly and hold back its notifications while paused:
 * a notification attempted while paused is sent once the last pause is resumed.
 */
@SuppressWarnings("deprecation")
public class theObservable extends Observable {
	private final List<WeakReference<Observer>> d_weakObservers = new ArrayList<>();
	private int d_pauses;
	private boolean d_pending;
	private Object d_pendingArg;

	public theObservable() {
	}

	/** Adds an observer held through a weak reference. */
	public synchronized void addWeakObserver(Observer observer) {
		deleteObserver(observer);
		d_weakObservers.add(new WeakReference<>(observer));
	}

	@Override
	public synchronized void deleteObserver(Observer observer) {
		super.deleteObserver(observer);
		d_weakObservers.removeIf((ref) -> ref.get() == null || ref.get() == observer);
	}

	@Override
	public synchronized void deleteObservers() {
		super.deleteObservers();
		d_weakObservers.clear();
	}

	public synchronized void pause() {
		++d_pauses;
	}

	/** Ends a pause; the last one sends a held notification. Returns true if it sent one. */
	public boolean resume() {
		final Object arg;
		synchronized(this) {
			if(d_pauses == 0 || --d_pauses > 0 || !d_pending) {
				return false;
			}
			d_pending = false;
			arg = d_pendingArg;
			d_pendingArg = null;
		}
		return tryFireNotification(arg);
	}

	/** Notifies all observers with the argument unless paused (then it is sent on resume). Returns true if sent. */
	protected boolean tryFireNotification(Object arg) {
		synchronized(this) {
			if(d_pauses > 0) {
				d_pending = true;
				d_pendingArg = arg;
				return false;
			}
		}
		setChanged();
		notifyObservers(arg);
		return true;
	}

	@Override
	public void notifyObservers(Object arg) {
		final List<Observer> weak = new ArrayList<>();
		synchronized(this) {
			if(!hasChanged()) {
				return;
			}
			d_weakObservers.removeIf((ref) -> ref.get() == null);
			d_weakObservers.forEach((ref) -> weak.add(ref.get()));
		}
		super.notifyObservers(arg);
		for(Observer o : weak) {
			if(o != null) {
				o.update(this, arg);
			}
		}
	}
}
