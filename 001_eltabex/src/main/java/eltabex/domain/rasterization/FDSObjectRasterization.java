package eltabex.domain.rasterization;

import java.util.List;

import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FDSUtil;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.util.Pair;

/**
 * An FDS object as FDS sees it on the meshes' grids: the blocks (axis-aligned boxes of whole cells) and faces
 * (rectangles on cell faces) it becomes, each with the props of its faces (one for all, or one a face).
 */
public final class FDSObjectRasterization
{
	public final FDSObject obj;
	public final Pair<IGeom, FaceProps[]>[] geoms;

	@SuppressWarnings("unchecked")
	FDSObjectRasterization(FDSObject obj, List<Pair<IGeom, FaceProps[]>> geoms)
	{
		this.obj = obj;
		this.geoms = geoms.toArray(new Pair[0]);
	}

	/** The blocks and faces to show, each face in its color or else its surface's appearance. */
	public DisplayGeom getDisplayGeom()
	{
		if (geoms.length == 0)
		{
			return DisplayGeom.EMPTY;
		}
		PropsBuilder props = new PropsBuilder();
		IGeom[] parts = new IGeom[geoms.length];
		for (int m = 0; m < geoms.length; m++)
		{
			parts[m] = geoms[m].v1;
			FaceProps[] fprops = geoms[m].v2;
			int numFaces = parts[m].getNumPrims(IGeom.FACES);
			for (int f = 0; f < numFaces; f++)
			{
				FaceProps fp = fprops[fprops.length == 1 ? 0 : f];
				props.add(FDSUtil.newObstFaceProps(fp.color, fp.surface, 2));
			}
		}
		return new DisplayGeom(GeomNodeUtil.newNode(GeomUtil.group(parts)), props);
	}
}
