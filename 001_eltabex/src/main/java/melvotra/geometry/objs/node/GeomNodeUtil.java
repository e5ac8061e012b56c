package melvotra.geometry.objs.node;

import java.util.Collection;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.util.IPropertySet;

/** Static makers of geometry nodes. */
public final class GeomNodeUtil
{
	private GeomNodeUtil()
	{
	}

	/** A geometry of a node with its transform to the frame of the node flattened (not applied). */
	public static class QuickFlatten
	{
		public final IGeom geom;
		public final TransformInfo ti;

		public QuickFlatten(IGeom geom, TransformInfo ti)
		{
			this.geom = geom;
			this.ti = ti;
		}
	}

	/** a node without geometry */
	public static final IGeomNode EMPTY_NODE = new GeomNodeLeaf(TransformUtil.IDENTITY, EmptyGeom.INSTANCE,
		Elements.NONE);

	public static GeomNodeLeaf newNode(IGeom geom)
	{
		return newNode(geom, Elements.NONE);
	}

	public static GeomNodeLeaf newNode(IGeom geom, IPropertySet elements)
	{
		return new GeomNodeLeaf(TransformUtil.IDENTITY, geom, elements);
	}

	public static GeomNodeLeaf newNode(ITransform xform, IGeom geom, IPropertySet elements)
	{
		return new GeomNodeLeaf(xform, geom, elements);
	}

	/** @return a node with the given children and no geometry of its own */
	public static IGeomNode newNode(Collection<? extends IGeomNode> children)
	{
		return new GeomNodeGroup(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.NONE, children);
	}

	/** @return the node, flattened, with its geometry marked as a closed solid */
	public static IGeomNode solidify(IGeomNode node)
	{
		IGeomNode flat = node.flatten();
		return newNode(GeomUtil.solidify(flat.getLocalGeom()), flat.getLocalElements());
	}
}
