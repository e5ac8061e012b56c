/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.NativelyMirroredHelper;

/** Base of the stand-in's renderables: displayable objects whose peer key and changes go to the native side. */
public abstract class ARenderable extends Object3D implements IRenderable, IHelperMirrored
{
	private final NativelyMirroredHelper d_native = new NativelyMirroredHelper(this);

	ARenderable()
	{
		d_native.createPeer();
		d_native.nativeConstructed(resolveNativeClass());
	}

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		markNativeDirty();
	}

	@Override
	public NativelyMirroredHelper nativeHelper()
	{
		return d_native;
	}

	@Override
	public void repaintSurface()
	{
		RenderComponent rc = getSurface();
		if (rc != null)
			rc.render();
	}
}
