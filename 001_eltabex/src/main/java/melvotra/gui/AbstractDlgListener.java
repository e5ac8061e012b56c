package melvotra.gui;

/** A {@link DlgListener} that ignores every button; override the ones of interest. */
public abstract class AbstractDlgListener implements DlgListener {
	@Override
	public void okPressed() {
	}

	@Override
	public void applyPressed() {
	}

	@Override
	public void resetPressed() {
	}

	@Override
	public void cancelPressed() {
	}

	@Override
	public void closePressed() {
	}

	@Override
	public void helpPressed() {
	}
}
