package evdator.builders;

import java.awt.Component;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.units.UnitDouble;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicCorridor;
import evdator.data.schematics.geom.SchematicDoor;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.Geometry;
import evdator.util.MerlinProps;

/**
 * Builds a stair or ramp (a corridor) from the points the user picks on the walls of rooms.
 * <ul>
 * <li>{@link Mode#ONE_POINT}: point 0 on a wall is the middle of the start edge, which runs along the wall as
 * wide as the corridor; the corridor runs away from the room (or towards the optional point 1) until its
 * termination criteria end it.</li>
 * <li>{@link Mode#TWO_POINT}: points 0 and 1 on a wall are the start edge; the corridor runs straight to the
 * wall at point 2.</li>
 * </ul>
 */
public abstract class CorridorBuilder extends MerlinProps
{
	public enum Mode
	{
		ONE_POINT, TWO_POINT
	}

	/**
	 * Change keys passed to firePropChanged.
	 */
	public static final Object COMPLETED = "CorridorBuilder.COMPLETED", CANCELLED = "CorridorBuilder.CANCELLED",
		WIDTH_CHANGED = "CorridorBuilder.WIDTH_CHANGED", POINT_SET = "CorridorBuilder.POINT_SET",
		TERM_CRITERIA_CHANGED = "CorridorBuilder.TERM_CRITERIA_CHANGED";

	/**
	 * Used both to test whether a point is on a wall and to tell two points apart.
	 */
	private static final double ON_WALL_TOL = 1e-4;

	private final EvdatorData d_data;
	private final Mode d_mode;
	private CorridorUtil.ITermCriteria d_termCrit;
	/** negative puts the corridor on the other side of the start points (two point mode) */
	private UnitDouble d_width = new UnitDouble(44, NonSI.INCH);
	private final Point3d[] d_points = new Point3d[3];
	/** the number of points committed */
	private int d_step;
	/** the corridor the points give, worked out once */
	private SchematicCorridor d_built;
	/**
	 * Cleared by every change of setting or point, so build() works the corridor out again.
	 */
	private boolean d_builtValid;

	protected CorridorBuilder(EvdatorData data, Mode mode, CorridorUtil.ITermCriteria termCrit)
	{
		d_data = data;
		d_mode = mode;
		d_termCrit = termCrit;
	}

	/** @return the name of the next new corridor, taking it from the model's name generator */
	protected abstract String generateNextName(EvdatorData md);

	/** @return the undo name of the new corridor */
	protected abstract String getActionName();

	protected abstract CorridorUtil.IBoundaryGen getBoundaryGen();

	/** @return the corridor (a ramp) of the outline, joined to the rooms at its ends (either may be null) */
	protected SchematicCorridor build(SchematicCorridor.CorridorGeom geom, ISchematicRoom room1, ISchematicRoom room2)
	{
		return new SchematicCorridor(Intl.intl("Ramp"), room1, room2, geom);
	}

	public Mode getMode()
	{
		return d_mode;
	}

	// ==== settings ====

	public CorridorUtil.ITermCriteria getTermCriteria()
	{
		return d_termCrit;
	}

	public void setTermCriteria(CorridorUtil.ITermCriteria termCrit)
	{
		d_termCrit = termCrit;
		changed(TERM_CRITERIA_CHANGED);
	}

	public UnitDouble getWidth()
	{
		return d_width;
	}

	public void setWidth(UnitDouble width)
	{
		d_width = width;
		changed(WIDTH_CHANGED);
	}

