/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

/** Properties of a render surface. */
public class SurfaceProps
{
	/** samples per pixel: more than 1 smooths edges */
	public final int multisamples;

	public SurfaceProps(int multisamples)
	{
		this.multisamples = multisamples;
	}
}
