package melvotra.scene3d.navtools;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.PlanarConstraint;

/**
 * A tool point: the cursor's screen point, the world point snapping found for it (the reference snap) with what
 * was snapped to, and the points after each constraint applied in turn.
 */
public class SnapInfo
{
	public final long timestamp;
	public final Point2d referenceSnapSc;
	public final Point3d referenceSnap;
	/** what the reference snap lies on, empty if nothing was snapped */
	public final Collection<IsectInfo> snaps;
	/** the points after each constraint */
	public final List<Collection<IsectInfo>> constrained;

	/** No point yet. */
	public SnapInfo()
	{
		this(0, new Point2d(), new Point3d(), Collections.emptyList(), Collections.emptyList());
	}

	/** A point no constraint could take. */
	public SnapInfo(long timestamp, Point2d referenceSnapSc, Point3d referenceSnap, Collection<IsectInfo> snaps)
	{
		this(timestamp, referenceSnapSc, referenceSnap, snaps, Collections.emptyList());
	}

	public SnapInfo(long timestamp, Point2d referenceSnapSc, Point3d referenceSnap, Collection<IsectInfo> snaps,
			Collection<IsectInfo>[] constrained)
	{
		this(timestamp, referenceSnapSc, referenceSnap, snaps, Arrays.asList(constrained));
	}

	public SnapInfo(long timestamp, Point2d referenceSnapSc, Point3d referenceSnap, Collection<IsectInfo> snaps,
			List<? extends Collection<IsectInfo>> constrained)
	{
		this.timestamp = timestamp;
		this.referenceSnapSc = referenceSnapSc;
		this.referenceSnap = referenceSnap;
		this.snaps = snaps;
		this.constrained = Collections.unmodifiableList(constrained);
	}

	/** @return true if the point snapped to something */
	public boolean isSnapped()
	{
		return !snaps.isEmpty();
	}

	/** @return the points after the last constraint, the snaps if there is none */
	public Collection<IsectInfo> getFinalSnaps()
	{
		return constrained.isEmpty() ? snaps : constrained.get(constrained.size() - 1);
	}

	/** @return the first of the final snaps, null if there is none */
	public IsectInfo getFinalSnap()
	{
		Collection<IsectInfo> fin = getFinalSnaps();
		return fin.isEmpty() ? null : fin.iterator().next();
	}

	/** @return the final point of the tool */
	public Point3d getFinalSnapLocation()
	{
		Collection<IsectInfo> fin = getFinalSnaps();
		return fin.isEmpty() ? referenceSnap : fin.iterator().next().isectPoint;
	}

	/**
	 * @return the constraint the point lies on: a constraint it was snapped or constrained to; else the plane of a
	 * snapped face; else the plane through a snapped point facing the view; null if nothing was snapped
	 */
	public ISnapConstraint getFirstConstraint(View view)
	{
		for (Collection<IsectInfo> c : constrained)
			if (!c.isEmpty() && c.iterator().next().obj instanceof ISnapConstraint sc)
				return sc;
		if (snaps.isEmpty())
			return null;
		IsectInfo first = snaps.iterator().next();
		if (first.obj instanceof ISnapConstraint sc)
			return sc;
		Supplier<Vector3d> normal = first.getFaceNormal;
		if (first.type == GeomType.FACE && normal != null && normal.get().lengthSquared() > 0)
			return new PlanarConstraint(new Plane3d(normal.get(), first.isectPoint));
		Vector3d n = view.getCamera().getViewVector(first.isectPoint);
		n.negate();
		return new PlanarConstraint(new Plane3d(n, first.isectPoint));
	}
}
