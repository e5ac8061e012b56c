package evdator.builders;

import java.awt.Component;

import javax.vecmath.Point2d;

import evdator.data.EvdatorData;

/**
 * A planar builder of a shape given by two points (the corners of a rectangle, the ends of a wall). A point is
 * either tried (it follows the cursor) or committed; completing adds the shape to the model.
 */
public abstract class ATwoPointBuilder extends PlanarGeomBuilder
{
	public static final Object P1_SET = "ATwoPointBuilder.P1_SET", P2_SET = "ATwoPointBuilder.P2_SET";

	private Point2d d_p1, d_p2;
	private boolean d_p1Committed;

	protected ATwoPointBuilder(EvdatorData data, WorkingPlane workingPlane, IGeomBuilder builder)
	{
		super(data, workingPlane, builder);
	}

	public Point2d getP1()
	{
		return d_p1;
	}

	public Point2d getP2()
	{
		return d_p2;
	}

	/**
	 * Sets (or with null clears) the first point.
	 * @param commit whether the point is final (else it is tried, following the cursor)
	 */
	public void setP1(Point2d p1, boolean commit)
	{
		if (!lock())
			return;
		d_p1 = p1 == null ? null : new Point2d(p1);
		d_p1Committed = commit && p1 != null;
		firePropChanged(P1_SET);
		release();
	}

	/**
	 * Sets (or with null clears) the second point. Tried or committed, it is the last point: {@link #complete}
	 * takes it as it is.
	 */
	public void setP2(Point2d p2, boolean commit)
	{
		if (!lock())
			return;
		d_p2 = p2 == null ? null : new Point2d(p2);
		firePropChanged(P2_SET);
		release();
	}

	/** Ready to begin a new shape while the first point is not committed. */
	@Override
	public boolean isReadyToBegin()
	{
		return !d_p1Committed;
	}

	/** Adds the shape of the points (if they are set and apart) to the model and starts over. */
	public void complete(Component c)
	{
		if (d_p1 == null || d_p2 == null || d_p1.distance(d_p2) < 1e-9)
			return;
		pause();
		addGeom(c);
		firePropChanged(COMPLETED);
		resume();
		reset();
	}

	@Override
	protected void reset()
	{
		pause();
		d_p1 = null;
		d_p2 = null;
		d_p1Committed = false;
		firePropChanged(P1_SET);
		firePropChanged(P2_SET);
		resume();
	}
}
