/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A camera with an orthographic projection. Its view volume reaches as far behind the eye as in front of it,
 * so nothing is lost behind a 2D view's eye.
 */
public class OrthoCamera extends Camera
{
	/** The view height of an orthographic camera record. */
	public static class FrustumRecord implements CameraRecord.IFrustumRecord
	{
		private static final long serialVersionUID = 1L;
		/** view height in world units at zoom 1 */
		public final double height;

		public FrustumRecord(double height)
		{
			this.height = height;
		}
	}

	/**
	 * @param near nearest depth shown
	 * @param far farthest depth shown
	 * @param screenDist half the view height in world units
	 */
	public OrthoCamera(Point3d loc, Point3d ref, Vector3d up, double near, double far, double screenDist)
	{
		super(loc, ref, up, near, far, 2 * screenDist);
	}

	private OrthoCamera(State state)
	{
		super(state);
	}

	@Override
	public Camera createCopyCam()
	{
		return new OrthoCamera(d);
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
			d.frustum = f.height;
	}

	@Override
	protected double halfHeight(double depth)
	{
		return d.frustum * 0.5;
	}

	@Override
	public Vector3d getViewVector(Point3d p)
	{
		return getViewVector();
	}

	@Override
	protected double depthToScreen(double depth)
	{
		double f = getFar();
		return (depth + f) / (2 * f);
	}

	@Override
	protected double screenToDepth(double z)
	{
		double f = getFar();
		return z * 2 * f - f;
	}

	@Override
	protected void fit(Point3d center, double radius, double aspect, Vector3d dir)
	{
		d.frustum = 2 * radius / Math.min(1, aspect);
		d.ref.set(center);
		d.loc.scaleAdd(-2 * radius, dir, center);
		d.far = Math.max(getFar(), radius * 10);
	}

	/** Scales the view by factor about the world point under the screen point. */
	@Override
	public void zoom(double factor, Point2d about, int width, int height)
	{
		Point3d target = screenToWorld(new Point3d(about.x, about.y, depthToScreen(getRefDepth())), width, height);
		d.zoom *= factor;
		Point3d after = screenToWorld(new Point3d(about.x, about.y, depthToScreen(getRefDepth())), width, height);
		Vector3d shift = new Vector3d();
		shift.sub(target, after);
		translate(shift);
	}
}
