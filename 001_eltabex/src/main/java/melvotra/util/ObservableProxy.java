package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Keeps the observers of an owner object and notifies them on its behalf; they receive the owner as
 * source if it is an IObservable, else this proxy.
 */
public class ObservableProxy implements IObservable {
	private final Object d_owner;
	/** Observers, each either an IObserver or a WeakReference to one. */
	private final List<Object> d_observers = new ArrayList<>();
	private boolean d_changed;

	public ObservableProxy(Object owner) {
		d_owner = owner;
	}

	@Override
	public synchronized void addObserver(IObserver observer, boolean weakRef) {
		deleteObserver(observer);
		d_observers.add(weakRef ? new WeakReference<>(observer) : observer);
	}

	@Override
	public synchronized void deleteObserver(IObserver observer) {
		d_observers.removeIf((o) -> deref(o) == observer);
	}

	/** Marks the owner changed and notifies the observers with the argument. */
	public void modified(Object arg) {
		d_changed = true;
		notifyObservers(arg);
	}

	/** Marks the owner changed or not; notifies the observers if changed. */
	public void setChanged(boolean changed) {
		d_changed = changed;
		if(changed) {
			notifyObservers(null);
		}
	}

	private void notifyObservers(Object arg) {
		final List<IObserver> observers = new ArrayList<>();
		synchronized(this) {
			if(!d_changed) {
				return;
			}
			d_changed = false;
			d_observers.removeIf((o) -> deref(o) == null);
			d_observers.forEach((o) -> observers.add(deref(o)));
		}
		final IObservable source = d_owner instanceof IObservable o ? o : this;
		observers.stream().filter(Objects::nonNull).forEach((o) -> o.update(source, arg));
	}

	private static IObserver deref(Object o) {
		return o instanceof WeakReference<?> ref ? (IObserver)ref.get() : (IObserver)o;
	}
}
