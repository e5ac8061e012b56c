/*
 * Stateless static helpers for vector and plane math: SI units for lengths, angles and rates, open
 * 2D paths, triangle areas, perpendicular vectors, quaternions that turn one unit vector onto
 * another, plane-to-plane transforms, clamping a parametric span on an edge, convex hulls of
 * coplanar points, and circle-polygon overlap. The rotation helpers chain together: getPlaneVec
 * supplies the fallback axis for shortestArc, and getPlaneToPlaneXform uses shortestArc to align
 * plane normals.
 */
package evdator.geom;

import java.awt.geom.Path2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.delaunay.Mesh;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.objs.LineSeg;

/** Common utilities */
public class Geometry {
    
    public static final Unit LENGTH_UNIT = SI.METER;
    public static final Unit ANGLE_UNIT = SI.RADIAN;
    public static final Unit AREA_UNIT = SI.METER.pow(2);
    
    public static final Unit ACCEL_UNIT = SI.METER.divide(SI.SECOND.pow(2));
    public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
    
    /**
     * Tolerance on the dot product: within this of 1 the vectors count as aligned, and within this
     * of -1 they count as opposite.
     */
    public static final double SHORTEST_ARC_EPSILON = 1.0e-5;
    
    public static Path2D.Double pointsToPath(Collection<Point2d> points) {
        Path2D.Double path = new Path2D.Double();
        pointsToPath(path, points);
        return path;
    }
    
    public static void pointsToPath(Path2D.Double path, Collection<Point2d> points) {
        // The path is cleared first and left open, and an empty collection leaves it empty.
        path.reset();
        if(!points.isEmpty()) {
            Iterator<Point2d> it = points.iterator();
            Point2d firstPoint = it.next();
            path.moveTo(firstPoint.x, firstPoint.y);
            while(it.hasNext()) {
                Point2d next = it.next();
                path.lineTo(next.x, next.y);
            }
        }
    }
    
    public static double triArea(Point2d p1, Point2d p2, Point2d p3) {
         // For (0,0), (1,0), (0,1), cross gives -1, so the area is 0.5.
         double area = 0.5*Math.abs(cross(p1, p2, p3));
         return area;
    }
    
    public static double cross(Point2d origin, Point2d p1, Point2d p2) {
         // Twice the signed triangle area, with the sign of (p2-origin) x (p1-origin). Clockwise
         // origin, p1, p2 gives a positive value and counterclockwise gives a negative one.
         double area = p1.x*origin.y - origin.x*p1.y + (p2.x*p1.y - p1.x*p2.y) + (origin.x*p2.y - p2.x*origin.y);
         return area;
    }

    public static Vector3d cross(Vector3d v1, Vector3d v2) {
        Vector3d result = new Vector3d();
        result.cross(v1, v2);
        return result;
    }
    
    public static Vector3d crossN(Vector3d v1, Vector3d v2) {
        Vector3d result = new Vector3d();
        result.cross(v1, v2);
        result.normalize();
        return result;
    }
    
    private static boolean lequal(double v1, double v2, double tol) {
        return v1 - v2 <= tol;
    }
    
    private static boolean gequal(double v1, double v2, double tol) {
        return v1 - v2 >= -tol;
    }
    
    public static Vector3d getPlaneVec(Vector3d planeNormal) {
        //find a vec in plane with the normal vector
        if(planeNormal.x == 0 && (planeNormal.y == 0 || planeNormal.z == 0)) {
            // A normal lying on the y or z axis gets the x axis, a normal lying on the x axis gets
            // the y axis, and any other normal gets (-y, x, 0) scaled to unit length; e.g. normal
            // (3,4,5) gives (-0.8, 0.6, 0). Each result has a zero dot product with the normal.
            return new Vector3d(1, 0, 0);
        } else if(planeNormal.y == 0 && planeNormal.z == 0) {
            return new Vector3d(0, 1, 0);
        } else {
            assert planeNormal.x != 0 || planeNormal.y != 0; // make sure have non zero x or y if don't match other cases
            double y = planeNormal.x/Math.sqrt(planeNormal.y*planeNormal.y + planeNormal.x*planeNormal.x);
            double x = -planeNormal.y/Math.sqrt(planeNormal.y*planeNormal.y + planeNormal.x*planeNormal.x);
            return new Vector3d(x, y, 0); //horizontal in plane
        }
    }

