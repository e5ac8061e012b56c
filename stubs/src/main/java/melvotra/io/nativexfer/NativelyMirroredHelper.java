/*
 * Stand-in for the transfer to the maker's native renderer, which is not rebuilt: its peers are the Java2D
 * stand-in of melvotra.scene3d.nativebuffered.
 */
package melvotra.io.nativexfer;

/** Keeps the peer key and the dirty state of a natively mirrored object. */
public class NativelyMirroredHelper
{
	private final INativelyMirrored d_obj;
	private Integer d_key;
	private boolean d_constructed;

	public NativelyMirroredHelper(INativelyMirrored obj)
	{
		d_obj = obj;
	}

	/** Allocates the peer key. */
	public void createPeer()
	{
		if (d_key == null)
			d_key = Native.manager.newKey();
	}

	public Integer getKey()
	{
		return d_key;
	}

	/** The object is fully constructed once the constructor of its resolved native class reports. */
	@SuppressWarnings("rawtypes")
	public void nativeConstructed(Class clazz)
	{
		if (clazz == d_obj.resolveNativeClass())
		{
			d_constructed = true;
			markNativeDirty();
		}
	}

	public void markNativeDirty()
	{
		if (d_constructed)
			Native.manager.markDirty(d_obj);
	}

	/** The peer took the state: nothing is pending for this object. */
	public void markNativeClean()
	{
		Native.manager.markClean(d_obj);
	}
}
