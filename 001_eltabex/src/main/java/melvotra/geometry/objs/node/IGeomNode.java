package melvotra.geometry.objs.node;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPrimContainer;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.TriFunction;

/**
 * An immutable node of a geometry tree: local geometry with the elements of its primitives, child nodes, and
 * a transform placing both in the parent's frame. The primitives of a node are its local ones, then its
 * children's in order (the order of {@link #flatten()}). Changing a node gives a new node.
 */
public interface IGeomNode extends IPrimContainer, IManipulatable, Serializable
{
	IGeom getLocalGeom();

	ITransform getLocalTransform();

	/** @return the element set of the local primitives */
	IPropertySet getLocalElements();

	Collection<? extends IGeomNode> getChildren();

	/** @return this node moved by ti (applied after its local transform) */
	IGeomNode transform(TransformInfo ti);

	/** @return one node with all geometry in this node's parent frame and all elements, without children */
	IGeomNode flatten();

	/** @return the nodes with local primitives, each with its geometry in this node's parent frame */
	Iterator<IGeomNode> flatIterator();

	/** @return the geometries holding primitives of the types, each with its transform to the parent frame */
	List<GeomNodeUtil.QuickFlatten> quickFlatten(int types);

	/** @return the source of an element over all primitives */
	<T> IElemSource<T> getElements(Elements.ElemProp<T> prop);

	/** @return this node with its transform moved into the geometry where the geometry keeps its kind */
	IGeomNode bakeIfRecommended();

	/** @return an equivalent node without empty children or needless nesting */
	IGeomNode prune();

	/**
	 * @return the node to pick this by: flattened, and without faces when shown as wireframe
	 * @param validateProgress run now and then; throws to cancel
	 */
	IGeomNode getPickable(Runnable validateProgress, boolean wireframe);

	/**
	 * @return this node with the texture coordinates of each primitive of the UV set replaced by f(primitive,
	 * old coordinates)
	 */
	IGeomNode applyUVElements(String uvSet, BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> f);

	/** @return this node with the texture coordinates of each UV set and primitive replaced by f(set, prim, old) */
	@SuppressWarnings("rawtypes")
	IGeomNode applyUVElements(TriFunction<String, Integer, IElemSource, IElemSource> f);

	/** @return this node given uv as its default (unnamed) UV set if it has none */
	IGeomNode applyDefaultUVElements(IElemSource<Point2d> uv);

	/** @return this node with all texture coordinates replaced by uv as the default UV set */
	IGeomNode initUVElements(IElemSource<Point2d> uv);

	/**
	 * Hands every primitive of the node and its descendants, in the order the geometry lists them, with the
	 * transform from its geometry to the node's space.
	 */
	default void getAll(java.util.function.BiConsumer<? super melvotra.geometry.objs.IPrimitive, TransformInfo> prims)
	{
		for (GeomNodeUtil.QuickFlatten qf : quickFlatten(IPrimContainer.ALL_PRIMS))
		{
			qf.geom.find(box -> melvotra.geometry.search.Containment.INSIDE, (found, ctmt) -> prims.accept(found.prim, qf.ti));
		}
	}

	/** Hands the handles of the local geometry, for manipulating the node, to handles. */
	@Override
	default void generateManipHandles(Consumer<? super IHandle> handles)
	{
		generateLocalHandles(this, handles);
	}

	/** Hands the handles of the node's local geometry (if manipulatable) as node handles to handles. */
	static void generateLocalHandles(IGeomNode node, Consumer<? super IHandle> handles)
	{
		if (node.getLocalGeom() instanceof IManipulatable m)
			m.generateManipHandles(h -> handles.accept(new Handle(node, h)));
	}

	/**
	 * A handle of a node's local geometry: works in the node's frame and gives the node with the changed
	 * geometry.
	 */
	class Handle implements IHandle
	{
		private final IGeomNode d_node;
		private final IHandle d_base;

		public Handle(IGeomNode node, IHandle base)
		{
			d_node = node;
			d_base = base;
		}

		private Point3d toLocal(Point3d p)
		{
			Matrix4d wl = d_node.getLocalTransform().toMatrix(true);
			Point3d r = new Point3d(p);
			wl.transform(r);
			return r;
		}

		private IGeomNode toNode(Object modified)
		{
			if (modified instanceof IGeomNode n)
				return n;
			if (modified instanceof IGeom g)
				return AGeomNode.withLocalGeom(d_node, g);
			return d_node;
		}

		@Override
		public IGeomNode getGeom()
		{
			return d_base.getGeom().transform(d_node.getLocalTransform().getInfo());
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return d_base.getPickFilter();
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			return d_base.getConstraint(toLocal(handleLoc));
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
			d_base.begin(toLocal(handleLoc), constraint);
		}

		@Override
		public IGeomNode modify(Point3d newLoc) throws ManipException
		{
			return toNode(d_base.modify(toLocal(newLoc)));
		}

		@Override
		public IGeomNode end()
		{
			return toNode(d_base.end());
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof Handle h && h.d_base.equals(d_base);
		}

		@Override
		public int hashCode()
		{
			return Objects.hashCode(d_base);
		}
	}
}
