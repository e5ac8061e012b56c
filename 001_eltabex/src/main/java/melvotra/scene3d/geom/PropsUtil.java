package melvotra.scene3d.geom;

import java.util.Set;

import melvotra.geometry.objs.node.IGeomNode;

/** Display property helpers. */
public class PropsUtil
{
	private PropsUtil()
	{
	}

	/** Adds the materials the primitives of the node are given to result. */
	public static void getReferencedMaterials(IGeomNode node, IPropsSrc props, Set<IMaterial> result)
	{
		int numPrims = node.getNumPrims(7);
		for (int ix = 0; ix < numPrims; ix += props.getUniformCount(ix, numPrims - ix))
		{
			IMaterial mat = props.get(ix).getMaterial();
			if (mat != null)
				result.add(mat);
		}
	}
}
