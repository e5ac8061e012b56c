package melvotra.util;

/** A task that cannot be undone; subclasses give run(). Executing one ends the undo history. */
public abstract class AOneTimeTask implements Task {
	public AOneTimeTask() {
	}

	@Override
	public void undo() {
		throw new UnsupportedOperationException("a one-time task cannot be undone");
	}

	@Override
	public boolean canUndo() {
		return false;
	}

	@Override
	public int getEst() {
		return 1;
	}

	@Override
	public boolean isMajor() {
		return true;
	}
}
