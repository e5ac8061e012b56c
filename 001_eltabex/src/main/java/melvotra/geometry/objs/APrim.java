/*
 * Treats a primitive as a geometry holding exactly one primitive, whose type bit comes from
 * primType. Counts, type iteration and searches report it at index 0 or not at all.
 */
package melvotra.geometry.objs;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.theUtil;

/** Common part of single primitives. */
abstract class APrim implements IPrimitive
{
	private static final long serialVersionUID = 1L;

	/** @return the type bit of this primitive */
	abstract int primType();

	@Override
	public int getNumPrims(int types)
	{
		// types is a bit mask, and the primitive counts once if its bit is in it; e.g. a polygon
		// counts 1 for any mask holding FACES and 0 for any other.
		return (types & primType()) != 0 ? 1 : 0;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset)
	{
		// Only offset 0 starts at the single primitive; any other offset is past it and gives an
		// empty iterator.
		return offset == 0 ? theUtil.iterate((byte) primType(), 1) : Collections.emptyIterator();
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		Containment c = test.test(getBoundingBox(new AABox()));
		// Reports itself when its bounding box passes the test, passing on the containment the
		// test gave.
		if (c.positive)
			result.mark(new FoundPrimitive(this, 0, IPrimElements.NONE), c);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		result.mark(this, Containment.INSIDE);
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public IDOF getRetainingDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public boolean isShell()
	{
		return true;
	}

	@Override
	public boolean canExplode()
	{
		return false;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> result)
	{
		result.add(this);
		return result;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform)
	{
		return false;
	}
}
