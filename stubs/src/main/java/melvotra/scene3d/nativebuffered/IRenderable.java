/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativelyMirrored;

/** An object a scene or a scene renderer paints from the state it writes to the native side. */
public interface IRenderable extends INativelyMirrored
{
	/** Repaints the surface the object shows on. */
	void repaintSurface();
}
