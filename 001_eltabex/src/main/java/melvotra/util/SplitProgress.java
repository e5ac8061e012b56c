package melvotra.util;

/** A share of a TaskProgress divided into equal steps; closing it completes the share. */
public class SplitProgress implements AutoCloseable {
	private final TaskProgress d_root;
	private final double d_from;
	private final double d_to;
	private final int d_steps;
	private int d_done;

	SplitProgress(TaskProgress root, double from, double to, int steps) {
		d_root = root;
		d_from = from;
		d_to = to;
		d_steps = Math.max(1, steps);
		d_root.setFraction(from);
	}

	/** Completes one step of the share. */
	public void incrementParent() {
		d_done = Math.min(d_steps, d_done + 1);
		d_root.setFraction(d_from + (d_to - d_from) * d_done / d_steps);
	}

	@Override
	public void close() {
		d_root.setFraction(d_to);
	}
}
