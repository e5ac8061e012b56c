/*
 * Planar intersection helpers: trimming an infinite line to the spans that lie inside a polygon of
 * parametric segments, and measuring the counterclockwise angle between two directions in the XY
 * plane.
 */
package evdator.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric2D;
import melvotra.geometry.Util2D;
import melvotra.util.theUtil;

public class Inter2D {
    
    public static List<double[]> trimLineToPoly(List<? extends IParametric2D> poly, Point2d l1, Vector2d ldir, double tol) {
        List<Double> sortedIsects = new ArrayList<>();
        
        for(IParametric2D seg : poly) {
            List<double[]> isects = seg.getLineIsects(l1, ldir, tol);
            for(double[] isect : isects) {
                //eliminate end cases if pointing outside
                boolean comp0 = theUtil.eq0(isect[0], tol);
                boolean comp1 = theUtil.eq(isect[0], 1, tol);
                if(comp0 || comp1) {
                    Vector2d tan = seg.getTangent(isect[0]);
                    if(comp1) tan.negate();
                    double cross = Util2D.cross(ldir, tan);
                    if(theUtil.gt0(cross, tol)) {
                        sortedIsects.add(isect[1]);
                        continue;
                    } else {
                        continue;
                    }
                }
                
                sortedIsects.add(isect[1]);
            }
        }
        
        if(sortedIsects.isEmpty()) {
            return Collections.EMPTY_LIST;
        } else if(sortedIsects.size() == 1) {
            System.err.println("Encountered 1 intersection during line to poly trim.");
            return Collections.EMPTY_LIST;
        }
        
        // The sorted line parameters alternate between entering and leaving, so consecutive pairs
        // become inside spans; e.g. hits at 2 and 5 give [[2, 5]]. A single hit gives no spans,
        // and an odd count collapses to one span from the first hit to the last.
        Collections.sort(sortedIsects, (o1, o2)->theUtil.compare(o1, o2, tol));

        if(sortedIsects.size()%2 != 0) {
            System.err.println("Encounterd odd number of intersections during line to poly trim");
            return Arrays.asList(new double[][]{{sortedIsects.get(0), sortedIsects.get(sortedIsects.size()-1)}});
        }
        
        ArrayList<double[]> validIsects = new ArrayList<>();
        double[] isects =theUtil.toDoubleArray(sortedIsects);
        for(int m = 0; m < isects.length-1; m+=2) {
            validIsects.add(new double[]{isects[m], isects[m+1]});
        }
        validIsects.trimToSize();
        return validIsects;
    }
    
    /** get the angle in radians in [0, 2*PI) around the vertical axis at center from the from point to the to point */
    public static double getAngle(Point3d center, Point3d from, Point3d to) {
        Vector3d leg1 = new Vector3d(from.x-center.x, from.y-center.y, 0);
        Vector3d leg2 = new Vector3d(to.x-center.x, to.y-center.y, 0);
        
        double angleRadSymetri = angle(leg1, leg2);
        
        // For example, from (1,0) to (0,-1) about the origin, angle gives -π/2, which maps to
        // 3π/2.
        return angleRadSymetri >= 0 ? angleRadSymetri : 2*Math.PI + angleRadSymetri;
    }
    
    public static double angle(Vector3d ref, Vector3d dir) {
        if(ref == null || dir == null) return 0;
        // atan2 of the 2D cross product and dot product gives the signed angle in (-π, π],
        // positive when counterclockwise. z is ignored, and a null vector gives 0.
        return Math.atan2(ref.x * dir.y - ref.y * dir.x, ref.x * dir.x + ref.y * dir.y);
    }
}
