package melvotra.gui;

/** Holds the listeners removed from a component until they are put back. */
public interface IListenerStripper {
	/** Add the removed listeners back to their component. */
	void restore();
}
