package melvotra.geometry.nmt;

import javax.vecmath.Point3d;

/** Triangles covering a face: three indices into verts a triangle, counterclockwise about its normal. */
public class Triangulation
{
	public final Point3d[] verts;
	public final int[] tris;

	Triangulation(Point3d[] verts, int[] tris)
	{
		this.verts = verts;
		this.tris = tris;
	}
}
