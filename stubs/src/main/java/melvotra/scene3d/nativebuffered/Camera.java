/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;

/**
 * A camera: eye location, reference (look-at) point, up vector, zoom and clipping distances, and a projection
 * given by the subclass. Screen coordinates are pixels (y down) with a depth from 0 (near) to 1 (far).
 * Copies made by {@link #createCopyCam()} share the state: the scenes of one view follow one camera.
 */
public abstract class Camera
{
	/** The shared state. */
	protected static final class State
	{
		final Point3d loc = new Point3d();
		final Point3d ref = new Point3d();
		final Vector3d up = new Vector3d();
		double zoom = 1;
		final Point2d zoomLoc = new Point2d();
		double near, far;
		/** field of view (radians) of a perspective camera, view height (world units) of an orthographic one */
		double frustum;
	}

	protected final State d;

	protected Camera(State state)
	{
		d = state;
	}

	protected Camera(Point3d loc, Point3d ref, Vector3d up, double near, double far, double frustum)
	{
		this(new State());
		d.loc.set(loc);
		d.ref.set(ref);
		d.up.set(up);
		d.near = near;
		d.far = far;
		d.frustum = frustum;
	}

	/** @return a camera sharing this camera's state */
	public abstract Camera createCopyCam();

	/** @return the record of the projection */
	protected abstract CameraRecord.IFrustumRecord captureFrustum();

	/** Takes the projection of the record if it is of this camera's kind. */
	protected abstract void applyFrustum(CameraRecord.IFrustumRecord frustum);

	/** @return the half height of the view, in world units, at the given eye depth */
	protected abstract double halfHeight(double depth);

	/** @return the direction from the eye to p */
	public abstract Vector3d getViewVector(Point3d p);

	/** @return the screen depth (0 near .. 1 far) of an eye depth */
	protected abstract double depthToScreen(double depth);

	protected abstract double screenToDepth(double z);

	/** Places the camera along dir so that a sphere of the radius about center fills the view. */
	protected abstract void fit(Point3d center, double radius, double aspect, Vector3d dir);

	public Point3d getLocation()
	{
		return new Point3d(d.loc);
	}

	/** @return the vector from the eye to the reference point */
	public Vector3d getViewVector()
	{
		Vector3d v = new Vector3d();
		v.sub(d.ref, d.loc);
		return v;
	}

	/** @return the unit view direction */
	protected Vector3d dir()
	{
		Vector3d v = getViewVector();
		if (v.lengthSquared() == 0)
			v.set(0, 0, -1);
		v.normalize();
		return v;
	}

	/** @return the unit right vector of the screen */
	protected Vector3d right()
	{
		Vector3d r = new Vector3d();
		r.cross(dir(), d.up);
		if (r.lengthSquared() < 1e-24)
		{
			Vector3d alt = Math.abs(dir().z) < 0.9 ? new Vector3d(0, 0, 1) : new Vector3d(0, 1, 0);
			r.cross(dir(), alt);
		}
		r.normalize();
		return r;
	}

	/** @return the unit up vector of the screen, perpendicular to the view direction */
	public Vector3d getUpVector()
	{
		Vector3d u = new Vector3d();
		u.cross(right(), dir());
		u.normalize();
		return u;
	}

	/** @return the plane through the reference point facing the camera */
	public Plane3d getRefPlane()
	{
		Vector3d n = dir();
		n.negate();
		return new Plane3d(n, d.ref);
	}

	public double getNear()
	{
		return d.near;
	}

	/** @return the far distance, a large finite one if the camera has none */
	public double getFar()
	{
		return Double.isInfinite(d.far) ? Math.max(d.near, 1e-6) * 1e8 : d.far;
	}

	public CameraRecord capture()
	{
		return new CameraRecord(d.loc, d.ref, d.up, d.zoom, d.zoomLoc, d.near, d.far, captureFrustum());
	}

	public void apply(CameraRecord rec)
	{
		d.loc.set(rec.loc);
		d.ref.set(rec.ref);
		d.up.set(rec.up);
		d.zoom = rec.zoom;
		d.zoomLoc.set(rec.zoomLoc);
		d.near = rec.near;
		d.far = rec.far;
		applyFrustum(rec.frustum);
	}

	// ===== world <-> screen

	/** @return p in eye coordinates: x right, y up, z depth along the view direction */
	public Point3d toEye(Point3d p)
	{
		Vector3d v = new Vector3d();
		v.sub(p, d.loc);
		return new Point3d(v.dot(right()), v.dot(getUpVector()), v.dot(dir()));
	}

	/** @return the pixels per world unit at an eye depth */
	public double pixelsPerUnit(double depth, int height)
	{
		return height * 0.5 * d.zoom / halfHeight(depth);
	}

	/** @return the screen point (pixels, y down, depth 0..1) of a point in eye coordinates */
	public Point3d eyeToScreen(Point3d eye, int width, int height)
	{
		double ppu = pixelsPerUnit(eye.z, height);
		return new Point3d(width * 0.5 + eye.x * ppu + d.zoomLoc.x * height * 0.5,
				height * 0.5 - eye.y * ppu - d.zoomLoc.y * height * 0.5, depthToScreen(eye.z));
	}

	public Point3d worldToScreen(Point3d p, int width, int height)
	{
		return eyeToScreen(toEye(p), width, height);
	}

