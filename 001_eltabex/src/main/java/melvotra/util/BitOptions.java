package melvotra.util;

/** Option flags packed in an int. */
public class BitOptions {
	private final int d_options;

	public BitOptions(int options) {
		d_options = options;
	}

	/** True if all bits of the option are set. */
	public boolean get(int option) {
		return (d_options & option) == option;
	}
}
