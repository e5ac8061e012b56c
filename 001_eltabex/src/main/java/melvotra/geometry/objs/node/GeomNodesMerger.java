package melvotra.geometry.objs.node;

import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.elem.ElementsBuilder;

/** Merges nodes into one flat node, their primitives one after another. */
public class GeomNodesMerger
{
	private final List<IGeom> d_geoms = new ArrayList<>();
	private final ElementsBuilder d_elements = new ElementsBuilder();

	/** Appends the flattened node, which has numPrims primitives. */
	public void add(IGeomNode node, int numPrims)
	{
		IGeomNode flat = node.flatten();
		d_geoms.add(flat.getLocalGeom());
		d_elements.addRange(flat.getLocalElements(), 0, numPrims);
	}

	public IGeomNode finish()
	{
		return GeomNodeUtil.newNode(GeomUtil.group(d_geoms), d_elements.finish());
	}
}
