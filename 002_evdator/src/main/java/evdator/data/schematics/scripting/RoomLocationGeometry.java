/*
 * A circle-shaped geometry bound to a schematic room, a face normal, a location and an arrive
 * radius, built on the shared circle base with a true flag passed through. Every transform or
 * rebuild creates a new instance of this class rather than changing the current one. Editing
 * offers two handles: radius first, then location.
 */
package evdator.data.schematics.scripting;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.IGeom;

import evdator.data.schematics.geom.ISchematicRoom;
import evdator.geom.GeomUtil;

public class RoomLocationGeometry extends GeomUtil.ACircleGeometry {

	
	private static final long serialVersionUID = -5574029433922814496L;

	public RoomLocationGeometry(ISchematicRoom room, Vector3d faceNormal, Point3d location, double arriveRadius) {
		super(room, faceNormal, location, arriveRadius, true);
	}
	
	@Override
	protected IGeom constructTransformedGeom(GeomUtil.FindResult find, Point3d newLoc, double newRange) {
		// A null find result leaves the copy with no room and the positive Z vector as its normal.
		// Only the new location and range carry over.
		if (find == null)
			return new RoomLocationGeometry(null, GeomConstants.VEC3D_ZPOS, newLoc, newRange);
		else
			return new RoomLocationGeometry(find.room, find.faceNormal, newLoc, newRange);
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> generatedHandles) {
		// Consumers get the radius handle before the location handle, in this order.
		generatedHandles.accept(new GeomUtil.RadiusHandle(this));
		generatedHandles.accept(new GeomUtil.LocationHandle(this));
	}

	@Override
	public GeomUtil.ACircleGeometry getConstructedTransform(ISchematicRoom room, Vector3d faceNormal, Point3d point,
			double radius) {
		return new RoomLocationGeometry(room,faceNormal,point,radius);
	}
}
