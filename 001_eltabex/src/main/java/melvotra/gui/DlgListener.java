package melvotra.gui;

/** Told when a button of a {@link guiDialog} is pressed. */
public interface DlgListener {
	/**
	 * There is one method per dialog button, called when it is pressed.
	 */
	void okPressed();

	void applyPressed();

	void resetPressed();

	void cancelPressed();

	void closePressed();

	void helpPressed();
}
