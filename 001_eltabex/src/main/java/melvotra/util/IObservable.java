package melvotra.util;

/** Something that notifies {@link IObserver}s of its changes. */
public interface IObservable {
	/** Adds the observer, held through a weak reference if weakRef. */
	void addObserver(IObserver observer, boolean weakRef);

	/**
	 * Removes an observer added by addObserver, so it is no longer notified.
	 */
	void deleteObserver(IObserver observer);
}
