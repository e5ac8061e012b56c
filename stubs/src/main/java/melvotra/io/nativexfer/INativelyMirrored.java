/*
 * Stand-in for the transfer to the maker's native renderer, which is not rebuilt: its peers are the Java2D
 * stand-in of melvotra.scene3d.nativebuffered.
 */
package melvotra.io.nativexfer;

/** A Java object whose state is mirrored by a peer on the native side. */
public interface INativelyMirrored
{
	/** Writes the state the peer mirrors. */
	void writeNativeData(INativeStream writer);

	/** @return the class whose data layout {@link #writeNativeData} writes */
	@SuppressWarnings("rawtypes")
	Class resolveNativeClass();

	void markNativeClean();

	void markNativeDirty();

	/** Called by each constructor level once it is done; the peer exists when the resolved class is reached. */
	@SuppressWarnings("rawtypes")
	void nativeConstructed(Class clazz);

	/** @return the peer key */
	Integer getKey();
}
