package melvotra.scene3d.transformpreview;

import javax.vecmath.Matrix4d;

/**
 * Shows objects being transformed: copies of their displays in the transform scenes (which the transform moves),
 * the originals hidden unless copying.
 */
public interface ITransformPreview
{
	/** The objects are being moved by xform. */
	void setTransform(Matrix4d xform);

	/** @param copyMode true to keep showing the originals under the moved copies */
	void setCopyMode(boolean copyMode);

	/** Ends the preview: the originals show as before. The copies' manager is cleared by the caller. */
	void end();
}
