/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

/** An object a scene can show. */
public interface IDisplayable
{
	void setVisible(boolean visible);

	boolean isVisible();
}
