/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.util.function.Predicate;

/** Options mirroring the properties of a base that a filter accepts, with their own values for the others. */
public class SceneRenderOptionsCopier extends SceneRenderOptions
{
	public SceneRenderOptionsCopier(SceneRenderOptions base, Predicate<Prop<?>> mirror)
	{
		super(base, mirror);
	}
}
