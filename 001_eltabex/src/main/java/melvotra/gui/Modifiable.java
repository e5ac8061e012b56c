package melvotra.gui;

/**
 * A user interface element that tracks whether the user changed it since it
 * was last loaded or saved.
 */
public interface Modifiable {
	boolean isModified();

	void setModified(boolean modified);
}
