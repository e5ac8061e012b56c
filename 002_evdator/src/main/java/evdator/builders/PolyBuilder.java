/*
 * Builds a polygon on the working plane point by point. Committed points sit at the bottom of
 * d_points, and the last d_numTestPoints entries on top are provisional test points. Test points
 * are cancelled by popping them or committed by zeroing the count. Undo moves the last committed
 * point onto a redo stack while keeping the test points on top, and adding a real point clears
 * that stack. closePoly marks the polygon complete so getShape closes the path, hands the shape to
 * addGeom, then resets for the next polygon.
 */
package evdator.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.vecmath.Point2d;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;

import evdator.data.EvdatorData;
import evdator.geom.Geometry;

/**
 * Planar, arbitrary polygon builder. An undo buffer will contain previously
 * laid-down points.
 */
public class PolyBuilder extends PlanarGeomBuilder
{
	public static final Object POINT_ADDED = "PolyBuilder.POINT_ADDED",
		POINT_REMOVED = "PolyBuilder.POINT_REMOVED";

	private final Stack<Point2d> d_points = new Stack<>(), d_undoRedoStack = new Stack<>();

	private int d_numTestPoints = 0;

	/**
	 * The constructor's reset sets this to false; it is true only inside closePoly, between
	 * marking completion and the final reset.
	 */
	private boolean d_isComplete = true;

	public PolyBuilder(EvdatorData data, WorkingPlane workingPlane, IGeomBuilder builder)
	{
		super(data, workingPlane, builder);
		reset();
	}

	@Override
	protected void reset()
	{
		d_points.clear();
		d_undoRedoStack.clear();
		d_isComplete = false;
		d_numTestPoints = 0;
		firePropChanged(POINT_REMOVED);
	}

	@Override
	public boolean isReadyToBegin()
	{
		// True when every point present is a test point, e.g. no points at all or a single hover
		// point.
		return d_points.size() - d_numTestPoints == 0;
	}

	@Override
	public void updatePoints(ArrayList<Point2d> points)
	{
		points.addAll(getPoints());
	}

	@Override
	public Point2d getMidpointLocation(int ix)
	{
		// The last index wraps to the first, e.g. with 4 points, ix 3 gives the midpoint of points
		// 3 and 0.
		int other = ix + 1;
		if (other == getPoints().size())
			other = 0;
		final Point2d p1 = getPoints().get(ix), p2 = getPoints().get(other);
		return new Point2d((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
	}

	@Override
	public ArrayList<String> getPointsAsStrings(Unit u)
	{
		final ArrayList<String> texts = new ArrayList<>();
		// The loop stops before the last point, so the closing edge is never reported, e.g. 4
		// points give 3 lengths; test points are included.
		for (int i = 0; i < getPoints().size() - 1; i++)
		{
			int other = i + 1;
			if (other == getPoints().size())
				other = 0;
			final Point2d p1 = getPoints().get(i), p2 = getPoints().get(other);
			final UnitDouble len = new UnitDouble(p1.distance(p2), Geometry.LENGTH_UNIT);
			final String lString = Global.format(len, u, 1);
			texts.add(lString);
		}
		return texts;
	}

	/**
	 * Add a test point. This test point may be removed via cencelTestPoint or
	 * committed via commitTestPoints. This operation should be preceeded by
	 * pause() and followed by resume().
	 */
	public boolean addTestPoint(Point2d p)
	{
		d_points.push(p);
		d_numTestPoints++;
		firePropChanged(POINT_ADDED);
		return true;
	}

	/**
	 * Add a point. Should be preceeded by pause() and followed by resume().
	 */
	public boolean addPoint(Point2d p)
	{
		pause();
		// Existing test points are dropped first so that p is the only point committed.
		cancelTestPoints();
		addTestPoint(p);
		commitTestPoints();
		d_undoRedoStack.clear(); // We just drew a new point so the redo stack
									// is no longer valid.
		resume();
		return false;
	}

	public void cancelTestPoint()
	{
		if (!d_isComplete && (d_numTestPoints > 0))
		{
			d_points.pop();
			d_numTestPoints--;
			firePropChanged(POINT_REMOVED);
		}
	}

	public void cancelTestPoints()
	{
		pause();
		// cancelTestPoint() decrements d_numTestPoints, so count down from a copy.
		for (int m = d_numTestPoints; m > 0; m--)
			cancelTestPoint();
		resume();
	}

	public void commitTestPoints()
	{
		d_numTestPoints = 0;
		firePropChanged(POINT_ADDED);
	}

	public void closePoly(Component c)
	{
		if (canClosePoly())
		{
			pause();
			cancelTestPoints();
			// Must be set before addGeom, since getShape closes the path only when the polygon is
			// complete.
			d_isComplete = true;
			addGeom(c);
			firePropChanged(COMPLETED);
			resume();
			reset();
		}
	}

	public List<Point2d> getPoints()
	{
		// A read-only view of the live stack, so it reflects later changes, including test points.
		return Collections.unmodifiableList(d_points);
	}

	public boolean isComplete()
	{
		return d_isComplete;
	}

	public boolean canClosePoly()
	{
		// Test points are not counted, e.g. 3 committed points plus 1 test point can close.
		return !d_isComplete && (d_points.size() - d_numTestPoints >= 3);
	}

	public boolean canCancelPoly()
	{
		return !d_isComplete && (d_points.size() - d_numTestPoints > 0);
	}

	public boolean isUndoAvailable()
	{
		return canCancelPoly();
	}

	public void undo()
	{
		if (!isUndoAvailable())
		{
			assert false;
			return;
		}
		// Test points are popped off and pushed back so that the committed point beneath them is
		// the one undone. The stash reverses them twice, which keeps their order, e.g. [A, B, T]
		// becomes [A, T] with B on the redo stack.
		final Stack<Point2d> testPointStash = stashTestPoints();
		final Point2d p = d_points.pop();
		d_undoRedoStack.push(p);
		restoreTestPoints(testPointStash);
		firePropChanged(POINT_REMOVED);
	}

	public boolean isRedoAvailable()
	{
		return !d_undoRedoStack.isEmpty();
	}

	public void redo()
	{
		if (!isRedoAvailable())
		{
			assert false;
			return;
		}
		final Stack<Point2d> testPointStash = stashTestPoints();
		final Point2d p = d_undoRedoStack.pop();
		d_points.add(p);
		restoreTestPoints(testPointStash);
		firePropChanged(POINT_ADDED);
	}

	private Stack<Point2d> stashTestPoints()
	{
		final Stack<Point2d> stash = new Stack<Point2d>();
		for (int i = 0; i < d_numTestPoints; i++)
			stash.push(d_points.pop());
		return stash;
	}

	private void restoreTestPoints(Stack<Point2d> stash)
	{
		for (int i = 0; i < d_numTestPoints; i++)
			d_points.push(stash.pop());
	}

	@Override
	public Shape getShape()
	{
		final Path2D.Double path = Geometry.pointsToPath(getPoints());
		if (d_isComplete)
			path.closePath();
		return path;
	}

}
