/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativelyMirrored;
import melvotra.io.nativexfer.NativelyMirroredHelper;

/** A natively mirrored object keeping its peer key and dirty state in a helper. */
interface IHelperMirrored extends INativelyMirrored
{
	NativelyMirroredHelper nativeHelper();

	@SuppressWarnings("rawtypes")
	@Override
	default Class resolveNativeClass()
	{
		return getClass();
	}

	@Override
	default void markNativeClean()
	{
		nativeHelper().markNativeClean();
	}

	@Override
	default void markNativeDirty()
	{
		nativeHelper().markNativeDirty();
	}

	@SuppressWarnings("rawtypes")
	@Override
	default void nativeConstructed(Class clazz)
	{
		nativeHelper().nativeConstructed(clazz);
	}

	@Override
	default Integer getKey()
	{
		return nativeHelper().getKey();
	}
}
