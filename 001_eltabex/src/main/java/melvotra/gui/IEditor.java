package melvotra.gui;

import java.util.Observer;

/**
 * Editor of one object: loads it into a panel, and writes the panel's
 * entries back into it.
 */
public interface IEditor<T> {
	/**
	 * The panel whose fields init fills and commit reads.
	 */
	guiPanel getEditorPanel();

	/** Load the fields from <tt>obj</tt> (null clears and disables the editor). */
	void init(T obj);

	/** Write the fields into <tt>obj</tt>; returns the edited object. */
	T commit(T obj);

	/**
	 * The object as it would be after a commit, for previews. Editors that
	 * cannot preview return the object as it is.
	 */
	default T preview(T obj) {
		return obj;
	}

	boolean isModified();

	/** Observers are told when the user modifies the editor. */
	void addObserver(Observer o);

	/**
	 * Removes an observer added by addObserver.
	 */
	void removeObserver(Observer o);
}
