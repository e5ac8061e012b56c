/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Point;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.geometry.Box3d;

/** A scene seen on a render surface through the scene's camera: the mapping between world and screen. */
public class View
{
	private final RenderComponent d_surface;
	private final ModelScene d_scene;

	public View(RenderComponent surface, ModelScene scene)
	{
		d_surface = surface;
		d_scene = scene;
	}

	public Camera getCamera()
	{
		return d_scene.getCamera();
	}

	public RenderComponent getSurface()
	{
		return d_surface;
	}

	private int width()
	{
		return Math.max(1, d_surface.getWidth());
	}

	private int height()
	{
		return Math.max(1, d_surface.getHeight());
	}

	/** @return the screen point (pixels, y down) and depth (0 near .. 1 far) of a world point */
	public Point3d worldToScreen(Point3d p)
	{
		return getCamera().worldToScreen(p, width(), height());
	}

	/** @return the world point at a screen point and depth */
	public Point3d screenToWorld(Point3d s)
	{
		return getCamera().screenToWorld(s, width(), height());
	}

	/** @return the world length of a screen length at the depth of the camera's reference point */
	public double screenToWorld(double pixels)
	{
		return pixels / getCamera().pixelsPerUnit(getCamera().getRefDepth(), height());
	}

	/** @return the view point of a point of the render component (the view fills the component) */
	public Point2d windowScreenToViewScreen(Point p)
	{
		return new Point2d(p.x, p.y);
	}

	/** @return the region of the world seen through the screen rectangle between the corners */
	public Box3d toFrustum(Point2d c1, Point2d c2)
	{
		double[][] xy = {{c1.x, c1.y}, {c2.x, c1.y}, {c2.x, c2.y}, {c1.x, c2.y}};
		Point3d[] corners = new Point3d[8];
		for (int m = 0; m < 4; m++)
		{
			corners[m] = screenToWorld(new Point3d(xy[m][0], xy[m][1], 0));
			corners[m + 4] = screenToWorld(new Point3d(xy[m][0], xy[m][1], 1));
		}
		return new Box3d(corners);
	}
}
