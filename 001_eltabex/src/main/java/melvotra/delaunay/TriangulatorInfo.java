package melvotra.delaunay;

import javax.vecmath.Point2d;

/**
 * The output of a {@link Mesh} triangulation: the points (the added points in their order, then the
 * points the refinement inserted), and the triangles and edges as indices into them.
 */
public class TriangulatorInfo
{
	public final Point2d[] points;
	/** Three point indices a triangle, counterclockwise; empty unless asked for. */
	public final int[] triangles;
	/**
	 * Two point indices an edge bounding the triangulated region, directed so that the region is on their
	 * left (so they chain counterclockwise); empty unless asked for.
	 */
	public final int[] edges;

	TriangulatorInfo(Point2d[] points, int[] triangles, int[] edges)
	{
		this.points = points;
		this.triangles = triangles;
		this.edges = edges;
	}
}
