/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A camera with a perspective projection. */
public class PerspectiveCamera extends Camera
{
	/** The field of view of a perspective camera record. */
	public static class FrustumRecord implements CameraRecord.IFrustumRecord
	{
		private static final long serialVersionUID = 1L;
		/** vertical field of view, radians */
		public final double fov;

		public FrustumRecord(double fov)
		{
			this.fov = fov;
		}
	}

	/**
	 * @param fovDegrees vertical field of view in degrees
	 */
	public PerspectiveCamera(Point3d loc, Point3d ref, Vector3d up, double near, double far, double fovDegrees)
	{
		super(loc, ref, up, near, far, Math.toRadians(fovDegrees));
	}

	private PerspectiveCamera(State state)
	{
		super(state);
	}

	@Override
	public Camera createCopyCam()
	{
		return new PerspectiveCamera(d);
	}

	@Override
	protected CameraRecord.IFrustumRecord captureFrustum()
	{
		return new FrustumRecord(d.frustum);
	}

	@Override
	protected void applyFrustum(CameraRecord.IFrustumRecord frustum)
	{
		if (frustum instanceof FrustumRecord f)
			d.frustum = f.fov;
	}

	@Override
	protected double halfHeight(double depth)
	{
		return Math.max(depth, d.near) * Math.tan(d.frustum * 0.5);
	}

	@Override
	public Vector3d getViewVector(Point3d p)
	{
		Vector3d v = new Vector3d();
		v.sub(p, d.loc);
		return v;
	}

	@Override
	protected double depthToScreen(double depth)
	{
		double n = d.near, f = getFar();
		return (1 / n - 1 / depth) / (1 / n - 1 / f);
	}

	@Override
	protected double screenToDepth(double z)
	{
		double n = d.near, f = getFar();
		return 1 / (1 / n - z * (1 / n - 1 / f));
	}

	@Override
	protected void fit(Point3d center, double radius, double aspect, Vector3d dir)
	{
		double half = Math.atan(Math.tan(d.frustum * 0.5) * Math.min(1, aspect));
		double dist = radius / Math.sin(half);
		d.ref.set(center);
		d.loc.scaleAdd(-dist, dir, center);
		d.near = dist * 1e-3;
		d.far = Math.max(getFar(), (dist + radius) * 10);
	}

	/** Moves the eye and the reference point toward (factor &gt; 1) the world point under the screen point. */
	@Override
	public void zoom(double factor, Point2d about, int width, int height)
	{
		Point3d target = new Point3d(about.x, about.y, depthToScreen(getRefDepth()));
		scaleAbout(screenToWorld(target, width, height), 1 / factor);
		d.near /= factor;
	}
}
