/*
 * Wraps an element source together with its position in an ElementSet. Element lookup, subsetting
 * and generation go to the wrapped source. getPrimElements reads the set at the view's offset plus
 * the primitive index.
 */
package melvotra.geometry.objs.elem;

import java.util.List;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.Mesh;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;

/** A source of one element of an element set that also knows all elements of its primitives. */
class ElemView<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	private final IElemSource<T> d_src;
	private final ElementSet d_set;
	/**
	 * The index in the set that this view's primitive 0 maps to.
	 */
	private final int d_offset;

	ElemView(IElemSource<T> src, ElementSet set, int offset)
	{
		d_src = src;
		d_set = set;
		d_offset = offset;
	}

	@Override
	public T getPrimElement(int primIx)
	{
		return d_src.getPrimElement(primIx);
	}

	@Override
	public IElemSource<T> subset(int offset, int count)
	{
		// The offset shifts along with the subset; for example, a view at 10 subset from 3 reads
		// set entries from 13 on.
		return new ElemView<>(d_src.subset(offset, count), d_set, d_offset + offset);
	}

	@Override
	public List<T> generate(Class<T> type, List<? extends IFace> faces, IElemSource<Elements.Orient> orients,
		IPropsSrc props)
	{
		return d_src.generate(type, faces, orients, props);
	}

	@Override
	public ElementMesh<T> generate(Class<T> type, IFace face, Elements.Orient orient, Mesh mesh, IPrimProps props)
	{
		return d_src.generate(type, face, orient, mesh, props);
	}

	@Override
	public IPrimElements getPrimElements(int primIx)
	{
		return d_set.getPrimElements(d_offset + primIx);
	}
}
