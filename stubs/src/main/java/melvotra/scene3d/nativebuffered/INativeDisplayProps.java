/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.scene3d.geom.IDisplayProps;

/** Display properties geometry displays are built and painted with. */
public interface INativeDisplayProps extends IDisplayProps
{
}
