/*
 * Base of an immutable tree of geometry nodes, each with a transform, local geometry, an element
 * set and children supplied by the subclass; every change builds a new node through newNode and
 * returns this node when nothing changed. Bounding box, search, element lookup and picking go
 * through leaves(), which bakes each node's accumulated transform into its geometry and elements,
 * and flatten(), which merges those leaves into one node; both are computed once and cached.
 * Primitive indices count local primitives first, then each child's in order, and mapElements
 * walks the tree in the same order.
 */
package melvotra.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import javax.vecmath.Point2d;

import melvotra.geometry.AABox;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.ElementsBuilder;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.IPropertySet;
import melvotra.util.TriFunction;

/**
 * Common part of geometry nodes. Subclasses give their children and how to make a changed copy of themselves
 * ({@link #newNode}), which every change goes through.
 */
public abstract class AGeomNode implements IGeomNode
{
	private static final long serialVersionUID = 1L;

	private final ITransform d_xform;
	private final IGeom d_geom;
	private final IPropertySet d_elements;
	/**
	 * Computed on first use and kept, since all parts of the node are final; transient, so a
	 * deserialized node rebuilds them.
	 */
	private transient List<IGeomNode> d_leaves;
	private transient IGeomNode d_flat;

	protected AGeomNode(ITransform xform, IGeom geom, IPropertySet elements)
	{
		d_xform = xform;
		d_geom = geom;
		d_elements = elements;
	}

	@Override
	public abstract Collection<? extends IGeomNode> getChildren();

