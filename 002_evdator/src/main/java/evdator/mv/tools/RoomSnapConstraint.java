/*
 * Restricts snapping to faces of schematic rooms accepted by roomFilter, falling back to an
 * optional backup constraint when no room is hit. Each query runs under the data's read lock and
 * finds room hits through RoomToolUtil.findRoomIsects. Ray snapping uses the first room hit as the
 * reference point. Point snapping casts straight down. Refining existing snaps first keeps the
 * nearest incoming snaps that already land on an acceptable room face, then casts from the first
 * snap's point. transform() returns the same instance.
 */
package evdator.mv.tools;

import java.util.Collection;
import java.util.Collections;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.Pair;
import melvotra.util.theUtil;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;

public class RoomSnapConstraint implements ISnapConstraint {
	public final EvdatorData md;
	public final ISnapConstraint backupConstraint;
	public final Predicate<IsectInfo> snapFilter;
	public final BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter;

	public RoomSnapConstraint(
			EvdatorData md,
			ISnapConstraint backupConstraint,
			BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter) {
		// The default snap filter accepts only face-search hits whose face normal has a nonzero
		// length.
		this(md, backupConstraint, roomFilter, isect -> isect.searchType.fromFace && isect.getFaceNormal != null && isect.getFaceNormal.get().lengthSquared() > 0);
	}

	public RoomSnapConstraint(
			EvdatorData md,
			ISnapConstraint backupConstraint,
			BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter,
			Predicate<IsectInfo> snapFilter) {
		this.md = md;
		this.backupConstraint = backupConstraint;
		this.snapFilter = snapFilter;
		this.roomFilter = roomFilter;
	}


	@Override
	public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Point3d rayBegin, Vector3d rayDir) {
		try (EvdatorData.ReadLock lock = md.lockRead()) {
			Collection<IsectInfo> iis = findRoomIsects(validateProgress, rayBegin, rayDir);
			// With no room hit and no backup, the method returns null rather than an empty pair.
			if (iis.isEmpty()) return backupConstraint != null ?
				backupConstraint.snapRay(validateProgress, rayBegin, rayDir) :
				null;

			// Return the intersection information with multiple findings, but using the first hit as a reference.
			Point3d rayPoint = iis.iterator().next().isectPoint;

			return new Pair<>(rayPoint, iis);
		}
	}


	@Override
	public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
		try (EvdatorData.ReadLock lock = md.lockRead()) {
			// Probes for a room by casting from p along -Z.
			Collection<IsectInfo> isects = findRoomIsects(validateProgress, p, GeomConstants.VEC3D_ZNEG);
			if (!isects.isEmpty()) return isects;

			return backupConstraint != null ?
				backupConstraint.snapPoint(validateProgress, p) :
				Collections.emptyList();
		}
	}


	@Override
	public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir) {
		try (EvdatorData.ReadLock lock = md.lockRead()) {
			// An empty input is returned as it is.
			if (snaps.isEmpty()) return snaps;

			// Check first if our in-snap directly intersects a room; only return it if it is a reasonably qualifying room intersection.
			IsectInfo first = snaps.iterator().next();
			Collection<IsectInfo> roomSnaps = theUtil.preFilter(
				snaps,
				IsectInfo.class,
				snap -> {
					validateProgress.run();

					// A snap passes the distance test only if its z-distance is no greater than
					// the first snap's, within 1E-6; the test is skipped when either has no
					// proximity data. For example, with the first snap at 2.0, a snap at 2.0000005
					// passes and one at 2.1 fails.
					return
						(first.prox == null || snap.prox == null || theUtil.le(snap.prox.getZDist(), first.prox.getZDist(), 1E-6)) &&
						snap.obj instanceof ISchematicRoom &&
						roomFilter.test((ISchematicRoom)snap.obj, snap.elements.getElement(ISchematicRoom.COMPONENT_ELEMENT).orElse(null)) &&
						snapFilter.test(snap);
				});

			if (!roomSnaps.isEmpty()) return roomSnaps;
			// With no projection direction given, the search casts down along -Z.
			Vector3d searchDir = projectionDir != null ? projectionDir : GeomConstants.VEC3D_ZNEG;

			// Check to see if our underlying point hits a room.
			Collection<IsectInfo> roomIsects = findRoomIsects(validateProgress, snaps.iterator().next().isectPoint, searchDir);
			if (!roomIsects.isEmpty()) return roomIsects;

			// Now pass through our backup constraint.
			if (backupConstraint != null) {
				roomIsects = backupConstraint.snapPoint(validateProgress, snaps, projectionDir);
				// An empty backup result keeps the original snaps rather than returning nothing.
				return roomIsects.isEmpty() ? snaps : roomIsects;
			}

			// With no room hit and no backup, the incoming snaps are replaced by an empty result.
			return Collections.emptyList();
		}
	}


	private Collection<IsectInfo> findRoomIsects(Runnable validateProgress, Point3d rayBegin, Vector3d rayDir) {
		return RoomToolUtil.findRoomIsects(md, validateProgress, rayBegin, rayDir, roomFilter);
	}


	/**
	 * The matrix is ignored; the same instance is returned.
	 */
	public ISnapConstraint transform(Matrix4d xform) { return this; }
}
