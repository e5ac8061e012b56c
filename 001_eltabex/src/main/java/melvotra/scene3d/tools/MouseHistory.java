package melvotra.scene3d.tools;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;

import javax.vecmath.Point3d;

import melvotra.scene3d.navtools.SnapInfo;

/**
 * The points of a tool: committed (clicked) ones and, last, the uncommitted cursor point. Committed points can
 * be undone and redone.
 */
public class MouseHistory
{
	/** A tool point. */
	public static class Point
	{
		public final Point3d p;
		public final SnapInfo snap;
		public final boolean committed;

		public Point(SnapInfo snap, boolean committed)
		{
			this.snap = snap;
			this.p = new Point3d(snap.getFinalSnapLocation());
			this.committed = committed;
		}
	}

	private final LinkedList<Point> d_history = new LinkedList<>();
	private final Deque<Point> d_redo = new ArrayDeque<>();

	/** @return the points, oldest first */
	public LinkedList<Point> getHistory()
	{
		return d_history;
	}

	/** Adds a point: an uncommitted point replaces the last point if that is uncommitted too. */
	public void addPoint(SnapInfo snap, boolean committed)
	{
		dropCursor();
		d_history.add(new Point(snap, committed));
		if (committed)
			d_redo.clear();
	}

	private void dropCursor()
	{
		if (!d_history.isEmpty() && !d_history.getLast().committed)
			d_history.removeLast();
	}

	/** @return the committed points, oldest first */
	public LinkedList<Point> getCommitted()
	{
		LinkedList<Point> c = new LinkedList<>(d_history);
		c.removeIf(p -> !p.committed);
		return c;
	}

	/** @return the last committed point, null if none */
	public Point getLastCommittedPoint()
	{
		LinkedList<Point> c = getCommitted();
		return c.isEmpty() ? null : c.getLast();
	}

	public boolean isRedoAvailable()
	{
		return !d_redo.isEmpty();
	}

	/** Takes back the last committed point. */
	public void undo()
	{
		dropCursor();
		if (!d_history.isEmpty())
			d_redo.push(d_history.removeLast());
	}

	/** Puts back the last point taken back. */
	public void redo()
	{
		dropCursor();
		if (!d_redo.isEmpty())
			d_history.add(d_redo.pop());
	}

	public void clear()
	{
		d_history.clear();
		d_redo.clear();
	}
}
