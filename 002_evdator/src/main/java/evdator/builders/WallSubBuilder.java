package evdator.builders;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayList;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.IResponder;

import evdator.data.EvdatorData;
import evdator.geom.Geometry;

/**
 * Builder for subtract mode.
 */
public class WallSubBuilder extends ATwoPointBuilder
{
	/**
	 * Wall alignments (flags).
	 */
	public static final int WALL_ALIGN_LEFT = 0, WALL_ALIGN_CENTER = 1, WALL_ALIGN_RIGHT = 2;

	/**
	 * Flag used to mark alignment change.
	 */
	public static final Object ALIGN = "WallSubBuilder.ALIGN";

	/**
	 * Flag used to mark width change.
	 */
	public static final Object WIDTH = "WallSubBuilder.WIDTH";

	/**
	 * default alignment, width
	 */
	private int d_wallAlign = WALL_ALIGN_RIGHT;
	/**
	 * Length in meters: 6 × 0.0254 = 0.1524.
	 */
	private double d_wallWidth = 0.1524; // default to 6"

	/**
	 * Constructor.
	 * @param data
	 */
	public WallSubBuilder(EvdatorData data, IResponder<String> responder, WorkingPlane workingPlane)
	{
		super(data, workingPlane, new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.SUBTRACT, responder));
	}

	/**
	 * WallSubBuilder has no shape name.
	 */
	public String getShapeName() { return null; }
	
	/**
	 * Set the alignment to one of the WALL_ALIGN values
	 * above, fires a property change.
	 * @param align
	 */
	public void setAlignment(int align)
	{
		// If the lock is not obtained, the new value is dropped without notice. The change event
		// fires while the lock is still held.
		if (!this.lock()) return;

		d_wallAlign = align;
		this.firePropChanged(ALIGN);
		this.release();
	}

	/**
	 * Get the alignment.
	 * @return the currently configured value
	 */
	public int getAlignment(int align)
	{
		return d_wallAlign;
	}

	/**
	 * Set the width, fires a property change.
	 * @param width
	 */
	public void setWidth(double width)
	{
		// Same lock rule as setAlignment: a failed lock leaves the width unchanged.
		if (!this.lock()) return;

		d_wallWidth = width;
		this.firePropChanged(WIDTH);
		this.release();
	}

	/**
	 * Get the shape width.
	 * @return the currently configured value
	 */
	public double getWidth()
	{
		return d_wallWidth;
	}


	@Override
	public Shape getShape()
	{
		switch (d_wallAlign)
		{
		case WALL_ALIGN_LEFT:
			return getLeftAlignedWall();
		case WALL_ALIGN_CENTER:
			return getCenterAlignedWall();
		case WALL_ALIGN_RIGHT:
			return getRightAlignedWall();
		}
		
		assert(false);
		return null;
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
		// Only index 0, the segment midpoint, is a real handle; any other index returns the
		// origin.
		Point2d p1 = this.getP1(), p2 = this.getP2();
		//worry about the case where the points are NaN or not set etc.
		if (ix == 0)
			return new Point2d((p2.x+p1.x)/2.0, (p2.y+p1.y)/2.0);
		else
			return new Point2d(0.0,0.0);
	}

	@Override
	public ArrayList<String> getPointsAsStrings(Unit u)
	{
		ArrayList<String> texts = new ArrayList<String>();
		Point2d p1 = this.getP1(), p2 = this.getP2();

		//worry about the case where the points are NaN or not set etc.
		UnitDouble len = new UnitDouble(p1.distance(p2), Geometry.LENGTH_UNIT);
		String lString =  Global.format(len, u, 1);
		texts.add(lString);

		return texts;
	}

	/**
	 * Perpendicular (dy, -dx) scaled to size. For p1=(0,0), p2=(1,0), size 0.5 it gives (0,-0.5).
	 * Coincident points give NaN components, because normalize divides by a zero length.
	 */
	private static Vector2d offsetVec(Point2d p1, Point2d p2, double size)
	{
		double dx = p2.x-p1.x, dy=p2.y-p1.y;
		Vector2d r = new Vector2d(dy, -dx);
		r.normalize();
		r.scale(size);
		return r;
	}

	private Shape getLeftAlignedWall()
	{
		Point2d p1=this.getP1(), p2=this.getP2();
		if (p1 == null || p2 == null) return new Path2D.Double(); // return an empty shape
		// Swapping the arguments flips the offset side. For p1=(0,0), p2=(1,0) the left wall is
		// offset toward +y and the right wall toward -y.
		Vector2d lVec = offsetVec(p2,p1,d_wallWidth);

		Point2d p3 = new Point2d(p2.x+lVec.x, p2.y+lVec.y);
		Point2d p4 = new Point2d(p1.x+lVec.x, p1.y+lVec.y);

		return createRect(p1, p2, p3, p4);
	}

	private Shape getRightAlignedWall()
	{
		Point2d p1=this.getP1(), p2=this.getP2();
		if (p1 == null || p2 == null) return new Path2D.Double(); //return an empty shape
		Vector2d rVec = offsetVec(p1,p2,d_wallWidth);

		Point2d p3 = new Point2d(p2.x+rVec.x, p2.y+rVec.y);
		Point2d p4 = new Point2d(p1.x+rVec.x, p1.y+rVec.y);

		// Corners are given in this order so the right wall traces the same winding as the left
		// wall. Example: (0,-w), (1,-w), (1,0), (0,0).
		return createRect(p4, p3, p2, p1);
	}

	private Shape getCenterAlignedWall()
	{
		Point2d p1p=this.getP1(), p2p=this.getP2();
		if (p1p == null || p2p == null) return new Path2D.Double(); //return an empty shape
		// Half the width on each side keeps the total thickness d_wallWidth, centered on the
		// picked line.
		double halfWidth = d_wallWidth*0.5;
		Vector2d lVec = offsetVec(p2p,p1p,halfWidth);
		Vector2d rVec = new Vector2d(-lVec.x, -lVec.y);

		return createRect(new Point2d(p1p.x+rVec.x, p1p.y+rVec.y), new Point2d(p2p.x+rVec.x, p2p.y+rVec.y), new Point2d(p2p.x+lVec.x, p2p.y+lVec.y), new Point2d(p1p.x+lVec.x, p1p.y+lVec.y));
	}

	/**
	 * Closes the four corners in the given order. Nothing checks that they form a rectangle.
	 */
	private static Shape createRect(Point2d p1, Point2d p2, Point2d p3, Point2d p4)
	{
            Path2D.Double path = new Path2D.Double();

            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
            path.lineTo(p3.x, p3.y);
            path.lineTo(p4.x, p4.y);
            path.closePath();

            return path;
	}
}
