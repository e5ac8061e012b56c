package melvotra.geometry;

/** Static intersection and distance tests in 2D. */
public final class Inter2D
{
	private Inter2D()
	{
	}

	/** @return the squared distance from (px, py) to the nearest point of the segment (x1, y1)-(x2, y2) */
	public static double distSqToNearestPtOnLineSeg(double x1, double y1, double x2, double y2, double px, double py)
	{
		double dx = x2 - x1, dy = y2 - y1;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Util.clampT(((px - x1) * dx + (py - y1) * dy) / len2, 0, 1);
		double ex = x1 + t * dx - px, ey = y1 + t * dy - py;
		return ex * ex + ey * ey;
	}

	/** @return whether (px, py) lies inside the polygon (even-odd rule) or within tol of its boundary */
	public static boolean pointInPoly(double px, double py, double[] xs, double[] ys, double tol)
	{
		boolean inside = false;
		for (int i = 0, j = xs.length - 1; i < xs.length; j = i++)
		{
			if (distSqToNearestPtOnLineSeg(xs[j], ys[j], xs[i], ys[i], px, py) <= tol * tol)
				return true;
			if ((ys[i] > py) != (ys[j] > py) && px < (xs[j] - xs[i]) * (py - ys[i]) / (ys[j] - ys[i]) + xs[i])
				inside = !inside;
		}
		return inside;
	}
}
