/*
 * Turns the two points held by the two-point base builder into an axis-aligned rectangle for
 * drawing, places edge-midpoint handles on it, and produces dimension labels for those handles.
 * getShape is built to run during drawing, so it returns an empty rectangle while either point is
 * unset. The midpoint and label methods share one index order (top, left, bottom, right), so label
 * i belongs at midpoint i.
 */
package evdator.builders;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.vecmath.Point2d;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;

import evdator.data.EvdatorData;
import evdator.geom.Geometry;

/**
 * Helper class to construct a rectangle. Midpoint indices: 0: Top
 * (mid), 1: Left (mid), 2: Bottom (mid), 3: Right (mid).
 */
public class RectBuilder extends ATwoPointBuilder
{
    /**
     * Constructor.
     * 
     * @param data
     */
    public RectBuilder(EvdatorData data, WorkingPlane workingPlane, PlanarGeomBuilder.IGeomBuilder builder)
    {
        super(data, workingPlane, builder);
    }

    @Override
    public Shape getShape()
    {
        Point2d p1 = this.getP1();
        Point2d p2 = this.getP2();

        // Since this may be called from the draw loop, need to protect against
        // the case where a single
        // point has been selected in the meantime
        if (p1 == null || p2 == null) return new Rectangle2D.Double(); // return
                                                                       // an
                                                                       // empty
                                                                       // shape
        else
        {
            // For example, p1=(1,5) and p2=(4,2) give width 3, height 3 and corner (1,2), so the
            // two points may be clicked in any order.
            double width = Math.abs(p2.x - p1.x);
            double height = Math.abs(p2.y - p1.y);
            double miny = Math.min(p1.y, p2.y);
            double minx = Math.min(p1.x, p2.x);
            return new Rectangle2D.Double(minx, miny, width, height);
        }
    }

    @Override
    public void updatePoints(ArrayList<Point2d> points)
    {
        points.add(this.getP1());
        points.add(this.getP2());
    }

    @Override
    public Point2d getMidpointLocation(int ix)
    {
        // An index outside 0 to 3 matches no branch and yields (0,0).
        double posX = 0.0, posY = 0.0;
        Point2d p1 = this.getP1();
        Point2d p2 = this.getP2();
        // Edges come straight from p1 and p2 rather than from min/max, so "top" is p1's y even
        // when p1 is the lower point.
        if (ix == 0)
        {
            posX = (p1.x + p2.x) / 2.0;
            posY = p1.y;
        }
        else if (ix == 2)
        {
            posX = (p1.x + p2.x) / 2.0;
            posY = p2.y;
        }
        else if (ix == 1)
        {
            posX = p1.x;
            posY = (p1.y + p2.y) / 2.0;
        }
        else if (ix == 3)
        {
            posX = p2.x;
            posY = (p1.y + p2.y) / 2.0;
        }

        return new Point2d(posX, posY);
    }

    @Override
    public ArrayList<String> getPointsAsStrings(Unit u)
    {
        Point2d p1 = this.getP1();
        Point2d p2 = this.getP2();
        // Absolute differences make the sizes independent of point order; they are built in
        // Geometry.LENGTH_UNIT and then formatted for the requested unit u.
        UnitDouble w = new UnitDouble(Math.abs(p1.x - p2.x), Geometry.LENGTH_UNIT), h = new UnitDouble(Math.abs(p1.y - p2.y), Geometry.LENGTH_UNIT);
        String width = Global.format(w, u, 1), height = Global.format(h, u, 1);

        ArrayList<String> texts = new ArrayList<String>();
        // The order follows the midpoint indices: top and bottom show the width, left and right
        // show the height.
        texts.add(width);
        texts.add(height);
        texts.add(width);
        texts.add(height);

        return texts;
    }
}
