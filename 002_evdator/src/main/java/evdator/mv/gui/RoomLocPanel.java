/*
 * Edits a point location and, on commit, places it in the room found beneath it. A downward search
 * runs from the entered point to just below the model's lowest z. The room it finds, the normal of
 * the face it hits and the point where it hits are then handed to the setLocation callback.
 * Reading back uses the getLocation callback.
 */
package evdator.mv.gui;

import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.units.UnitPoint3D;
import melvotra.util.QuadConsumer;

import evdator.EvdatorApp;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;
import evdator.util.MerlinProps;

public class RoomLocPanel<T extends MerlinProps> extends LocationPanel<T> {
	private static final long serialVersionUID = 1L;
	
	private final QuadConsumer<T, ISchematicRoom, Vector3d, UnitPoint3D> d_setLocation;
	private final Function<T, UnitPoint3D> d_getLocation;
	/**
	 * Passed to GeomUtil.findRoom to limit which room components the search accepts.
	 */
	private final BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> d_roomFilter;
	
	public RoomLocPanel(QuadConsumer<T, ISchematicRoom, Vector3d, UnitPoint3D> setLocation, 
			Function<T, UnitPoint3D> getLocation, 
			BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter,
			Object... interestingChanges) {
		super(1, interestingChanges);
		
		d_setLocation = setLocation;
		d_getLocation = getLocation;
		d_roomFilter = roomFilter;
	}

	@Override
	protected void updateToProps(T props) {
		UnitPoint3D specPoint = getValue();
		
		Point3d point = specPoint.getPoint3dValue(Geometry.LENGTH_UNIT);
		//Special nudge: physical object may not precisely match intended 3D positioning. Might be slightly
		//inside or outside room.
		//-> Nudge object up.
		point.z += 1e-6;
		
		AABox modelBounds = EvdatorApp.getApp().getData().geomLocation.getBounds();
		// Starts the search segment at the entered x,y and ends it below the model's minimum z.
		// This makes the search span every floor under the point.
		Point3d belowPoint = new Point3d(point.x, point.y, modelBounds.getMinZ()-1e-6);
		
		//Find the room now containing the object
		GeomUtil.FindResult findResult = GeomUtil.findRoom(EvdatorApp.getApp().getData(), point, belowPoint, 
				1, d_roomFilter);
		// If no room is found, the callback gets a null room, the +Z normal and the entered point.
		// The nudged point is not used.
		ISchematicRoom room = findResult != null ? findResult.room : null;
		Vector3d norm = findResult != null ? findResult.faceNormal : GeomConstants.VEC3D_ZPOS;
		UnitPoint3D p = findResult != null ? new UnitPoint3D(findResult.p, Geometry.LENGTH_UNIT) :
			specPoint;
		
		d_setLocation.accept(props, room, norm, p);
	}

	@Override
	protected void updateFromProps(T props) {
		setValue(d_getLocation.apply(props));
	}


}