    public static Quat4d shortestArc(Vector3d v1, Vector3d v2, Vector3d fallbackAxis) {
        return shortestArc(v1, v2, fallbackAxis, SHORTEST_ARC_EPSILON);
    }
    
    public static Quat4d shortestArc(Vector3d v1, Vector3d v2) {
        return shortestArc(v1, v2, null, SHORTEST_ARC_EPSILON);
    }

    public static Quat4d shortestArc(Vector3d v1, Vector3d v2, double epsilon) {
        return shortestArc(v1, v2, null, epsilon);
    }
    
    public static Quat4d shortestArc(Vector3d v1n, Vector3d v2n, Vector3d fallbackAxisN, double epsilon) {
         final Vector3d uv1 = v1n;
         final Vector3d uv2 = v2n;
         
         // Inputs are expected to be unit length, so d is the cosine of the angle between them.
         final double d = uv1.dot(uv2);
         
         //fall back to most likely axis to stabilize if pointing in exact opposite direction
         if(lequal(d, -1.0, epsilon)) {
             // Near-opposite vectors have no usable cross axis, so a half turn (w = 0) is built
             // around the fallback axis. Without a fallback, getPlaneVec picks an axis
             // perpendicular to v1.
             if(fallbackAxisN == null) {
                 fallbackAxisN = getPlaneVec(v1n);
             }
             
             return new Quat4d(fallbackAxisN.x, fallbackAxisN.y, fallbackAxisN.z, 0);
         } else if(gequal(d, 1.0, epsilon)) { // If dot == 1, vectors are the same
             return new Quat4d(0,0,0,1);
         }

         //perpendicular vec
         Vector3d cross = new Vector3d();
         cross.cross(uv1, uv2);
         
         // s = 2cos(θ/2) and |cross| = sinθ, so cross/s has length sin(θ/2) and w = cos(θ/2). For
         // example, (1,0,0) to (0,1,0) gives d = 0, s = √2 and (0, 0, 0.707, 0.707), a quarter
         // turn about z.
         final double s = Math.sqrt( (1+d)*2 );
         final double invs = 1 / s;

         return new Quat4d(
                 cross.x * invs,
                 cross.y * invs,
                 cross.z * invs,
                 s * 0.5f
                 );   
    }

    public static Matrix4d getPlaneToPlaneXform(Plane3d plane1, Plane3d plane2) {
        Vector3d normal1 = new Vector3d(plane1.x, plane1.y, plane1.z);
        Vector3d normal2 = new Vector3d(plane2.x, plane2.y, plane2.z);
        
        Quat4d shortestRot = shortestArc(normal1, normal2);
        
        //get offset vector signed distance
        double planeDist1 = -plane1.w;
        double planeDist2 = -plane2.w;
        normal2.scale(planeDist2 - planeDist1);
                
        Matrix4d mat = new Matrix4d();
        mat.set(shortestRot);
        mat.m03 = normal2.x;
        mat.m13 = normal2.y;
        mat.m23 = normal2.z;
        return mat;
    }
    
    /** get xform to go from world coords to local coords for a plane*/
    public static Matrix4d getWorldToLocalXform(Plane3d localPlane) {
        return Util.getWorldToLocalXform(localPlane);
    }

    /** get xform to go from local coords to world coords for a plane */
    public static Matrix4d getLocalToWorldXform(Plane3d localPlane) {
        return Util.getLocalToWorldXform(localPlane);
    }
    
    /** get plane from the given local to world transform */
    public static Plane3d getPlane(Matrix4d localToWorldXform) {
        return Util.getPlane(localToWorldXform);
    }
    
