package melvotra.util;

import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

/**
 * The progress of a task running on another thread: a message, a value out of a maximum (or
 * indeterminate), and cancellation. A monitor polls it; the task reports into it and calls check().
 */
public class TaskProgress implements ITaskProgress {
	/** The maximum used while reporting fractions of the whole (see split). */
	private static final int FRACTION_MAX = 1000;

	private volatile String d_message = "";
	private volatile int d_value;
	private volatile int d_max;
	private volatile boolean d_indeterminate = true;
	private volatile boolean d_cancelled;

	public TaskProgress() {
	}

	/** False once cancelled. */
	public boolean isRunning() {
		return !d_cancelled;
	}

	public void cancel() {
		d_cancelled = true;
	}

	/** Throws CancellationException if the task has been cancelled. */
	public void check() {
		if(d_cancelled) {
			throw new CancellationException();
		}
	}

	public void setMessage(String message) {
		d_message = message;
	}

	public String getMessage() {
		return d_message;
	}

	/** Sets the maximum and makes the progress determinate. */
	public synchronized void setMax(int max) {
		d_max = max;
		d_indeterminate = false;
	}

	public void setProgress(int value) {
		d_value = value;
	}

	public void setIndeterminate(boolean indeterminate) {
		d_indeterminate = indeterminate;
	}

	/** {value, max}, or null while indeterminate. */
	public synchronized int[] getProgress() {
		return d_indeterminate ? null : new int[] { d_value, d_max };
	}

	synchronized void setFraction(double fraction) {
		d_max = FRACTION_MAX;
		d_value = (int)Math.round(fraction * FRACTION_MAX);
		d_indeterminate = false;
	}

	@Override
	public SplitProgress split(int steps) {
		return new SplitProgress(this, 0, 1, steps);
	}

	/** Runs the jobs in turn, each reporting into an equal share of the whole; checks for cancellation between them. */
	@SafeVarargs
	public final void split(Consumer<ITaskProgress>... jobs) {
		for(int i = 0; i < jobs.length; ++i) {
			check();
			final double from = (double)i / jobs.length;
			final double to = (double)(i + 1) / jobs.length;
			jobs[i].accept((steps) -> new SplitProgress(this, from, to, steps));
		}
		check();
	}
}
