package melvotra.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A boundary loop of a face: the edge uses in order, or (for a lone vertex in the face) no edges and the
 * vertex. A face's first loop is its outer boundary, counterclockwise about the face's normal; holes run
 * clockwise. An edge inside the face that bounds nothing is used twice, once each way.
 */
public class FaceLoop implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final List<EdgeUse> edges;
	public final Vertex vert;

	FaceLoop(List<EdgeUse> edges)
	{
		this.edges = new ArrayList<>(edges);
		vert = null;
	}

	FaceLoop(Vertex vert)
	{
		edges = Collections.emptyList();
		this.vert = vert;
	}
}
