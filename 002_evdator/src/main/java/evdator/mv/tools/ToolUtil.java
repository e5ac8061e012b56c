package evdator.mv.tools;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.geometry.Box3d;
import melvotra.scene3d.nativebuffered.View;

/**
 * Functions shared by the tools.
 */
public class ToolUtil
  { 
  /**
   * Gets the world-space box bounding the camera frustum of a screen rectangle centered
   * at the given point, with the given half-size in both directions.
   */
  public static Box3d getCamFrustum(View view, Point2d center, double radius)
    {
    return getCamFrustum(view, center, radius, radius);
    }
  
  /**
   * Converts the corners to a center and half extents. For example, min (10,20) and max (30,60)
   * give center (20,40) with half sizes 10 and 20.
   */
  public static Box3d getCamFrustum(View view, Point2d min, Point2d max)
    {
    double halfWidth = (max.x - min.x) * 0.5;
    double halfHeight = (max.y - min.y) * 0.5;
    Point2d center = new Point2d(min.x + halfWidth, min.y + halfHeight);
    return getCamFrustum(view, center, halfWidth, halfHeight);
    }
  
  /**
   * The result is the bounding box of all eight world-space corners. radius is a half size, not a
   * full size.
   */
  private static Box3d getCamFrustum(View view, Point2d center, double halfWidth, double halfHeight)
    {
    // scheme: take the four corners of the screen rectangle at depth 0 and depth 1,
    // map them to world space and bound the result.
    Point3d p1 = new Point3d(center.x - halfWidth, center.y - halfHeight, 0);
    Point3d p2 = new Point3d(center.x + halfWidth, center.y - halfHeight, 0);
    Point3d p3 = new Point3d(center.x + halfWidth, center.y + halfHeight, 0);
    Point3d p4 = new Point3d(center.x - halfWidth, center.y + halfHeight, 0);
    Point3d p5 = new Point3d(p1.x, p1.y, 1);
    Point3d p6 = new Point3d(p2.x, p2.y, 1);
    Point3d p7 = new Point3d(p3.x, p3.y, 1);
    Point3d p8 = new Point3d(p4.x, p4.y, 1);

    p1 = view.screenToWorld(p1);
    p2 = view.screenToWorld(p2);
    p3 = view.screenToWorld(p3);
    p4 = view.screenToWorld(p4);
    p5 = view.screenToWorld(p5);
    p6 = view.screenToWorld(p6);
    p7 = view.screenToWorld(p7);
    p8 = view.screenToWorld(p8);

    return new Box3d(new Point3d[] {p1, p2, p3, p4, p5, p6, p7, p8});
    }
  }
