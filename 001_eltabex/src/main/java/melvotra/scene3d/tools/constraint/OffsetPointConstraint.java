/*
 * Wraps another snap constraint and shifts the points it returns by a fixed vector. Each snap call
 * goes to the base first, and offset() then builds new intersection records with the moved point
 * and all other fields copied.
 */
package melvotra.scene3d.tools.constraint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.Pair;

/** A constraint's points moved by an offset. */
public class OffsetPointConstraint implements ISnapConstraint
{
	private final ISnapConstraint d_base;
	private final Vector3d d_offset;

	public OffsetPointConstraint(ISnapConstraint base, Vector3d offset)
	{
		d_base = base;
		// Copied, so later changes to the caller's vector do not move the results.
		d_offset = new Vector3d(offset);
	}

	private Collection<IsectInfo> offset(Collection<IsectInfo> isects)
	{
		List<IsectInfo> moved = new ArrayList<>(isects.size());
		for (IsectInfo i : isects)
		{
			// A new point, so the base's records are never moved in place. For example, a base
			// point (1,2,0) with offset (0,0,5) gives (1,2,5).
			Point3d p = new Point3d(i.isectPoint);
			p.add(d_offset);
			moved.add(new IsectInfo(i.type, i.obj, p, i.getPrim, i.getFaceNormal, i.elements, i.props, i.prox, i.searchType));
		}
		return moved;
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p)
	{
		return offset(d_base.snapPoint(validateProgress, p));
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir)
	{
		return offset(d_base.snapPoint(validateProgress, snaps, projectionDir));
	}

	@Override
	public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Point3d rayBegin, Vector3d rayDir)
	{
		Pair<Point3d, Collection<IsectInfo>> r = d_base.snapRay(validateProgress, rayBegin, rayDir);
		// If the base finds no point on the ray, there is none here either.
		if (r == null)
			return null;
		// The pair's point and its records are both shifted, so they stay in agreement.
		Point3d p = new Point3d(r.v1);
		p.add(d_offset);
		return new Pair<>(p, offset(r.v2));
	}
}
