package evdator.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.geom.Geometry;
import evdator.util.MerlinProps;

/**
 * Base class for geometry builders that work on a planar working surface.
 */
public abstract class PlanarGeomBuilder extends MerlinProps implements Observer, IPropertySet
{
	public static final Object NAME_CHANGED = "PlanarGeomBuilder.NAME_CHANGED",
		NAV_GEOM_TYPE = "PlanarGeomBuilder.NAV_GEOM_TYPE", COMPLETED = "PlanarGeomBuilder.COMPLETED",
		CANCELLED = "PlanarGeomBuilder.CANCELLED";

	/**
	 * The value is stored in the working plane, not here. This key only names the property and its
	 * change event.
	 */
	public static final Prop<UnitDouble> Z_LOC = new Prop<>("PlanarGeomBuilder.Z_LOC", new UnitDouble(0.0, SI.METER));

	/** Return the current builder shape in model coordinates. */
	abstract public Shape getShape();

	/** Reset the object to its initial state. Protected by a transaction. */
	abstract protected void reset();

	abstract public boolean isReadyToBegin();

	/**
	 * Get the point collection which will be used to place a constraint. I.e. a
	 * distance constraint may include 3 points. These points will be converted
	 * to model coordinates.
	 */
	abstract public void updatePoints(ArrayList<Point2d> points);

	/**
	 * Called if isShowingConstraints is true to show the midpoint between point
	 * x and x+1 where p.length == 1. These points are given in model
	 * coordiantes. This method is only called in the case where p.length == 1.
	 */
	abstract public Point2d getMidpointLocation(int ix);

	/**
	 * Return a list of the point offsets from the previous point, in the given
	 * units suitable for display. I.e. for rectangle builder, the delta offsets,
	 * which is how the rect builder describes its points. A length of 0 is not
	 * valid.
	 */
	abstract public ArrayList<String> getPointsAsStrings(Unit u);


	public static interface IGeomBuilder
	{
		/**
		 * Build a nav geom with the given transform. This method may put any
		 * component-away logic inside a lock and undo transaction as needed.
		 */
		public void build(EvdatorData md, PlanarGeomBuilder planarBuilder, IGeom geom);
	}

	private final EvdatorData d_data;

	private final WorkingPlane d_workingPlane;

	private final IGeomBuilder d_builder;

	/** Model is not directly attached to. */
	public PlanarGeomBuilder(EvdatorData data, WorkingPlane workingPlane, IGeomBuilder builder)
	{
		d_data = data;
		d_builder = builder;
		d_workingPlane = workingPlane;
		// Every working plane update is re-announced as a Z_LOC change through update().
		d_workingPlane.addWeakObserver(this);
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// d_workingPlane was updated.
		firePropChanged(Z_LOC);
	}

	protected EvdatorData getModel()
	{
		return d_data;
	}

	public void setZLoc(UnitDouble zLoc)
	{
		d_workingPlane.setZLoc(zLoc);
	}

	public UnitDouble getZLoc()
	{
		return d_workingPlane.getZLoc();
	}

	/**
	 * reset() runs between pause() and resume() because its contract requires a transaction.
	 */
	public void cancel()
	{
		pause();
		reset();
		firePropChanged(CANCELLED);
		resume();
	}

	protected void addGeom(Component c)
	{
		final Shape shape = getShape();
		// Plane z = zLoc with normal (0, 0, 1) and offset -z. E.g. zLoc 2.0 gives z - 2.0 = 0 in
		// Geometry.LENGTH_UNIT.
		final Plane3d plane = new Plane3d(0, 0, 1, -getZLoc().getValue(Geometry.LENGTH_UNIT));
		final Matrix4d lw = Util.getLocalToWorldXform(plane);
		final Matrix4d wl = Util.getWorldToLocalXform(plane);
		final Area area = new Area(shape);
		final IGeom geom;
		// A shape enclosing area becomes a face. An open or degenerate shape has an empty area and
		// becomes a curve.
		if (!area.isEmpty())
			geom = new ShapeGeom.AreaFace(area, lw, wl, false);
		else
			geom = new ShapeGeom.ShapeCurve(shape, lw, wl);
		// The geometry is fixed now; the op that builds it from this geometry runs later.
		final AMerlinOp modOp = new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md)
			{
				d_builder.build(md, PlanarGeomBuilder.this, geom);
			}
		};
		UIHook.run(c, "PlanarGeomBuilder.addGeom", modOp, UIHook.NO_WAIT_CURSOR);
	}
}
