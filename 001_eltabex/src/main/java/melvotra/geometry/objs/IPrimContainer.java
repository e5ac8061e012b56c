package melvotra.geometry.objs;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

/**
 * Something holding indexed primitives (faces, curves, points) that can be counted, bounded and searched:
 * a geometry or a geometry node.
 */
public interface IPrimContainer
{
	/** primitive type bits: faces, curves, points */
	int FACES = 1, CURVES = 2, POINTS = 4, ALL_PRIMS = 7;

	/** A primitive found by a search, with its index and elements. */
	class FoundPrimitive
	{
		public final IPrimitive prim;
		/** index of the primitive among all primitives of the searched container */
		public final int primIx;
		public final IPrimElements elements;

		public FoundPrimitive(IPrimitive prim, int primIx, IPrimElements elements)
		{
			this.prim = prim;
			this.primIx = primIx;
			this.elements = elements;
		}
	}

	/** @return the number of primitives of the types (bits {@link #FACES}, {@link #CURVES}, {@link #POINTS}) */
	int getNumPrims(int types);

	/** Grows box to hold this; @return box */
	AABox getBoundingBox(AABox box);

	/** Marks the primitives whose bounding boxes pass the test. */
	void find(ITest<AABox> test, IResult<? super FoundPrimitive> result);

	/** @return the transforms this may take */
	IDOF getDOF();
}
