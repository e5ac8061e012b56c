/*
 * Joins parts by visiting them in order and numbering each part's primitives after those of the
 * parts before it. A primitive's index here is the primitive count of all earlier parts plus its
 * index in its own part. find, pickBox and pickPoints shift indices by that running offset, and
 * iteratePrimTypes skips whole parts to reach a start index. Every method calls parts() anew, so
 * the offsets agree between calls only while parts() gives the same parts in the same order.
 */
package melvotra.geometry.objs;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;

/** Geometry made of parts one after another: its primitives are those of the parts in order. */
abstract class APartsGeom implements IGeom
{
	private static final long serialVersionUID = 1L;

	/** @return the parts */
	abstract List<? extends IGeom> parts();

	@Override
	public int getNumPrims(int types)
	{
		int n = 0;
		for (IGeom g : parts())
			n += g.getNumPrims(types);
		return n;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset)
	{
		Iterator<? extends IGeom> partIt = parts().iterator();
		// Skips whole parts until reaching the one that holds the offset; e.g. parts with 6 and 4
		// primitives and offset 8 skip the first part (skip becomes 2) and start the second at its
		// primitive 2.
		int skip = offset;
		Iterator<Byte> first = Collections.emptyIterator();
		while (partIt.hasNext())
		{
			IGeom g = partIt.next();
			int n = g.getNumPrims(ALL_PRIMS);
			if (skip < n)
			{
				first = g.iteratePrimTypes(skip);
				break;
			}
			skip -= n;
		}
		Iterator<Byte> start = first;
		return new Iterator<Byte>()
		{
			private Iterator<Byte> d_cur = start;

			@Override
			public boolean hasNext()
			{
				// When the current iterator runs out, moves on to the next part, starting from its
				// first primitive; empty parts are passed over. partIt is shared with the setup
				// above, so this continues after the part that was started.
				while (!d_cur.hasNext() && partIt.hasNext())
					d_cur = partIt.next().iteratePrimTypes(0);
				return d_cur.hasNext();
			}

			@Override
			public Byte next()
			{
				if (!hasNext())
					throw new NoSuchElementException();
				return d_cur.next();
			}
		};
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		for (IGeom g : parts())
			g.getBoundingBox(box);
		return box;
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		int offset = 0;
		for (IGeom g : parts())
		{
			// A copy is needed because the lambda can only use an effectively final value; hits
			// are shifted by the primitives of all earlier parts, counted over all types.
			int off = offset;
			g.find(test, (fp, c) -> result.mark(new FoundPrimitive(fp.prim, fp.primIx + off, fp.elements), c));
			offset += g.getNumPrims(ALL_PRIMS);
		}
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		for (IGeom g : parts())
			g.getAll(result);
	}

	@Override
	public IGeom optimize(IPointOptimizer pool)
	{
		return this;
	}

	@Override
	public IDOF getDOF()
	{
		Set<IDOF> dofs = EnumSet.noneOf(IDOF.class);
		for (IGeom g : parts())
			dofs.add(g.getDOF());
		return IDOF.group(dofs);
	}

	@Override
	public IDOF getRetainingDOF()
	{
		Set<IDOF> dofs = EnumSet.noneOf(IDOF.class);
		for (IGeom g : parts())
			dofs.add(g.getRetainingDOF());
		return IDOF.group(dofs);
	}

	@Override
	public boolean isShell()
	{
		for (IGeom g : parts())
			if (g.isShell())
				return true;
		return false;
	}

	@Override
	public boolean canExplode()
	{
		return !parts().isEmpty();
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> result)
	{
		result.addAll(parts());
		return result;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform)
	{
		return false;
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
		IBoxCollector isects) throws CancelObjectPicking
	{
		// Rejects the whole group at once when its bounding box fails the region test, before any
		// part is visited.
		if (!region.test(getBoundingBox(new AABox())).positive)
			return;
		int offset = 0;
		for (IGeom g : parts())
		{
			int n = g.getNumPrims(ALL_PRIMS);
			// Each part sees only its own slice of the face and edge visibility flags, and its
			// hits are shifted to indices of this geometry.
			g.pickBox(source, PickUtil.subset(visFaceEdges, offset, n), filter, region, PickUtil.offset(isects, offset));
			offset += n;
		}
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> visFaceEdges,
		Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
	{
		if (tester != null && !tester.test(getBoundingBox(new AABox())).positive)
			return;
		int offset = 0;
		for (IGeom g : parts())
		{
			isects.validate();
			int n = g.getNumPrims(ALL_PRIMS);
			g.pickPoints(PickUtil.offset(isects, offset), filter, source, PickUtil.subset(visFaceEdges, offset, n), rayBegin,
				rayDirN, maxDist, tester);
			offset += n;
		}
	}
}
