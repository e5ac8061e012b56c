/*
 * Measures the length of a polyline that the user clicks out in the model view. Each left button
 * release appends the snapped cursor point to d_points. Mouse moves and status updates append the
 * cursor point only for a moment, to draw or measure a rubber-band segment, then remove it again.
 * A right button release sends the total length to the listener, clears the points and finishes
 * the tool. Every change to the points goes through updateActor, which rebuilds the yellow
 * polyline shown by d_actor.
 */
package evdator.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.NavtoolUtil;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.units.UnitDouble;

import evdator.Intl;
import evdator.data.ImportedGeom;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.GeomDispMgr;
import evdator.mv.displays.IMerlinDisplay;

/**
 * Measuring tool used to find distances.
 */
public class MeasureTool extends CursorTool {

    /**
     * Receives the total path length when the right button completes a measurement.
     */
    public static interface IMeasureListener {
        public void measurementMade(UnitDouble len);
    }

    /**
     * Built once in the constructor; updateActor replaces its source on every change rather than
     * editing it.
     */
    private final GeomDispMgr.Display d_actor; //display the current series of points as a polyline
    private IMeasureListener d_measureListener;
    /**
     * Holds the confirmed clicks in click order; between events it never keeps the temporary
     * cursor point.
     */
    private final List<Point3d> d_points;

    public MeasureTool(ModelView mv) {
        super(mv, NavtoolUtil.newPannableDrawTool(new Func()));
        // Func.mouseReleased uses right clicks to finish the measurement, so they are not set to
        // cancel the tool.
        setCancelOnRightClick(false);
        setSnapInfo(SnapMode.ANY, null);
        d_points = new ArrayList<Point3d>();
        d_actor = new GeomDispMgr.Display(mv.getDisplayProps(), createDisplay(d_points));
    }

    /**
     * Reads d_points. With zero or one point it returns an ImportedGeom with no DisplayGeom, so
     * nothing is drawn; with two or more it returns a yellow edge of width 3 through the points in
     * order.
     */
    protected IMerlinGeomSrc createDisplay(List<Point3d> points) {
        if (d_points.size() < 2)
            return new ImportedGeom(""); //delete the geom
        else {
            PolyLine pl = new PolyLine(d_points.toArray(new Point3d[d_points.size()]));
            IPrimProps props = new IPrimProps.Edge(Color.YELLOW, 3, IPrimProps.DEF_STIPPLE, 0);
            return new ImportedGeom("", new DisplayGeom(GeomNodeUtil.newNode(pl),props));
        }
    }

    public IMerlinDisplay getDisplay() {
        return d_actor;
    }

    public void setListener(IMeasureListener listener){
        d_measureListener = listener;
    }

    /**
     * Sums the straight distances between consecutive filtered points, in Geometry.LENGTH_UNIT;
     * for example, in a perspective view the points (0,0,0), (3,4,0), (3,4,2) give 5 + 2 = 7, and
     * an empty or single-point list gives 0.
     */
    private UnitDouble measurePath() {
        //first filter all the points
        List<Point3d> filtered = new ArrayList<Point3d>(d_points.size());
        for (Point3d p : d_points)
            filtered.add(filterPoint(p));

        //now measure the segments
        double length = 0.0;
        for (int i = 0; i < filtered.size() - 1; i++) {
            Point3d point1 = filtered.get(i);
            Point3d point2 = filtered.get(i + 1);

            //add this coord to the length
            length += point1.distance(point2);
        }

        return new UnitDouble(length, Geometry.LENGTH_UNIT);
    }

    @Override
    public boolean cancel() {
        // Pausing repaint lets the point clearing and super.cancel show as one repaint when
        // resumeRepaint runs.
        pauseRepaint();

        // Points are dropped before the base cancel so the displayed polyline is already empty.
        d_points.clear();
        updateActor(d_points);

        boolean canceled = super.cancel();

        resumeRepaint();
        return canceled;
    }

