/*
 * A stateless singleton task: running and undoing do nothing, undo is always allowed, the estimate
 * is zero and it is not major.
 */
package melvotra.util;

/** The task that does nothing. */
public final class EmptyTask implements Task {
	public static final Task INSTANCE = new EmptyTask();

	private EmptyTask() {
	}

	@Override
	public void run() {
	}

	@Override
	public void undo() {
	}

	@Override
	public boolean canUndo() {
		return true;
	}

	@Override
	public int getEst() {
		return 0;
	}

	@Override
	public boolean isMajor() {
		return false;
	}
}
