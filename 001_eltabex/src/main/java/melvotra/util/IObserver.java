package melvotra.util;

/** Notified by an {@link IObservable} it observes. */
@FunctionalInterface
public interface IObserver {
	/**
	 * Called with the observable that changed and an argument it chooses.
	 */
	void update(IObservable source, Object arg);
}
