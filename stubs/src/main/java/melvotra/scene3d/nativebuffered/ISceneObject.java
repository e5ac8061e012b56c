/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.NativelyMirroredHelper;

/**
 * An object whose state only its native peer shows: it writes that state with {@link #writeNativeData}. The
 * stand-in keeps the objects in their scenes but has no peers to draw them.
 */
public abstract class ISceneObject implements IHelperMirrored
{
	private final NativelyMirroredHelper d_native = new NativelyMirroredHelper(this);

	protected ISceneObject()
	{
		d_native.createPeer();
		d_native.nativeConstructed(resolveNativeClass());
	}

	@Override
	public NativelyMirroredHelper nativeHelper()
	{
		return d_native;
	}
}
