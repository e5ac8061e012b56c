package melvotra.util;

/** Thrown when a running task notices that it has been cancelled (see TaskProgress.check()). */
public class CancelledException extends Exception {
	private static final long serialVersionUID = 1L;

	public CancelledException() {
		super("Cancelled");
	}
}
