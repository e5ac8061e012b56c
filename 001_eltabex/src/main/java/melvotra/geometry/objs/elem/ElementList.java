/*
 * Maps primitive indices onto parts, each a source covering a run of indices. Lookups
 * binary-search the parts, so the parts must be sorted by offset and must not overlap. Subsetting
 * clips each overlapping part and rebases it onto the subset's start. Generation walks the parts
 * in order and fills gaps and the tail with a uniform source of null.
 */
package melvotra.geometry.objs.elem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.Mesh;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;

/** Sources one after another, each for a run of primitives; primitives past the end have none. */
class ElementList<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	/** a source for count primitives from offset on */
	record Part<T>(int offset, int count, IElemSource<T> src) implements java.io.Serializable
	{
	}

	final List<Part<T>> parts;

	ElementList(List<Part<T>> parts)
	{
		this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
	}

	/** @return the index of the first part ending after primIx (parts.size() if none) */
	private int firstEndingAfter(int primIx)
	{
		int lo = 0, hi = parts.size();
		while (lo < hi)
		{
			int mid = (lo + hi) >>> 1;
			Part<T> p = parts.get(mid);
			// A part at offset 4 with count 3 covers indices 4 to 6, so for primIx 7 it ends too
			// early and the search moves right.
			if (p.offset + p.count <= primIx)
				lo = mid + 1;
			else
				hi = mid;
		}
		return lo;
	}

	private Part<T> find(int primIx)
	{
		int ix = firstEndingAfter(primIx);
		Part<T> p = ix < parts.size() ? parts.get(ix) : null;
		// The part found may start after primIx when primIx lies in a gap between parts; that case
		// gives null.
		return p != null && p.offset <= primIx ? p : null;
	}

	@Override
	public T getPrimElement(int primIx)
	{
		Part<T> p = find(primIx);
		return p == null ? null : p.src.getPrimElement(primIx - p.offset);
	}

	@Override
	public IElemSource<T> subset(int offset, int count)
	{
		List<Part<T>> sub = new ArrayList<>();
		for (int m = firstEndingAfter(offset); m < parts.size() && parts.get(m).offset < offset + count; ++m)
		{
			Part<T> p = parts.get(m);
			// This clips to the overlap. For example, subset(5, 10) against a part at offset 8
			// with count 4 gives from 8 and to 12, stored at offset 3 with the part's subset from
			// 0 of 4.
			int from = Math.max(offset, p.offset), to = Math.min(offset + count, p.offset + p.count);
			if (from < to)
				sub.add(new Part<>(from - offset, to - from, p.src.subset(from - p.offset, to - from)));
		}
		// A lone part starting at 0 is returned bare instead of being wrapped in a one-part list.
		return sub.size() == 1 && sub.get(0).offset == 0 ? sub.get(0).src : new ElementList<>(sub);
	}

	@Override
	public List<T> generate(Class<T> type, List<? extends IFace> faces, IElemSource<Elements.Orient> orients,
		IPropsSrc props)
	{
		List<T> result = new ArrayList<>();
		int covered = 0;
		for (Part<T> p : parts)
		{
			int from = Math.max(covered, p.offset), to = Math.min(faces.size(), p.offset + p.count);
			if (from >= to)
				continue;
			// Faces between the end of the previous part and the start of this one are generated
			// from a uniform null source.
			if (from > covered)
				result.addAll(new ElementUniform<T>(null).generate(type, faces.subList(covered, from), orients, props));
			result.addAll(p.src.subset(from - p.offset, to - from).generate(type, faces.subList(from, to),
				orients.subset(from, to - from), props.subset(from, to - from)));
			// covered only grows, so no face is generated twice, even where parts are clipped by
			// the face count.
			covered = to;
		}
		if (covered < faces.size())
			result.addAll(new ElementUniform<T>(null).generate(type, faces.subList(covered, faces.size()), orients, props));
		return result;
	}

	@Override
	public ElementMesh<T> generate(Class<T> type, IFace face, Elements.Orient orient, Mesh mesh, IPrimProps props)
	{
		// The single face counts as primitive 0, so the part covering index 0 supplies its source.
		Part<T> p = find(0);
		return (p == null ? new ElementUniform<T>(null) : p.src.getPrimSource(0))
			.generate(type, face, orient, mesh, props);
	}
}
