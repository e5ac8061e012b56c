/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Graphics2D;

/** One pass of painting a render surface. */
interface ILayer
{
	void paint(Graphics2D g, RenderContext ctx);
}