	public Point3d screenToWorld(Point3d s, int width, int height)
	{
		double depth = screenToDepth(s.z);
		double ppu = pixelsPerUnit(depth, height);
		double x = (s.x - width * 0.5 - d.zoomLoc.x * height * 0.5) / ppu;
		double y = (height * 0.5 - s.y - d.zoomLoc.y * height * 0.5) / ppu;
		Point3d w = new Point3d(d.loc);
		w.scaleAdd(x, right(), w);
		w.scaleAdd(y, getUpVector(), w);
		w.scaleAdd(depth, dir(), w);
		return w;
	}

	/** @return the eye depth of the reference point */
	public double getRefDepth()
	{
		return Math.max(toEye(d.ref).z, d.near);
	}

	// ===== view fitting

	/**
	 * Makes the box fit for a reset: an empty box becomes a cube of the given size about the origin, a flat one
	 * gets the size in its flat directions.
	 * @return the box
	 */
	public AABox ensureValidForReset(AABox box, int size)
	{
		double h = size * 0.5;
		if (!box.isValid() || box.isInfinite())
		{
			box.set(-h, -h, -h, h, h, h);
			return box;
		}
		Point3d c = box.getCenter();
		box.set(box.getWidth() > 0 ? box.getMinX() : c.x - h, box.getDepth() > 0 ? box.getMinY() : c.y - h,
				box.getHeight() > 0 ? box.getMinZ() : c.z - h, box.getWidth() > 0 ? box.getMaxX() : c.x + h,
				box.getDepth() > 0 ? box.getMaxY() : c.y + h, box.getHeight() > 0 ? box.getMaxZ() : c.z + h);
		return box;
	}

	/** Looks along viewDir with the given up vector at the box, fitting it in a view of width x height pixels. */
	public void reset(Vector3d viewDir, Vector3d up, AABox box, int width, int height)
	{
		d.up.set(up);
		Vector3d dir = new Vector3d(viewDir);
		dir.normalize();
		d.loc.sub(d.ref, dir);
		fillView(box, width, height);
	}

	/** Fits the box in the view without changing the view direction. */
	public void fillView(AABox box, int width, int height)
	{
		Point3d c = box.getCenter();
		double radius = 0.5 * Math.sqrt(box.getWidth() * box.getWidth() + box.getDepth() * box.getDepth()
				+ box.getHeight() * box.getHeight());
		d.zoom = 1;
		d.zoomLoc.set(0, 0);
		fit(c, Math.max(radius, 1e-9), height > 0 && width > 0 ? (double)width / height : 1, dir());
	}

	// ===== navigation

	/**
	 * Orbits the eye about the reference point: pitch about the screen's right axis, then yaw about the world Z
	 * axis.
	 */
	public void orbit(double yaw, double pitch)
	{
		Matrix3d rot = new Matrix3d();
		rot.rotZ(yaw);
		Matrix3d pitchRot = new Matrix3d();
		pitchRot.set(new AxisAngle4d(right(), pitch));
		rot.mul(pitchRot);
		rotateAbout(d.ref, d.loc, rot);
	}

	/** Turns the view direction about the eye: pitch about the right axis, then yaw about the world Z axis. */
	public void look(double yaw, double pitch)
	{
		Matrix3d rot = new Matrix3d();
		rot.rotZ(yaw);
		Matrix3d pitchRot = new Matrix3d();
		pitchRot.set(new AxisAngle4d(right(), pitch));
		rot.mul(pitchRot);
		rotateAbout(d.loc, d.ref, rot);
	}

	private void rotateAbout(Point3d center, Point3d moved, Matrix3d rot)
	{
		Vector3d v = new Vector3d();
		v.sub(moved, center);
		rot.transform(v);
		moved.add(center, v);
		rot.transform(d.up);
	}

	/** Moves eye and reference point together by a world vector. */
	public void translate(Vector3d v)
	{
		d.loc.add(v);
		d.ref.add(v);
	}

	/** Moves the view so that the content follows a mouse move of (dx, dy) pixels. */
	public void pan(double dx, double dy, int height)
	{
		double ppu = pixelsPerUnit(getRefDepth(), height);
		Vector3d v = new Vector3d();
		v.scaleAdd(-dx / ppu, right(), v);
		v.scaleAdd(dy / ppu, getUpVector(), v);
		translate(v);
	}

	/** Zooms in by factor (&gt; 1) or out (&lt; 1), keeping the world point under the screen point in place. */
	public abstract void zoom(double factor, Point2d about, int width, int height);

	/** Zooms so that the screen rectangle between the corners fills the view. */
	public void zoomBox(Point2d c1, Point2d c2, int width, int height)
	{
		double rw = Math.abs(c1.x - c2.x), rh = Math.abs(c1.y - c2.y);
		if (rw < 1 || rh < 1)
			return;
		pan(width * 0.5 - (c1.x + c2.x) * 0.5, height * 0.5 - (c1.y + c2.y) * 0.5, height);
		zoom(Math.min(width / rw, height / rh), new Point2d(width * 0.5, height * 0.5), width, height);
	}

	/** Scales eye and reference point about a world point. */
	protected void scaleAbout(Point3d target, double s)
	{
		d.loc.interpolate(target, d.loc, s);
		d.ref.interpolate(target, d.ref, s);
	}
}
