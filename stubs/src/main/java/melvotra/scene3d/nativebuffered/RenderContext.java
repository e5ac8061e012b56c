/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.List;

/** What a paint of a render surface shares between its layers. */
final class RenderContext
{
	final RenderComponent surface;
	final int width, height;
	/** screen triangles of the depth-tested faces: x, y, depth for each corner */
	List<double[]> depthTris = new ArrayList<>();

	RenderContext(RenderComponent surface, int width, int height)
	{
		this.surface = surface;
		this.width = width;
		this.height = height;
	}
}
