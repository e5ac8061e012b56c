/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.INativeStream;

/**
 * The snap grid of a 2D view: lines at a spacing in the axis plane through the origin that faces the camera, with
 * dots at the crossings. The spacing doubles while lines would be closer than a few pixels.
 */
public class GridSnapperDisp extends ARenderable
{
	private static final double MIN_PIXELS = 6;
	private final int d_majorEvery;
	private volatile double d_spacing = 1;
	private volatile Color d_gridColor = Color.GRAY, d_pointColor = Color.LIGHT_GRAY;

	/** @param majorEvery every how many lines one is drawn wider, 0 for none */
	public GridSnapperDisp(int majorEvery)
	{
		d_majorEvery = majorEvery;
	}

	public void setSpacing(double spacing)
	{
		d_spacing = spacing;
		markNativeDirty();
	}

	public void setColors(Color grid, Color points)
	{
		d_gridColor = grid;
		d_pointColor = points;
		markNativeDirty();
	}

	/** @return index (0 x, 1 y, 2 z) of the world axis closest to the view direction */
	static int viewAxis(Camera cam)
	{
		Vector3d v = cam.getViewVector();
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		return ax >= ay && ax >= az ? 0 : ay >= az ? 1 : 2;
	}

	@Override
	void paint(Painter painter)
	{
		Camera cam = painter.camera;
		double spacing = d_spacing;
		if (!(spacing > 0))
			return;
		while (spacing * cam.pixelsPerUnit(cam.getRefDepth(), painter.ctx.height) < MIN_PIXELS)
			spacing *= 2;
		int n = viewAxis(cam), u = (n + 1) % 3, v = (n + 2) % 3;
		// the visible range of the grid plane: the screen corners on the plane
		double[] min = {Double.MAX_VALUE, Double.MAX_VALUE}, max = {-Double.MAX_VALUE, -Double.MAX_VALUE};
		for (double[] c : new double[][] {{0, 0}, {painter.ctx.width, 0}, {0, painter.ctx.height}, {painter.ctx.width, painter.ctx.height}})
		{
			Point3d w = cam.screenToWorld(new Point3d(c[0], c[1], cam.depthToScreen(cam.getRefDepth())), painter.ctx.width, painter.ctx.height);
			double[] wc = {w.x, w.y, w.z};
			min[0] = Math.min(min[0], wc[u]);
			max[0] = Math.max(max[0], wc[u]);
			min[1] = Math.min(min[1], wc[v]);
			max[1] = Math.max(max[1], wc[v]);
		}
		long i0 = (long)Math.floor(min[0] / spacing), i1 = (long)Math.ceil(max[0] / spacing);
		long j0 = (long)Math.floor(min[1] / spacing), j1 = (long)Math.ceil(max[1] / spacing);
		for (long i = i0; i <= i1; i++)
			painter.line(point(u, v, i * spacing, min[1]), point(u, v, i * spacing, max[1]), d_gridColor, width(i), 0x1FFFF);
		for (long j = j0; j <= j1; j++)
			painter.line(point(u, v, min[0], j * spacing), point(u, v, max[0], j * spacing), d_gridColor, width(j), 0x1FFFF);
		if ((i1 - i0 + 1) * (j1 - j0 + 1) <= 20000)
			for (long i = i0; i <= i1; i++)
				for (long j = j0; j <= j1; j++)
					painter.point(point(u, v, i * spacing, j * spacing), d_pointColor, 2);
	}

	private float width(long ix)
	{
		return d_majorEvery > 0 && ix % d_majorEvery == 0 ? 2 : 1;
	}

	private static Point3d point(int u, int v, double a, double b)
	{
		double[] c = new double[3];
		c[u] = a;
		c[v] = b;
		return new Point3d(c);
	}

	@Override
	void addBounds(AABox box)
	{
		// the grid has no extent of its own
	}

	@Override
	public void writeNativeData(INativeStream writer)
	{
		writer.writeBoolean(isVisible());
		writer.writeDoubles(d_spacing);
		writer.writeFloats(d_gridColor.getComponents(new float[4]));
		writer.writeFloats(d_pointColor.getComponents(new float[4]));
	}
}
