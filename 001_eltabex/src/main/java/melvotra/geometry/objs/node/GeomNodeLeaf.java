/*
 * A tree node without children. Its newNode picks a leaf or a group by the same rule as
 * GeomNodeGroup.
 */
package melvotra.geometry.objs.node;

import java.util.Collection;
import java.util.List;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.IPropertySet;

/** A node without children. */
public class GeomNodeLeaf extends AGeomNode
{
	private static final long serialVersionUID = 1L;

	public GeomNodeLeaf(ITransform xform, IGeom geom, IPropertySet elements)
	{
		super(xform, geom, elements);
	}

	@Override
	public Collection<? extends IGeomNode> getChildren()
	{
		// List.of() is immutable, so no child can be added through the returned list.
		return List.of();
	}

	@Override
	public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
	{
		return children.isEmpty() ? new GeomNodeLeaf(xform, geom, elements)
			: new GeomNodeGroup(xform, geom, elements, children);
	}
}
