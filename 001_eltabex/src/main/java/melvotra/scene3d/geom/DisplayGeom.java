package melvotra.scene3d.geom;

import java.io.Serializable;

import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;

/** Geometry to display with the properties of its primitives. */
public class DisplayGeom implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.EMPTY_NODE, IPrimProps.DEF);

	public final IGeomNode node;
	public final IPropsSrc props;

	public DisplayGeom(IGeomNode node, IPropsSrc props)
	{
		this.node = node;
		this.props = props;
	}

	public DisplayGeom(IGeomNode node, PropsBuilder props)
	{
		this(node, props.finalizeProps());
	}

	/** @return this geometry moved by ti, with the same properties */
	public DisplayGeom transform(TransformInfo ti)
	{
		return new DisplayGeom(node.transform(ti), props);
	}
}
