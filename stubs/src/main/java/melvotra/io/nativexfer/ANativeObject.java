/*
 * Stand-in for the transfer to the maker's native renderer, which is not rebuilt: its peers are the Java2D
 * stand-in of melvotra.scene3d.nativebuffered.
 */
package melvotra.io.nativexfer;

/** Base of objects that run work on a native peer through {@link Native#manager}. */
public abstract class ANativeObject
{
	private final int d_key = Native.manager.newKey();

	/** @return the class of the native peer */
	public abstract Class<?> resolveNativeClass();

	public int getKey()
	{
		return d_key;
	}
}
