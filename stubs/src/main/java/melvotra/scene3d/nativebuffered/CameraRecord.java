/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The state of a camera, as saved with models and camera tours. */
public class CameraRecord implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The projection part of a camera record. */
	public interface IFrustumRecord extends Serializable
	{
	}

	public final Point3d loc;
	public final Point3d ref;
	public final Vector3d up;
	public final double zoom;
	/** screen offset of the image, in half view heights */
	public final Point2d zoomLoc;
	public final double near;
	public final double far;
	public final IFrustumRecord frustum;

	public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc, double near, double far,
			IFrustumRecord frustum)
	{
		this.loc = new Point3d(loc);
		this.ref = new Point3d(ref);
		this.up = new Vector3d(up);
		this.zoom = zoom;
		this.zoomLoc = new Point2d(zoomLoc);
		this.near = near;
		this.far = far;
		this.frustum = frustum;
	}
}
