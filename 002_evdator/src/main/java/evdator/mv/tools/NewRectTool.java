/*
 * Creates rectangles with the two-point tool, supplying the shape name, tolerance mode and status
 * text for the first and second corners. Collecting the two points is left to ANewTwoPointTool.
 * The builder type is generic over RectBuilder, so subclasses can pass their own Func through the
 * second constructor.
 */
package evdator.mv.tools;

import javax.vecmath.Point3d;

import evdator.Intl;
import evdator.builders.RectBuilder;
import evdator.mv.ModelView;

/**
 * Interaction tool for creating new rectangles.
 * 
 */
public class NewRectTool<T extends RectBuilder> extends ANewTwoPointTool<T> {
    public NewRectTool(ModelView mv) {
        this(mv, new Func<T>());
    }

    public NewRectTool(ModelView mv, ANewTwoPointTool.Func<T> func) {
        super(mv, func);
    }

    @Override
    protected int getTolMode() {
        // Returns tolerance mode 1, whereas the wall tool returns 0.
        return 1;
    }

    @Override
    protected String getShapeName() {
        return Intl.intl("Rectangle");
    }

    @Override
    protected String getOnePointMessage(Point3d p1) {
        return (p1 == null) ? 
            "" :
            String.format(Intl.intl("Rectangle - First corner: %s"), toString(p1));
    }

    @Override
    protected String getTwoPointMessage(Point3d p1, Point3d p2) {
        if ((p1 == null) || (p2 == null)) return "";

        // Width and height are absolute x and y extents, so dragging in either direction gives
        // positive sizes, and z is ignored. For example, corners (1,5) and (4,2) give width 3 and
        // height 3.
        double width = Math.abs(p2.x - p1.x);
        double height = Math.abs(p2.y - p1.y);
        
        return String.format(
            Intl.intl("Rectangle - Second corner: %1$s - width=%2$s, height=%3$s"),
            toString(p2),
            toString(width),
            toString(height));
    }
}
