/*
 * Stand-in for the transfer to the maker's native renderer, which is not rebuilt: its peers are the Java2D
 * stand-in of melvotra.scene3d.nativebuffered.
 */
package melvotra.io.nativexfer;

/** Stream that a natively mirrored object writes its state to. */
public interface INativeStream
{
	void writeBoolean(boolean val);

	void writeBooleans(boolean... vals);

	void writeDoubles(double... vals);

	void writeFloats(float... vals);
}
