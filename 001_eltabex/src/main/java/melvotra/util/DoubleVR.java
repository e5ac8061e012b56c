package melvotra.util;

/** A range of valid numbers; each bound is open or closed, and may be infinite. */
public class DoubleVR extends ValueRange<Double> {
	private static final long serialVersionUID = 1L;

	public static final DoubleVR UNBOUNDED = new DoubleVR(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true, true);

	public DoubleVR(double min, double max, boolean minInclusive, boolean maxInclusive) {
		super(min, max, minInclusive, maxInclusive);
	}

	/** The numbers above min, and min itself if inclusive. */
	public static DoubleVR above(double min, boolean inclusive) {
		return new DoubleVR(min, Double.POSITIVE_INFINITY, inclusive, true);
	}

	/** The numbers greater than or equal to min. */
	public static DoubleVR ge(double min) {
		return above(min, true);
	}

	public static DoubleVR between(double min, double max, boolean minInclusive, boolean maxInclusive) {
		return new DoubleVR(min, max, minInclusive, maxInclusive);
	}
}
