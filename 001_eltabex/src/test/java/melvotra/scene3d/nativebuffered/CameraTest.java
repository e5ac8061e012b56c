/*
 * Checks a perspective camera and an orthographic camera against the same geometric rules on a 640
 * by 480 screen. worldToScreen and screenToWorld must invert each other, and screen depths 0 and 1
 * must bound a ray through the point. reset must bring every corner of a box on screen, and zoom
 * must keep the point under the cursor fixed.
 */
package melvotra.scene3d.nativebuffered;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;

class CameraTest
{
	private static final int W = 640, H = 480;

	private static Camera[] cameras()
	{
		return new Camera[] {new PerspectiveCamera(new Point3d(3, -4, 5), new Point3d(), new Vector3d(0, 0, 1), 0.1, 1000, 60),
			new OrthoCamera(new Point3d(0, 0, 8), new Point3d(), new Vector3d(0, 1, 0), 0, 100, 5)};
	}

	@Test
	void theRayThroughAScreenPointPassesThroughTheWorldPointShownThere()
	{
		Point3d p = new Point3d(0.5, 0.7, -0.3);
		for (Camera cam : cameras())
		{
			Point3d s = cam.worldToScreen(p, W, H);
			assertTrue(cam.screenToWorld(s, W, H).epsilonEquals(p, 1e-9));
			// Screen z 0 and 1 give the near and far points on the ray through that pixel.
			Point3d near = cam.screenToWorld(new Point3d(s.x, s.y, 0), W, H), far = cam.screenToWorld(new Point3d(s.x, s.y, 1), W, H);
			Vector3d ray = new Vector3d(), toP = new Vector3d(), cross = new Vector3d();
			ray.sub(far, near);
			toP.sub(p, near);
			cross.cross(ray, toP);
			// The cross product with the vector to p is zero only if p lies on the line from near
			// to far. Dividing by the ray length makes the check independent of scale.
			assertEquals(0, cross.length() / ray.length(), 1e-6);
			// getViewVector(p) must point along that same ray.
			assertEquals(0, ray.angle(cam.getViewVector(p)), 1e-6);
		}
	}

	@Test
	void resetFitsTheBoxAndZoomKeepsThePointUnderTheCursor()
	{
		AABox box = new AABox(-2, -1, 0, 6, 3, 2);
		for (Camera cam : cameras())
		{
			cam.reset(new Vector3d(-1, 1, -1), new Vector3d(0, 0, 1), box, W, H);
			Point3d c = new Point3d();
			// m runs over the eight corners of the box.
			for (int m = 0; m < 8; m++)
			{
				box.getCorner(m, c);
				Point3d s = cam.worldToScreen(c, W, H);
				assertTrue(s.x >= 0 && s.x <= W && s.y >= 0 && s.y <= H, "corner " + m + " shows");
			}
			Point2d at = new Point2d(100, 120);
			// Unprojecting at the reference depth gives the world point under the cursor before
			// the zoom.
			Point3d before = cam.screenToWorld(new Point3d(at.x, at.y, cam.depthToScreen(cam.getRefDepth())), W, H);
			cam.zoom(2, at, W, H);
			Point3d after = cam.worldToScreen(before, W, H);
			assertEquals(at.x, after.x, 1e-6);
			assertEquals(at.y, after.y, 1e-6);
		}
	}
}
