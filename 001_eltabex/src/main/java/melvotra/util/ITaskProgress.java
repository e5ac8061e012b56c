package melvotra.util;

/** A share of a task's progress that a job reports into. */
public interface ITaskProgress {
	/** Divides this share into the given number of equal steps. */
	SplitProgress split(int steps);
}
