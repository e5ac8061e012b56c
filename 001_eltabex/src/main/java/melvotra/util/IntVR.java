package melvotra.util;

/** A range of valid whole numbers; each bound is open or closed. */
public class IntVR extends ValueRange<Integer> {
	private static final long serialVersionUID = 1L;

	public IntVR(int min, int max, boolean minInclusive, boolean maxInclusive) {
		super(min, max, minInclusive, maxInclusive);
	}

	/** The numbers above min, and min itself if inclusive. */
	public static IntVR above(int min, boolean inclusive) {
		return new IntVR(min, Integer.MAX_VALUE, inclusive, true);
	}

	/** The numbers greater than or equal to min. */
	public static IntVR ge(int min) {
		return above(min, true);
	}

	public static IntVR between(int min, int max, boolean minInclusive, boolean maxInclusive) {
		return new IntVR(min, max, minInclusive, maxInclusive);
	}
}
