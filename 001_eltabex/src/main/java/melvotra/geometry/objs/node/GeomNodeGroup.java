/*
 * A tree node that holds an unmodifiable copy of its children next to the transform, geometry and
 * elements kept by AGeomNode. newNode picks a leaf or a group from the children it is given.
 */
package melvotra.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.IPropertySet;

/** A node with children. */
class GeomNodeGroup extends AGeomNode
{
	private static final long serialVersionUID = 1L;

	private final List<IGeomNode> d_children;

	GeomNodeGroup(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
	{
		super(xform, geom, elements);
		// Copying means later changes to the caller's collection don't reach the node.
		d_children = Collections.unmodifiableList(new ArrayList<>(children));
	}

	@Override
	public Collection<? extends IGeomNode> getChildren()
	{
		return d_children;
	}

	@Override
	public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
	{
		// An empty child list gives a leaf, so a node made by newNode is a group only when it has
		// children.
		return children.isEmpty() ? new GeomNodeLeaf(xform, geom, elements)
			: new GeomNodeGroup(xform, geom, elements, children);
	}
}
