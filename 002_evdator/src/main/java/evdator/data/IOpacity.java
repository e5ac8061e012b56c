package evdator.data;

/** An opacity, 0 (clear) to 1 (opaque). */
public interface IOpacity
{
	/**
	 * An interface only: nothing here clamps values outside 0 to 1.
	 */
	float getValue();
}
