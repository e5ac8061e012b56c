/*
 * Places a point and a face orientation on schematic rooms under the cursor. Each move, and each
 * left press, turns the tool's final snaps into Location records for room hits that have a face
 * normal, and passes them to setLoc. With no such hit, it passes a single floor location with a
 * null room and a +Z normal instead. A left release after a room location was set calls
 * createIfValid and resets. A right release cancels. When both getP0Plane and updateDrag are
 * given, a left drag after a room hit switches snapping to the P0 plane and passes the drag points
 * to updateDrag.
 */
package evdator.mv.tools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.Pair;
import melvotra.util.theUtil;

import evdator.EvdatorApp;
import evdator.data.schematics.geom.ISchematicRoom;

/**
  <p>Function that controls the location of a point and an orientation of a vector on a face of a room.</p>
 */
public class RoomLocFunc<T extends CursorTool> extends AToolFunction<T> {
	// ===========================================================================
	//  Constants and types
	// ===========================================================================
	public static class Location {
		public final ISchematicRoom room;
		public final Vector3d normal;
		public final Point3d loc;
		/**
		 * Holds the element tagged COMPONENT_ELEMENT on the hit, and is empty for the floor
		 * fallback.
		 */
		public final Optional<ISchematicRoom.IComponent> component;


		public Location(ISchematicRoom room, Vector3d normal, Point3d loc, Optional<ISchematicRoom.IComponent> component) {
			this.room = room;
			this.normal = normal;
			this.loc = loc;
			this.component = component;
		}


		/**
		 * Only the floor fallback built in updateLocation has a null room, so it is the one
		 * invalid location.
		 */
		public boolean isValid() { return room != null; }
	}


	// ===========================================================================
	//  Data members
	// ===========================================================================
	private boolean d_p0Set = false;
	/**
	 * Null in both shorter constructors, which turns drag mode off.
	 */
	private final Function<T, Plane3d> d_getP0Plane;
	private final BiConsumer<T, Iterable<Location>> d_setLoc;
	private final BiConsumer<T, Component> d_createIfValid;
	private final BiConsumer<T, Point3d> d_updateDrag;
	private final Consumer<T> d_cancel;
	private final BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> d_roomFilter;


	// ===========================================================================
	//  Methods
	// ===========================================================================
	public RoomLocFunc(
			BiConsumer<T, Iterable<Location>> setLoc,
			BiConsumer<T, Component> createIfValid,
			BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter) {
		// No drag mode and no cancel callback; a right release only cancels the tool.
		this(setLoc, null, null, createIfValid, null, roomFilter);
	}

	public RoomLocFunc(
		BiConsumer<T, Iterable<Location>> setLoc,
		BiConsumer<T, Component> createIfValid,
		Consumer<T> cancel,
		BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter) {
		this(setLoc, null, null, createIfValid, cancel, roomFilter);
	}


	public RoomLocFunc(
			BiConsumer<T, Iterable<Location>> setLoc,
			Function<T, Plane3d> getP0Plane,
			BiConsumer<T, Point3d> updateDrag,
			BiConsumer<T, Component> createIfValid,
			Consumer<T> cancel,
			BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter) {
		d_getP0Plane = getP0Plane;
		d_setLoc = setLoc;
		d_createIfValid = createIfValid;
		d_updateDrag = updateDrag;
		d_cancel = cancel;
		d_roomFilter = roomFilter;
	}


	/**
	 * Always uses filtered two-pass snapping with a default filter, whatever the tool's state.
	 */
	public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) { return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter()); }
	public Cursor getCursor(T tool) { return null; }


	private boolean isDragModeEnabled(T tool) {
		return d_getP0Plane != null && d_updateDrag != null;
	}


	private boolean isSettingMeta(T tool) {
		// Meta mode needs drag mode, a prior room hit, a left-button drag in progress, and a drag
		// past tolerance 0.
		return isDragModeEnabled(tool) && d_p0Set && tool.isDragging(MouseEvent.BUTTON1) && tool.dragAboveTolerance(0);
	}


	public ISnapConstraint getSnapConstraint(T tool) {
		// Outside meta mode, snapping is limited to rooms that pass d_roomFilter, with no backup
		// constraint, using the app's data.
		if (!isSettingMeta(tool))
			return new RoomSnapConstraint(EvdatorApp.getAppData(), null, d_roomFilter);

		Plane3d plane = d_getP0Plane.apply(tool);
		return new PlanarConstraint(plane);
	}


	private void updateLocation(T tool) {
		Collection<IsectInfo> isects = tool.getP1().getFinalSnaps();
		// If the snaps are empty, or none of them is a room hit with a face normal, control falls
		// through to the floor fallback.
		if (!isects.isEmpty()) {
			// Shape each potential snap into a selectable location.
			Collection<Location> locs = theUtil.map(
				theUtil.preFilter(
					isects,
					IsectInfo.class,
					snap -> snap.obj instanceof ISchematicRoom && snap.getFaceNormal != null),
				snap -> {
					ISchematicRoom room = (ISchematicRoom)snap.obj;
					return new Location(
						room,
						snap.getFaceNormal.get(),
						snap.isectPoint,
						snap.elements.getElement(ISchematicRoom.COMPONENT_ELEMENT));
				});

			if (!locs.isEmpty()) {
				d_setLoc.accept(tool, locs);
				// Once set, d_p0Set stays true until a left release, even if later moves fall back
				// to the floor location.
				d_p0Set = true;
				return;
			}
		}

		// If we find no room under the mouse, assume that we want to snap to the floor.
		d_setLoc.accept(
			tool,
			Collections.singleton(new Location(
				null,
				GeomConstants.VEC3D_ZPOS,
				tool.getP1().referenceSnap,
				Optional.empty())));
	}


	public void mouseMoved(T tool, MouseEvent e) {
		updateLocation(tool);
	}


	public void mousePressed(T tool, MouseEvent e) {
		// Only a left press updates the location.
		if (e.getButton() != MouseEvent.BUTTON1) return;

		updateLocation(tool);
	}


	public void mouseReleased(T tool, MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON3) {
			// The tool is cancelled first, then the optional cancel callback runs.
			tool.cancel();
			if (d_cancel != null) d_cancel.accept(tool);

			return;
		}

		// Creation needs a prior room hit, so a left release when only the floor fallback was ever
		// set does nothing.
		if (d_p0Set && e.getButton() == MouseEvent.BUTTON1) {
			d_createIfValid.accept(tool, e.getComponent());
			d_p0Set = false;

			return;
		}
	}


	public void mouseDragged(T tool, MouseEvent e) {
		if (!isSettingMeta(tool)) {
			// We are not dragging in meta mode.
			// If we're dragging as usual, then we'll want to just update everything.
			if (!isDragModeEnabled(tool)) updateLocation(tool);

			return;
		}

		// We're dragging to set meta!
		Point3d p1 = tool.getP1().getFinalSnapLocation();
		// A null final location is skipped, so updateDrag always receives a point.
		if (p1 != null) d_updateDrag.accept(tool, p1);
	}
}
