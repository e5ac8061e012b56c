/*
 * A mutable 64-bit flag set with chainable setters; options are bit masks combined with OR.
 */
package evdator.util;

public class BitOptions {
	private long d_options;

	public BitOptions() {
		this(0);
	}

	public BitOptions(long options) {
		d_options = options;
	}

	public int getNumSet() {
		return Long.bitCount(d_options);
	}
	
	public BitOptions set(long options, boolean val) {
		if (val) {
			d_options |= options;
		} else {
			d_options &= ~options;
		}
		return this;
	}

	public boolean getAll(long options) {
		// True only if every bit of the mask is set: with 0b101, getAll(0b100) is true and
		// getAll(0b110) false, though getAny(0b110) is true.
		return (d_options & options) == options;
	}
	
	public boolean get(long option) {
		return getAll(option);
	}

	public boolean getAny(long options) {
		return (d_options & options) != 0;
	}

	public BitOptions invertEq() {
		d_options ^= -1;
		return this;
	}

	public long getRaw() {
		return d_options;
	}

	public BitOptions setRaw(long options) {
		d_options = options;
		return this;
	}
}