	/** @return a node of this kind with the given parts */
	public abstract IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements,
		Collection<? extends IGeomNode> children);

	/** @return node with its local geometry replaced */
	static IGeomNode withLocalGeom(IGeomNode node, IGeom geom)
	{
		// Other node kinds are rebuilt from their transform and elements alone through
		// GeomNodeUtil.newNode.
		if (node instanceof AGeomNode a)
			return a.newNode(a.d_xform, geom, a.d_elements, a.getChildren());
		return GeomNodeUtil.newNode(node.getLocalTransform(), geom, node.getLocalElements());
	}

	@Override
	public IGeom getLocalGeom()
	{
		return d_geom;
	}

	@Override
	public ITransform getLocalTransform()
	{
		return d_xform;
	}

	@Override
	public IPropertySet getLocalElements()
	{
		return d_elements;
	}

	@Override
	public int getNumPrims(int types)
	{
		// Local primitives plus those of all descendants, matching the numbering of the flattened
		// node.
		int n = d_geom.getNumPrims(types);
		for (IGeomNode child : getChildren())
			n += child.getNumPrims(types);
		return n;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		// Leaves already carry every transform down from this node, so the box covers the placed
		// geometry and grows the caller's box.
		for (IGeomNode leaf : leaves())
			leaf.getLocalGeom().getBoundingBox(box);
		return box;
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		// Searching the flattened geometry makes fp.primIx an index into the flattened element
		// set.
		IGeomNode flat = flatten();
		IPropertySet elems = flat.getLocalElements();
		flat.getLocalGeom().find(test, (fp, c) -> result.mark(
			new FoundPrimitive(fp.prim, fp.primIx, Elements.getPrimElements(elems, fp.primIx)), c));
	}

	@Override
	public IDOF getDOF()
	{
		Set<IDOF> dofs = EnumSet.noneOf(IDOF.class);
		// An empty local geometry is left out so that a pure grouping node adds no degree of
		// freedom of its own.
		if (d_geom.getNumPrims(ALL_PRIMS) > 0)
			dofs.add(d_geom.getDOF());
		for (IGeomNode child : getChildren())
			dofs.add(child.getDOF());
		return IDOF.group(dofs);
	}

	@Override
	public IGeomNode transform(TransformInfo ti)
	{
		// The given transform is concatenated with the node's own; geometry, elements and children
		// are kept unchanged.
		return ti.isIdentity() ? this : newNode(ti.xform.concatenate(d_xform), d_geom, d_elements, getChildren());
	}

	/** @return the nodes with local primitives, baked into this node's parent frame */
	private List<IGeomNode> leaves()
	{
		if (d_leaves == null)
		{
			List<IGeomNode> leaves = new ArrayList<>();
			// Starting at identity includes this node's own transform, so leaves are in its
			// parent's frame.
			collectLeaves(this, TransformUtil.IDENTITY_INFO, leaves);
			d_leaves = Collections.unmodifiableList(leaves);
		}
		return d_leaves;
	}

	private static void collectLeaves(IGeomNode node, TransformInfo parent, List<IGeomNode> leaves)
	{
		TransformInfo ti = parent.concatenate(node.getLocalTransform());
		IGeom geom = node.getLocalGeom();
		if (geom.getNumPrims(ALL_PRIMS) > 0)
		{
			// A node with no transform left to apply and no children is reused as is; otherwise
			// its geometry and elements are baked into a new leaf.
			if (ti.isIdentity() && node.getChildren().isEmpty())
				leaves.add(node);
			else
			{
				// A copy is taken because transformEq changes the set in place and the original
				// belongs to the source node.
				IPropertySet elems = Elements.copyOf(node.getLocalElements());
				Elements.transformEq(elems, ti);
				leaves.add(new GeomNodeLeaf(TransformUtil.IDENTITY, geom.transform(ti, 0), elems));
			}
		}
		// Children receive the accumulated transform, so their own transforms apply inside this
		// node's.
		for (IGeomNode child : node.getChildren())
			collectLeaves(child, ti, leaves);
	}

	@Override
	public IGeomNode flatten()
	{
		if (d_flat == null)
		{
			List<IGeomNode> leaves = leaves();
			// No leaves gives the empty node and a single leaf is reused; several are merged into
			// one leaf with joined elements.
			if (leaves.isEmpty())
				d_flat = GeomNodeUtil.EMPTY_NODE;
			else if (leaves.size() == 1)
				d_flat = leaves.get(0);
			else
			{
				List<IGeom> geoms = new ArrayList<>(leaves.size());
				ElementsBuilder elems = new ElementsBuilder();
				for (IGeomNode leaf : leaves)
				{
					geoms.add(leaf.getLocalGeom());
					// addRange advances the builder by each leaf's count, so with leaves of 3 and
					// 5 primitives the elements fill indices 0 to 2 and then 3 to 7.
					elems.addRange(leaf.getLocalElements(), 0, leaf.getLocalGeom().getNumPrims(ALL_PRIMS));
				}
				d_flat = new GeomNodeLeaf(TransformUtil.IDENTITY, GeomUtil.group(geoms), elems.finish());
			}
		}
		return d_flat;
	}

	@Override
	public Iterator<IGeomNode> flatIterator()
	{
		return leaves().iterator();
	}

	@Override
	public List<GeomNodeUtil.QuickFlatten> quickFlatten(int types)
	{
		List<GeomNodeUtil.QuickFlatten> result = new ArrayList<>();
		// Unlike flatten, nothing is baked or copied: each geometry holding primitives of the
		// given types is paired with its accumulated transform.
		quickFlatten(this, TransformUtil.IDENTITY_INFO, types, result);
		return result;
	}

	private static void quickFlatten(IGeomNode node, TransformInfo parent, int types,
		List<GeomNodeUtil.QuickFlatten> result)
	{
		TransformInfo ti = parent.concatenate(node.getLocalTransform());
		if (node.getLocalGeom().getNumPrims(types) > 0)
			result.add(new GeomNodeUtil.QuickFlatten(node.getLocalGeom(), ti));
		for (IGeomNode child : node.getChildren())
			quickFlatten(child, ti, types, result);
	}

	@Override
	public <T> IElemSource<T> getElements(Elements.ElemProp<T> prop)
	{
		// Reading from the flattened set makes the source's indices count over the whole tree.
		return Elements.getSource(flatten().getLocalElements(), prop);
	}

	/** Bakes the transform when the geometry asks for it or keeps its kind under it. */
	@Override
	public IGeomNode bakeIfRecommended()
	{
		// A node with children only passes the request down; its own transform stays, and a new
		// node is made only if some child changed.
		if (!getChildren().isEmpty())
		{
			List<IGeomNode> kids = new ArrayList<>();
			boolean changed = false;
			for (IGeomNode child : getChildren())
			{
				IGeomNode baked = child.bakeIfRecommended();
				changed |= baked != child;
				kids.add(baked);
			}
			return changed ? newNode(d_xform, d_geom, d_elements, kids) : this;
		}
		if (d_xform.isIdentity())
			return this;
		// Bake when the manipulatable geometry asks for it, or when the transform is among those
		// the geometry's retaining DOF accepts; flatten then gives this childless node's geometry
		// with its transform applied.
		boolean bake = (d_geom instanceof IManipulatable m && m.getBakeTransform())
			|| d_xform.getInfo().isAccepted(d_geom.getRetainingDOF());
		return bake ? flatten() : this;
	}

	@Override
	public IGeomNode prune()
	{
		List<IGeomNode> kids = new ArrayList<>();
		boolean changed = false;
		for (IGeomNode child : getChildren())
		{
			IGeomNode pruned = child.prune();
			// Children left with neither primitives nor children are dropped.
			if (pruned.getNumPrims(ALL_PRIMS) == 0 && pruned.getChildren().isEmpty())
			{
				changed = true;
				continue;
			}
			changed |= pruned != child;
			kids.add(pruned);
		}
		// A node with no local primitives and one child collapses into that child, with this
		// node's transform applied to it.
		if (d_geom.getNumPrims(ALL_PRIMS) == 0 && kids.size() == 1)
			return kids.get(0).transform(d_xform.getInfo());
		return changed ? newNode(d_xform, d_geom, d_elements, kids) : this;
	}

	@Override
	public IGeomNode getPickable(Runnable validateProgress, boolean wireframe)
	{
		// Runs before flatten, which can be costly on the first call.
		validateProgress.run();
		IGeomNode flat = flatten();
		// For wireframe picking the flattened geometry is wrapped in EdgesPickGeom, keeping the
		// flattened elements.
		return wireframe ? GeomNodeUtil.newNode(new EdgesPickGeom(flat.getLocalGeom()), flat.getLocalElements()) : flat;
	}

	/** Changes the element sets of this tree: map gets (elements, index of the node's first primitive, count). */
	private IGeomNode mapElements(ElemMapper map, int offset)
	{
		// Offsets follow the primitive numbering: a node with 2 local primitives at offset 0 and
		// children of 3 and 4 calls map with (elems, 0, 2), and its children start at 2 and 5.
		int local = d_geom.getNumPrims(ALL_PRIMS);
		IPropertySet elems = map.apply(d_elements, offset, local);
		boolean changed = elems != d_elements;
		int off = offset + local;
		List<IGeomNode> kids = new ArrayList<>();
		for (IGeomNode child : getChildren())
		{
			// Children that are not AGeomNode are kept as they are but still advance the offset by
			// their primitive count.
			IGeomNode mapped = child instanceof AGeomNode a ? a.mapElements(map, off) : child;
			changed |= mapped != child;
			kids.add(mapped);
			off += child.getNumPrims(ALL_PRIMS);
		}
		return changed ? newNode(d_xform, d_geom, elems, kids) : this;
	}

	private interface ElemMapper
	{
		IPropertySet apply(IPropertySet elems, int offset, int count);
	}

	@Override
	public IGeomNode applyUVElements(String uvSet, BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> f)
	{
		// Nodes without local primitives are left alone, and f receives the tree-wide index ix +
		// offset rather than the local one.
		return mapElements((elems, offset, count) -> count == 0 ? elems
			: Elements.applyUV(elems, count, List.of(uvSet), (s, ix, old) -> f.apply(ix + offset, old)), 0);
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public IGeomNode applyUVElements(TriFunction<String, Integer, IElemSource, IElemSource> f)
	{
		return mapElements((elems, offset, count) -> {
			Map<String, IElemSource<Point2d>> uvs = elems.get(Elements.UV);
			// Only UV sets a node already has are rewritten; a node without any keeps its
			// elements.
			return uvs.isEmpty() || count == 0 ? elems
				: Elements.applyUV(elems, count, uvs.keySet(), (s, ix, old) -> f.apply(s, ix + offset, old));
		}, 0);
	}

	@Override
	public IGeomNode applyDefaultUVElements(IElemSource<Point2d> uv)
	{
		return mapElements((elems, offset, count) -> {
			Map<String, IElemSource<Point2d>> uvs = elems.get(Elements.UV);
			// An existing default set is kept, so the default is added only where one is missing.
			if (count == 0 || uvs.containsKey(null))
				return elems;
			Map<String, IElemSource<Point2d>> newUVs = new LinkedHashMap<>(uvs);
			newUVs.put(null, uv);
			return withUV(elems, newUVs);
		}, 0);
	}

	@Override
	public IGeomNode initUVElements(IElemSource<Point2d> uv)
	{
		return mapElements((elems, offset, count) -> {
			Map<String, IElemSource<Point2d>> uvs = elems.get(Elements.UV);
			// All UV sets are replaced by the default alone; the check compares by identity, so
			// only this same source counts as already set.
			if (count == 0 || (uvs.size() == 1 && uvs.get(null) == uv))
				return elems;
			Map<String, IElemSource<Point2d>> newUVs = new LinkedHashMap<>();
			newUVs.put(null, uv);
			return withUV(elems, newUVs);
		}, 0);
	}

	private static IPropertySet withUV(IPropertySet elems, Map<String, IElemSource<Point2d>> uvs)
	{
		// The set is copied so that element sets shared with other nodes are not changed.
		IPropertySet result = Elements.copyOf(elems);
		result.set(Elements.UV, uvs);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		AGeomNode n = (AGeomNode) obj;
		// Elements take no part in equality: geometry, transform matrix and children in order are
		// compared, and hashCode hashes the same parts.
		return d_geom.equals(n.d_geom) && d_xform.toMatrix(false).equals(n.d_xform.toMatrix(false))
			&& new ArrayList<>(getChildren()).equals(new ArrayList<>(n.getChildren()));
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_geom, d_xform.toMatrix(false), new ArrayList<>(getChildren()));
	}
}
