/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;

/** A transform a geometry display shows its geometry moved by (transform previews). */
public class PrimTransformAnim
{
	private final Matrix4d d_xform;

	public PrimTransformAnim(Matrix4d xform)
	{
		d_xform = new Matrix4d(xform);
	}

	public Matrix4d getTransform()
	{
		return new Matrix4d(d_xform);
	}
}
