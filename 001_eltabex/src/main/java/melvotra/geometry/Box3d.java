package melvotra.geometry;

import javax.vecmath.Point3d;

/**
 * A six-sided convex region, such as a view frustum, given by 8 corners: 0-3 go round the near face, 4-7
 * round the far face in the same order (corner 4 behind corner 0). Its planes are, in order: near, far, then
 * the sides through corners (0,1), (1,2), (2,3), (3,0); all face outwards.
 */
public class Box3d extends ConvexHull
{
	private static final long serialVersionUID = 1L;

	private static final int[][] FACES = {{0, 1, 2, 3}, {4, 5, 6, 7}, {0, 1, 5, 4}, {1, 2, 6, 5}, {2, 3, 7, 6},
		{3, 0, 4, 7}};

	public Box3d(Point3d[] corners)
	{
		super(toPlanes(corners));
	}

	/** The box as a region (near face at min z). */
	public Box3d(AABox box)
	{
		this(new Point3d[] {new Point3d(box.getMinX(), box.getMinY(), box.getMinZ()),
			new Point3d(box.getMaxX(), box.getMinY(), box.getMinZ()),
			new Point3d(box.getMaxX(), box.getMaxY(), box.getMinZ()),
			new Point3d(box.getMinX(), box.getMaxY(), box.getMinZ()),
			new Point3d(box.getMinX(), box.getMinY(), box.getMaxZ()),
			new Point3d(box.getMaxX(), box.getMinY(), box.getMaxZ()),
			new Point3d(box.getMaxX(), box.getMaxY(), box.getMaxZ()),
			new Point3d(box.getMinX(), box.getMaxY(), box.getMaxZ())});
	}

	private static Plane3d[] toPlanes(Point3d[] c)
	{
		Point3d center = new Point3d();
		for (Point3d p : c)
			center.add(p);
		center.scale(1.0 / c.length);
		Plane3d[] planes = new Plane3d[6];
		for (int f = 0; f < 6; ++f)
		{
			Plane3d plane = new Plane3d(true, c[FACES[f][0]], c[FACES[f][1]], c[FACES[f][2]], c[FACES[f][3]]);
			planes[f] = plane.distance(center) > 0 ? plane.negate() : plane;
		}
		return planes;
	}
}
