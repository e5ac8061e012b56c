package melvotra.geometry.objs.elem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.vecmath.Point2d;

import melvotra.util.IPropertySet;

/**
 * Builds the element set of a geometry primitive by primitive: sources are added for the primitives from the
 * current one on, {@link #next} moves past them. Primitives given no source of an element take its default.
 */
public class ElementsBuilder
{
	/**
	 * Parts of each property in the order they were added; join expects their offsets to rise and
	 * their ranges not to overlap.
	 */
	private final Map<IPropertySet.Prop<?>, List<ElementList.Part<?>>> d_parts = new LinkedHashMap<>();
	private final Map<String, List<ElementList.Part<?>>> d_uvParts = new LinkedHashMap<>();
	private int d_next;

	/** Gives the count primitives from the current one on the values of src. */
	public <T> void add(Elements.ElemProp<T> prop, IElemSource<T> src, int count)
	{
		// The part starts at the current primitive and next is not moved, so several properties
		// can be given sources for the same primitives before next is called.
		d_parts.computeIfAbsent(prop, p -> new ArrayList<>()).add(new ElementList.Part<>(d_next, count, src));
	}

	/** Gives the count primitives from the current one on texture coordinates of a UV set. */
	public void addUV(String uvSet, IElemSource<Point2d> src, int count)
	{
		d_uvParts.computeIfAbsent(uvSet, p -> new ArrayList<>()).add(new ElementList.Part<>(d_next, count, src));
	}

	/** Moves past count primitives. */
	public void next(int count)
	{
		d_next += count;
	}

	/** Appends the elements of count primitives of elems from offset on, and moves past them. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void addRange(IPropertySet elems, int offset, int count)
	{
		for (Map.Entry<IPropertySet.Prop<?>, Object> e : ElementSet.entries(elems).entrySet())
		{
			if (e.getValue() instanceof IElemSource src)
				d_parts.computeIfAbsent(e.getKey(), p -> new ArrayList<>())
					.add(new ElementList.Part<>(d_next, count, src.subset(offset, count)));
			else if (e.getValue() instanceof Map uvs)
				((Map<String, IElemSource<Point2d>>) uvs).forEach((k, v) -> addUV(k, v.subset(offset, count), count));
		}
		next(count);
	}

	/** @return the element set of the primitives passed */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public IPropertySet finish()
	{
		ElementSet result = new ElementSet();
		// Every property with at least one part gets one joined source, and its default fills the
		// primitives that no part covers.
		d_parts.forEach((prop, parts) -> result.values.put(prop, join((List) parts, (IElemSource) prop.defVal)));
		if (!d_uvParts.isEmpty())
		{
			Map<String, IElemSource<Point2d>> uvs = new LinkedHashMap<>();
			// Primitives without coordinates in a UV set get NO_UV.
			d_uvParts.forEach((k, parts) -> uvs.put(k, join((List) parts, Elements.NO_UV)));
			result.values.put(Elements.UV, uvs);
		}
		return result;
	}

	/** @return the parts as one source over all primitives passed, gaps given def */
	private <T> IElemSource<T> join(List<ElementList.Part<T>> parts, IElemSource<T> def)
	{
		List<ElementList.Part<T>> all = new ArrayList<>();
		int covered = 0;
		for (ElementList.Part<T> p : parts)
		{
			// Gaps are filled with def: parts (0, 2) and (5, 2) with d_next 8 give def over (2, 3)
			// and (7, 1).
			if (p.offset() > covered)
				append(all, new ElementList.Part<>(covered, p.offset() - covered, def));
			append(all, p);
			covered = p.offset() + p.count();
		}
		if (covered < d_next)
			append(all, new ElementList.Part<>(covered, d_next - covered, def));
		// A single uniform part over all primitives is returned itself rather than wrapped in a
		// list.
		if (all.size() == 1 && all.get(0).src() instanceof ElementUniform)
			return all.get(0).src();
		return new ElementList<>(all);
	}

	/** Appends p, merging it with the last part if both give the same uniform value. */
	private static <T> void append(List<ElementList.Part<T>> all, ElementList.Part<T> p)
	{
		// Empty parts, such as zero-length gaps, are dropped.
		if (p.count() <= 0)
			return;
		ElementList.Part<T> last = all.isEmpty() ? null : all.get(all.size() - 1);
		// Merging neighbouring equal uniform values keeps the list short and lets an all-default
		// element collapse to one uniform source.
		if (last != null && last.src() instanceof ElementUniform<T> u1 && p.src() instanceof ElementUniform<T> u2
			&& Objects.equals(u1.value, u2.value))
			all.set(all.size() - 1, new ElementList.Part<>(last.offset(), last.count() + p.count(), last.src()));
		else
			all.add(p);
	}
}