	/**
	 * Sets a field of the builder (declared in cls) and reports the change.
	 * @param invalidate whether the change alters the corridor the points give
	 */
	protected void setProperty(Class<?> cls, String fieldName, Object value, boolean invalidate, Object change)
	{
		try
		{
			Field field = cls.getDeclaredField(fieldName);
			field.setAccessible(true);
			// Setting an unchanged value neither invalidates the corridor nor fires an event.
			if (Objects.equals(field.get(this), value))
				return;
			field.set(this, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException(fieldName, e);
		}
		if (invalidate)
			d_builtValid = false;
		firePropChanged(change);
	}

	private void changed(Object change)
	{
		d_builtValid = false;
		firePropChanged(change);
	}

	/** Makes the directions of the settings (width, and those of subclasses) positive again. */
	protected void resetShifts()
	{
		setWidth(d_width.abs());
	}

	// ==== points ====

	/** @return the number of points committed: the index of the point being picked */
	public int getCurrentStep()
	{
		return d_step;
	}

	public Point3d getPoint(int ix)
	{
		return d_points[ix];
	}

	/**
	 * Sets (or with null clears) a point.
	 * @param commit whether the point is final: the next step picks the next point (clearing it goes back to it)
	 */
	public void setPoint(int ix, Point3d p, boolean commit)
	{
		// The point is copied, so later changes to the caller's point do not move it. Clearing a
		// point also clears all later points.
		d_points[ix] = p == null ? null : new Point3d(p);
		for (int m = ix + 1; m < d_points.length && p == null; ++m)
			d_points[m] = null;
		if (commit)
			d_step = p == null ? Math.min(d_step, ix) : Math.max(d_step, ix + 1);
		changed(POINT_SET);
	}

	/** Commits the last point set. */
	public void commitLastPoint()
	{
		// Commits only a point set at the current step; the step never passes the last point.
		if (d_step < d_points.length && d_points[d_step] != null)
		{
			++d_step;
			changed(POINT_SET);
		}
	}

	/** @return the room wall holding the point (the room and its edge), or null */
	private Object[] findWall(Point3d p)
	{
		// Returns the first room and edge the locator yields. A point on a wall shared by two
		// rooms gives just one of them.
		for (SchematicRoom room : d_data.geomLocation.getLocator().find(new AABoxTest(new AABox(p), ON_WALL_TOL),
			SchematicRoom.class, 0))
			for (Edge e : SchematicDoor.wallEdges(room))
				if (Inter3D.distSqToNearestPtOnLineSeg(e.v1.loc, e.v2.loc, p) <= ON_WALL_TOL * ON_WALL_TOL)
					return new Object[] {room, e};
		return null;
	}

	/** @return the start edge in two point mode before point 1: from point 0 along its wall, as wide as the corridor */
	public Point3d[] getStartPoints2()
	{
		Object[] wall = d_points[0] == null ? null : findWall(d_points[0]);
		if (wall == null)
			return null;
		Edge e = (Edge) wall[1];
		Vector3d dir = Util3D.vectorN(e.v1.loc, e.v2.loc);
		// A negative width puts the second point against the edge's direction.
		return new Point3d[] {new Point3d(d_points[0]),
			Util3D.linePoint(d_points[0], dir, d_width.getValue(Geometry.LENGTH_UNIT))};
	}

	/** @return the start edge in two point mode: points 0 and 1 */
	public Point3d[] getStartPoints3()
	{
		return areStartPointsValid3() ? new Point3d[] {new Point3d(d_points[0]), new Point3d(d_points[1])} : null;
	}

	/** whether points 0 and 1 lie apart on the same room wall */
	public boolean areStartPointsValid3()
	{
		if (d_points[0] == null || d_points[1] == null || d_points[0].distance(d_points[1]) < ON_WALL_TOL)
			return false;
		Object[] w0 = findWall(d_points[0]), w1 = findWall(d_points[1]);
		// The points must lie on the same room and run parallel to point 0's wall edge, with a
		// cosine above 1 - 1e-6, about 0.08°. They need not lie on the same edge.
		return w0 != null && w1 != null && w0[0] == w1[0]
			&& Math.abs(Util3D.vectorN(d_points[0], d_points[1]).dot(edgeDir((Edge) w0[1]))) > 1 - 1e-6;
	}

	private static Vector3d edgeDir(Edge e)
	{
		return Util3D.vectorN(e.v1.loc, e.v2.loc);
	}

	/** whether the points give a corridor */
	public boolean isValid()
	{
		return build() != null;
	}

	/** @return the corridor the points give (not yet in the model), or null if they give none */
	public SchematicCorridor build()
	{
		if (!d_builtValid)
		{
			d_built = buildCorridor();
			d_builtValid = true;
		}
		return d_built;
	}

	private SchematicCorridor buildCorridor()
	{
		Object[] wall = d_points[0] == null ? null : findWall(d_points[0]);
		if (wall == null)
			return null;
		SchematicRoom room1 = (SchematicRoom) wall[0];
		Edge edge = (Edge) wall[1];
		// inward() turned round gives the wall's outward normal.
		Vector3d out = SchematicDoor.inward(edge);
		out.negate();
		Point3d[] boundary;
		if (d_mode == Mode.ONE_POINT)
		{
			Vector3d dir = edgeDir(edge);
			// In one point mode the sign of the width is ignored, and the start edge is centred on
			// point 0.
			double w = Math.abs(d_width.getValue(Geometry.LENGTH_UNIT));
			Point3d p1 = Util3D.linePoint(d_points[0], dir, -w / 2), p2 = Util3D.linePoint(d_points[0], dir, w / 2);
			// A point 1 behind the wall turns the corridor into the room.
			if (d_points[1] != null && Util3D.vector(d_points[0], d_points[1]).dot(out) < 0)
				out.negate();
			boundary = getBoundaryGen().getBoundary(p1, p2, out, d_termCrit);
		}
		else
		{
			// straight from the start edge to point 2
			Point3d[] start = getStartPoints3();
			if (start == null || d_points[2] == null)
				return null;
			Vector3d h = new Vector3d(out.x, out.y, 0);
			Util3D.safeNormalize(h, 0);
			Vector3d d = Util3D.vector(start[0], d_points[2]);
			// The run is the horizontal distance from the start edge to point 2, measured along
			// the wall normal. The corridor climbs by point 2's height difference.
			double run = Math.abs(d.dot(h));
			if (run < ON_WALL_TOL)
				return null;
			if (d.dot(h) < 0)
				h.negate();
			Vector3d along = Util3D.scale(h, run);
			along.z = d.z;
			boundary = new Point3d[] {start[0], start[1], Util3D.add(start[1], along), Util3D.add(start[0], along)};
		}
		Object[] endWall = findWall(Util3D.getMidPoint(boundary[2], boundary[3]));
		// Two point mode needs a wall at the far end. In one point mode the far end may stay open.
		if (d_mode == Mode.TWO_POINT && endWall == null)
			return null;
		return build(new SchematicCorridor.CorridorGeom(boundary), room1,
			endWall == null ? null : (SchematicRoom) endWall[0]);
	}

	// ==== finishing ====

	/** Adds the corridor the points give to the model (undoably), then starts over. */
	public void finish(Component c)
	{
		SchematicCorridor corr = build();
		if (corr == null)
			return;
		// The name is taken only when the corridor is added, so the generator advances only for
		// corridors actually built.
		UIHook.run(c, "CorridorBuilder.finish", new AMerlinOp()
		{
			@Override
			public void run(EvdatorApp app, EvdatorData md)
			{
				try (EvdatorData.WriteLock lock = md.lockWrite())
				{
					Undo.begin(getActionName());
					corr.setName(generateNextName(md));
					NewCompUtil.addSchematicComp(md, true, corr);
					Undo.end(md);
				}
			}
		}, UIHook.NO_WAIT_CURSOR);
		pause();
		// COMPLETED is fired before the points are cleared, so listeners still see them.
		firePropChanged(COMPLETED);
		clear();
		resume();
	}

	/** Drops the points. */
	public void cancel()
	{
		pause();
		clear();
		firePropChanged(CANCELLED);
		resume();
	}

	private void clear()
	{
		Arrays.fill(d_points, null);
		d_step = 0;
		// Makes the width, and any shifts of subclasses, positive again for the next corridor.
		resetShifts();
		changed(POINT_SET);
	}
}
