package melvotra.util;

/** Measures elapsed wall time in seconds. */
public class theTimer {
	private long d_start = System.nanoTime();

	public theTimer() {
	}

	/** Seconds since construction or the last reset. */
	public double curr() {
		return (System.nanoTime() - d_start) * 1e-9;
	}

	public void reset() {
		d_start = System.nanoTime();
	}
}