    /**
     * @returns a filtered version of the point argument, that is, the point as it would get projected onto the camera's reference plane in a 2D view. In a
     * perspective view the point is returned unchanged
     */
    private Point3d filterPoint(Point3d p) {
        // Perspective views measure raw 3D points; all other cameras project each point along its
        // pick ray onto the camera reference plane.
        Camera cam = getView().getCamera();
        if (cam instanceof PerspectiveCamera)
            return p; //no filtering
        else {
            //behave as if the user was drawing in a flat view, which is not arbitrary.
            Plane3d viewPlane = cam.getRefPlane();
            CursorTool.Ray pickRay = getPickRay(p);

            Point3d filtered = Inter3D.rayPlaneIntersection(pickRay.begin, pickRay.dir, viewPlane, 1e-6);
            // Where the intersection returns null, with tolerance 1e-6, the unprojected point is
            // kept.
            return filtered != null ? filtered : p;
        }
    }

    /**
     * Rebuilds the display from the current points and repaints; it must be called after each
     * change to d_points, or the polyline falls out of step.
     */
    private void updateActor(List<Point3d> points) {
        d_actor.setSource(createDisplay(points));
        repaintSurface();
    }

    /**
     * Pannable draw-tool function, wrapped in the constructor, that feeds mouse events into the
     * outer tool's point list.
     */
    protected static class Func extends AToolFunction<MeasureTool> {

        @Override
        public Cursor getCursor(MeasureTool tool) {
            return null;
        }

        @Override
        public void mouseDragged(MeasureTool tool, MouseEvent e) {
            //nothing
        }

        @Override
        public void mousePressed(MeasureTool tool, MouseEvent e) {
            //nothing
        }

        /**
         * Pushes the snapped cursor point only while the display is rebuilt, so the last segment
         * follows the cursor without being confirmed.
         */
        @Override
        public void mouseMoved(MeasureTool tool, MouseEvent e) {
            //add the pt for display
            tool.d_points.add(new Point3d(tool.getP1().referenceSnap));
            tool.updateActor(tool.d_points);
            tool.d_points.remove(tool.d_points.size()-1); //pop the pt
        }

        @Override
        public void mouseReleased(MeasureTool tool, MouseEvent e) {
            // Button 1 confirms a point; button 3 ends the measurement without adding the cursor
            // point.
            if (e.getButton() == MouseEvent.BUTTON1) {
                tool.d_points.add(new Point3d(tool.getP1().referenceSnap));
                tool.updateActor(tool.d_points);
            } else if (e.getButton() == MouseEvent.BUTTON3) {
                tool.updateActor(tool.d_points);

                // The listener gets the length of the confirmed points only, and it runs while
                // repaint is resumed.
                tool.resumeRepaint();
                if (tool.d_measureListener != null)
                    tool.d_measureListener.measurementMade(tool.measurePath());
                tool.pauseRepaint();

                // The points are cleared and the display emptied before finish, so the next use
                // starts from an empty path.
                tool.d_points.clear();
                tool.updateActor(tool.d_points);

                tool.finish();
            }
        }

        @Override
        public String getStatusMessage(MeasureTool tool) {
            Point3d p = tool.getP1().referenceSnap;
            // The point number is the confirmed count plus one; with two points confirmed the
            // message begins "Point 3".
            String msg = String.format(Intl.intl("Point %d: %s"), tool.d_points.size() + 1, tool.toString(p));

            // With points confirmed, the cursor point is pushed, measured as the trailing segment
            // and popped; for example, (0,0,0) and (3,4,0) confirmed with the cursor at (3,4,2) in
            // perspective shows a total length of 7.
            if (tool.d_points.size() > 0) {
              //add the current point and measure the path
                tool.d_points.add(p);
                UnitDouble len = tool.measurePath();
                tool.d_points.remove(tool.d_points.size()-1); //pop the point
                msg += "        ";
                msg += String.format(Intl.intl("[total length = %s]"), tool.toString(len.getValue(Geometry.LENGTH_UNIT)));
            }

            return msg;
        }
    }

}
