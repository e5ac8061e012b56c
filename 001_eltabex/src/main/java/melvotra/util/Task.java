package melvotra.util;

/** An operation on a model that the TaskManager runs and, if it can, undoes and redoes. */
public interface Task {
	/** Performs the operation (again, on redo). */
	void run();

	/** Reverts what run() did. */
	void undo();

	boolean canUndo();

	/** An estimate of the amount of work, for progress reporting. */
	int getEst();

	/** A major task is a step of its own in the undo history; minor ones go with their neighbours. */
	boolean isMajor();
}
