package evdator.data.schematics.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.LineSeg;
import melvotra.units.UnitDouble;
import melvotra.util.Sets;

import evdator.builders.CorridorUtil;
import evdator.geom.Geometry;
import evdator.io.inferno.InfernoType;

/**
 * A stair: a corridor climbing in steps of a tread rise and run. A new stair is laid out in whole steps
 * ({@link BoundaryGen}); its treads show across it.
 */
public class SchematicStair extends SchematicCorridor
{
	static final long serialVersionUID = 1L;

	/** the height of a step (a UnitDouble) */
	public static final Object TREAD_RISE = "SchematicStair.TREAD_RISE";
	/** the depth of a step (a UnitDouble) */
	public static final Object TREAD_RUN = "SchematicStair.TREAD_RUN";

	public static final Set<Object> PROP_TYPES = Sets.appendLHS(SchematicCorridor.PROP_TYPES, TREAD_RISE, TREAD_RUN);

	/**
	 * Defaults are a 7 in rise and an 11 in run.
	 */
	private UnitDouble d_treadRise = new UnitDouble(7, NonSI.INCH);
	private UnitDouble d_treadRun = new UnitDouble(11, NonSI.INCH);

	public SchematicStair(String name, ISchematicRoom room1, ISchematicRoom room2, CorridorGeom geom)
	{
		super(name, room1, room2, geom);
	}

	/** Climbs in whole steps of a rise for each run (negative rise goes down, negative run goes back). */
	public static class BoundaryGen implements CorridorUtil.IBoundaryGen
	{
		public final double rise, run;

		public BoundaryGen(double rise, double run)
		{
			this.rise = rise;
			this.run = run;
		}

		@Override
		public Vector3d getDirection(Vector3d runDir)
		{
			return CorridorUtil.climb(runDir, run, rise);
		}

		/** The corridor up to its end plane, made longer to end on a whole step. */
		@Override
		public Point3d[] getBoundary(Point3d p1, Point3d p2, Vector3d runDir, CorridorUtil.ITermCriteria crit)
		{
			Point3d[] b = CorridorUtil.IBoundaryGen.super.getBoundary(p1, p2, runDir, crit);
			// A flat stair, or no boundary at all, is returned as the default generator produced
			// it.
			if (b == null || rise == 0)
				return b;
			// b[3] supplies only the height. For example, climbing 2.9 with rises of 0.18 takes 17
			// steps, and the end is the start edge moved by 17 runs and 17 rises.
			int steps = stepCount(b[3].z - p1.z, rise);
			Vector3d step = step(runDir, steps * run, steps * rise);
			return new Point3d[] {b[0], b[1], Util3D.add(p2, step), Util3D.add(p1, step)};
		}
	}

	/** @return the number of whole steps of rise it takes to climb height, at least one */
	static int stepCount(double height, double rise)
	{
		// The tolerance stops rounding error from adding a step; 12.0000001 rises still count as
		// 12. A height of zero gives one step.
		return Math.max(1, (int) Math.ceil(Math.abs(height / rise) - 1e-6));
	}

	/** @return the vector running run along the horizontal runDir and rising rise */
	private static Vector3d step(Vector3d runDir, double run, double rise)
	{
		// Only the horizontal part of runDir is used. Its z is dropped before the run is applied.
		Vector3d h = new Vector3d(runDir.x, runDir.y, 0);
		Util3D.safeNormalize(h, 0);
		h.scale(run);
		h.z = rise;
		return h;
	}

	public UnitDouble getTreadRise()
	{
		return d_treadRise;
	}

	public void setTreadRise(UnitDouble treadRise)
	{
		// Stored as an absolute value.
		d_treadRise = treadRise.abs();
		changedEvt(TREAD_RISE);
	}

	public UnitDouble getTreadRun()
	{
		return d_treadRun;
	}

	public void setTreadRun(UnitDouble treadRun)
	{
		d_treadRun = treadRun.abs();
		changedEvt(TREAD_RUN);
	}

	/** @return the number of steps it takes to climb the stair */
	private int getStepCount()
	{
		Point3d[] b = getCorridorGeom().boundary;
		double rise = d_treadRise.getValue(Geometry.LENGTH_UNIT);
		// Avoids dividing by zero. With one step, no cross lines are drawn.
		if (rise == 0)
			return 1;
		return stepCount(b[3].z - b[0].z, rise);
	}

	/** The front edges of the steps between the ends. */
	@Override
	protected List<LineSeg> getCrossLines()
	{
		Point3d[] b = getCorridorGeom().boundary;
		int steps = getStepCount();
		List<LineSeg> lines = new ArrayList<>(steps);
		// Only the inner edges are listed, since the ends belong to the outline. Four steps give
		// lines at t = 0.25, 0.5 and 0.75.
		for (int m = 1; m < steps; ++m)
		{
			double t = (double) m / steps;
			lines.add(new LineSeg(Util3D.linesegPoint(b[0], b[3], t), Util3D.linesegPoint(b[1], b[2], t)));
		}
		return lines;
	}

	@Override
	protected InfernoType getInfernoType()
	{
		return InfernoType.STAIR;
	}

	@Override
	public Set<Object> getPropTypes(int options)
	{
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property)
	{
		if (property == TREAD_RISE)
			return d_treadRise;
		if (property == TREAD_RUN)
			return d_treadRun;
		return super.getProperty(property);
	}

	@Override
	public <T> void setProperty(Object property, T value)
	{
		if (property == TREAD_RISE)
			setTreadRise((UnitDouble) value);
		else if (property == TREAD_RUN)
			setTreadRun((UnitDouble) value);
		else
			super.setProperty(property, value);
	}

	@Override
	public void restoreFrom(Object obj)
	{
		SchematicStair src = (SchematicStair) obj;
		pauseUpdates();
		// Set before super.restoreFrom so the events it fires already see the restored treads.
		d_treadRise = src.d_treadRise;
		d_treadRun = src.d_treadRun;
		super.restoreFrom(obj);
		resumeUpdates();
	}
}
