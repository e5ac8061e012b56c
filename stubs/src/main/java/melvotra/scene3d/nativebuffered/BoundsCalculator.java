/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.geometry.AABox;

/** Sums up the world bounds of scenes and objects. */
public class BoundsCalculator
{
	private final AABox d_box = new AABox();

	/** Adds the bounds of the scene's visible objects. */
	public void add(ModelScene scene)
	{
		scene.addBounds(d_box);
	}

	public void add(Object3D... objs)
	{
		for (Object3D o : objs)
			o.addBounds(d_box);
	}

	public AABox getBounds()
	{
		return new AABox(d_box);
	}
}
