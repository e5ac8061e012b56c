/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.lang.ref.WeakReference;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.INativeStream;

/** Base of the displayable objects: they hand their primitives to a painter and tell their bounds. */
public abstract class Object3D extends ISceneObject implements IDisplayable
{
	private volatile boolean d_visible = true;
	private volatile WeakReference<RenderComponent> d_surface = new WeakReference<>(null);

	@Override
	public void setVisible(boolean visible)
	{
		d_visible = visible;
	}

	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	/** Nothing to write: the stand-in has no native peer, it paints the object itself. */
	@Override
	public void writeNativeData(INativeStream stream)
	{
	}

	/** Paints the object with the painter and remembers the surface it shows on. */
	final void paintOn(Painter painter)
	{
		d_surface = new WeakReference<>(painter.ctx.surface);
		paint(painter);
	}

	/** @return the surface the object was last painted on, null if none */
	RenderComponent getSurface()
	{
		return d_surface.get();
	}

	/** Hands the primitives to show to the painter (called only when visible). */
	abstract void paint(Painter painter);

	/** Adds the world bounds of the object to box. */
	abstract void addBounds(AABox box);
}