    /** get the left t and right t for an edge segment between normalized t's loc1 and loc2 and clamped to
     * the valid bounds defined by minEdgeT/maxEdgeT. null is returned if there is no part of the segment
     * between minEdgeT and maxEdgeT. */
    public static double[] getEdgeSegment(LineSeg edge, double loc1, double loc2, double minEdgeT, double maxEdgeT, double minWidth, boolean slide) {
        double[] t = Util.rectify(new double[]{loc1, loc2});
        loc1 = t[0]; loc2 = t[1];
        double edgelen = edge.length();
        // Converts the minimum width from length into t along the edge; e.g. 0.5 on an edge of
        // length 10 is 0.05.
        double minWidthT = minWidth/edgelen;
        
        if(loc2 <= minEdgeT || loc1 >= maxEdgeT) return null; //outside of valid range
        
        // Sliding keeps the span's width, capped to the valid range, and shifts the span back
        // inside. For example, with bounds 0..1, span 0.8..1.3 has width 0.5 and becomes 0.5..1.0;
        // without sliding it is clamped to 0.8..1.0.
        if(slide) {
            double maxEdgeWidthT = maxEdgeT - minEdgeT;
            double widtht = loc2 - loc1;
            if(widtht > maxEdgeWidthT) widtht = maxEdgeWidthT;
            if(widtht < 1.0e-6 || widtht < minWidthT) return null; //invalid
            
            if(loc2 > maxEdgeT) {
                loc2 = maxEdgeT;
                loc1 = loc2 - widtht;
            } else if(loc1 < minEdgeT) {
                loc1 = minEdgeT;
                loc2 = loc1 + widtht;
            }
            
            return new double[]{loc1, loc2};
        } else {
            loc1 = Util.clampT(loc1, minEdgeT, maxEdgeT);
            loc2 = Util.clampT(loc2, minEdgeT, maxEdgeT);
            if(loc1 == loc2) return null; //invalid
            
            double widtht = loc2 - loc1;
            if(widtht < 1.0e-6 || widtht < minWidthT) return null; //invalid
            
            return new double[] {loc1, loc2};
        }
    }
    
    /** get the convex hull of input points in the plane of the points */
    public static Point3d[] findConvexHull(Point3d[] input){
        if(input == null || input.length == 0) return null;
        
        Mesh m = new Mesh();
        double z = input[0].z;
        
        for(Point3d p : input) {
            assert p.z == z;
            m.addPoint(p.x, p.y);
        }

        // The hull is computed in XY only. Every input point is assumed to share the first point's
        // z, which is put back on the output points.
        m.triangulateConvexHull(0, 0.0);
        TriangulatorInfo result = m.getOutput(4);
        
        // edges holds pairs of point indices (start, then end), so the map links each hull vertex
        // to the next one around the hull.
        HashMap<Integer, Integer> nodeMap = new HashMap<>();
        for(int i = 0; i < result.edges.length-1; i+=2) {
            nodeMap.put(result.edges[i], result.edges[i+1]);
        }
        
        Point3d[] convexHull = new Point3d[result.edges.length/2];
        
        Point2d start = result.points[result.edges[0]];
        int currentID = result.edges[0];
        convexHull[0] = new Point3d(start.x, start.y, z);
        
        // Starting from the first edge's start, following the links once per remaining slot visits
        // each hull vertex once, giving as many points as there are edges.
        for(int i = 0; i < convexHull.length-1; i++) {
            currentID = nodeMap.get(currentID);
            Point2d p = result.points[currentID];
            convexHull[i+1] = new Point3d(p.x, p.y, z);
        }
        
        return convexHull;
    }
    
    /** check if the given circle intersects the given polygon */
    public static boolean circlePoly(Point3d circleLoc, double circleRad, Point3d[] pol) {
        if(pol == null || pol.length == 0) return false;
        
        //test if within poly
        if(Inter3D.pointInPoly(1.0e-6, circleLoc, pol)) return true;
        
        // Squared distances are compared so no square root is needed; the modulo adds the closing
        // edge from the last point back to the first.
        double radSq = Math.pow(circleRad, 2);
        
        //test if center within rad of line seg
        for(int i  = 0; i < pol.length; i++) {
            Point3d p1 = pol[i];
            Point3d p2 = pol[(i+1)%pol.length];
            if(Inter3D.distSqToNearestPtOnLineSeg(p1, p2, circleLoc) <= radSq) return true;
        }
        
        return false;
    }
}
