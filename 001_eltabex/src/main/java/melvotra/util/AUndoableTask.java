package melvotra.util;

/** An undoable major task; subclasses give run() and undo(). */
public abstract class AUndoableTask implements Task {
	public AUndoableTask() {
	}

	@Override
	public boolean canUndo() {
		return true;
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
