/*
 * Draws a PlanarGeomBuilder's outline as green width-3 edges on a plane at the builder's z height,
 * and exposes a RoomToolEdgeDisplay that labels the edges. setProps must run before update,
 * because update reads the stored builder. It pushes the builder's current points and z into the
 * edge display and then refreshes that display.
 */
package evdator.mv.displays;

import java.awt.Color;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Observable;

import javax.vecmath.Point2d;

import org.jscience.physics.units.Unit;

import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitDouble;

import evdator.builders.PlanarGeomBuilder;
import evdator.data.ImportedGeom;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;

public class PlanarGeomBuilderDisplay extends APropsDisplay<PlanarGeomBuilder> {
	private final RoomToolEdgeDisplay d_edgeDisplay;
	private PlanarGeomBuilder d_props;

	public PlanarGeomBuilderDisplay(ModelView mv) {
		super(mv);
		d_edgeDisplay = new RoomToolEdgeDisplay(super.getDisplay());
	}

	@Override
	protected Object[] getInterestingChanges() {
		return new Object[] {
		};
	}

	@Override
	protected IMerlinGeomSrc constructGeom(PlanarGeomBuilder builder) {
		final Shape outline = builder.getShape();
		// No shape yet means no geometry.
		if (outline == null) return null;

		final ShapeGeom geom = new ShapeGeom(outline, getPlane(builder));
		final IPrimProps props = new IPrimProps.Edge(getColor(), 3, IPrimProps.DEF_STIPPLE, 0);

		return new ImportedGeom("", new DisplayGeom(GeomNodeUtil.newNode(geom), props));
	}

	protected Shape getOutline(PlanarGeomBuilder builder) {
		return builder.getShape();
	}

	/**
	 * The z location is converted to Geometry.LENGTH_UNIT before the plane is built from the
	 * coefficients (0, 0, 1, -z).
	 */
	protected Plane3d getPlane(PlanarGeomBuilder builder) {
		double z = builder.getZLoc().getValue(Geometry.LENGTH_UNIT);
		return new Plane3d(0, 0, 1, -z);
	}

	protected Color getColor() {
		return Color.GREEN;
	}

	@Override
	public IMerlinDisplay getDisplay() {
		return d_edgeDisplay;
	}
	
	@Override
	public void update(Observable o, Object arg) {
		super.update(o, arg);
		ArrayList<Point2d> points = new ArrayList<Point2d>();
		d_props.updatePoints(points);
		UnitDouble zLoc = d_props.getZLoc();
		Unit u = zLoc.getUnit();
		// The edge display receives the raw z value with its unit, not the converted value that
		// getPlane uses.
		d_edgeDisplay.updatePoints(points, u, zLoc.getRawValue());
		
		d_edgeDisplay.update();
	}

	@Override
	public void setProps(PlanarGeomBuilder p) {
		// Both builder references are set before super.setProps, so any update reached from there
		// already sees them.
		d_props = p;
		d_edgeDisplay.setProps(p);
		super.setProps(p);
	}
}
