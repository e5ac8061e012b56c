/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.ConvexHull;

/**
 * Turns world primitives into screen primitives for one scene: applies the scene and object transforms,
 * clips at the near distance, culls by the scene's cull boxes, projects, and collects the results with their
 * depth for painter's-algorithm drawing.
 */
final class Painter
{
	/** A primitive on the screen. */
	abstract static class ScreenPrim
	{
		final double depth;

		ScreenPrim(double depth)
		{
			this.depth = depth;
		}

		abstract void draw(Graphics2D g);
	}

	final Camera camera;
	final RenderContext ctx;
	final SceneRenderOptions opts;
	private final Matrix4d d_xform;
	private final List<ConvexHull> d_cull;
	private final List<ScreenPrim> d_out;
	private final boolean d_depthTest;

	Painter(Camera camera, RenderContext ctx, SceneRenderOptions opts, Matrix4d xform, List<ConvexHull> cull, List<ScreenPrim> out)
	{
		this.camera = camera;
		this.ctx = ctx;
		this.opts = opts;
		d_xform = xform;
		d_cull = cull;
		d_out = out;
		d_depthTest = opts.isDepthTestEnabled();
	}

	/** @return a painter for objects moved by m within this painter's scene */
	Painter transformed(Matrix4d m)
	{
		if (m == null)
			return this;
		Matrix4d x = d_xform == null ? new Matrix4d(m) : new Matrix4d(d_xform);
		if (d_xform != null)
			x.mul(m);
		return new Painter(camera, ctx, opts, x, d_cull, d_out);
	}

	private Point3d world(Point3d p)
	{
		Point3d w = new Point3d(p);
		if (d_xform != null)
			d_xform.transform(w);
		return w;
	}

	private boolean culled(Point3d world)
	{
		if (d_cull.isEmpty())
			return false;
		for (ConvexHull ch : d_cull)
			if (ch.contains(world, 1e-9))
				return false;
		return true;
	}

	private double clipDepth()
	{
		return camera instanceof OrthoCamera ? -camera.getFar() : camera.getNear();
	}

	private Point3d screen(Point3d eye)
	{
		return camera.eyeToScreen(eye, ctx.width, ctx.height);
	}

	private void add(ScreenPrim prim)
	{
		d_out.add(prim);
	}

	/** @return the loop in eye coordinates clipped to the near side, or null if nothing is left */
	private List<Point3d> clipLoop(Point3d[] worldLoop)
	{
		double zc = clipDepth();
		List<Point3d> in = new ArrayList<>(worldLoop.length);
		for (Point3d p : worldLoop)
			in.add(camera.toEye(world(p)));
		List<Point3d> out = new ArrayList<>(in.size() + 2);
		for (int m = 0; m < in.size(); m++)
		{
			Point3d a = in.get(m), b = in.get((m + 1) % in.size());
			if (a.z >= zc)
				out.add(a);
			if ((a.z >= zc) != (b.z >= zc))
			{
				Point3d c = new Point3d();
				c.interpolate(a, b, (zc - a.z) / (b.z - a.z));
				out.add(c);
			}
		}
		return out.size() < 3 ? null : out;
	}

	/** A face: the first loop is its outline, the others its holes. */
	void polygon(List<Point3d[]> loops, Color fill, Color edge, float edgeWidth)
	{
		if (loops.isEmpty() || culled(world(centroid(loops.get(0)))))
			return;
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		double depth = 0;
		List<Point3d> outline = null;
		for (Point3d[] loop : loops)
		{
			List<Point3d> eye = clipLoop(loop);
			if (eye == null)
				continue;
			List<Point3d> scr = new ArrayList<>(eye.size());
			for (Point3d e : eye)
				scr.add(screen(e));
			if (outline == null)
			{
				outline = scr;
				for (Point3d e : eye)
					depth += e.z / eye.size();
			}
			path.moveTo(scr.get(0).x, scr.get(0).y);
			for (int m = 1; m < scr.size(); m++)
				path.lineTo(scr.get(m).x, scr.get(m).y);
			path.closePath();
		}
		if (outline == null)
			return;
		if (d_depthTest)
			for (int m = 1; m + 1 < outline.size(); m++)
			{
				Point3d a = outline.get(0), b = outline.get(m), c = outline.get(m + 1);
				ctx.depthTris.add(new double[] {a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z});
			}
		Stroke stroke = new BasicStroke(edgeWidth);
		add(new ScreenPrim(depth)
		{
			@Override
			void draw(Graphics2D g)
			{
				if (fill != null)
				{
					g.setColor(fill);
					g.fill(path);
				}
				if (edge != null)
				{
					g.setColor(edge);
					g.setStroke(stroke);
					g.draw(path);
				}
			}
		});
	}

	private static Point3d centroid(Point3d[] pts)
	{
		Point3d c = new Point3d();
		for (Point3d p : pts)
			c.add(p);
		c.scale(1.0 / Math.max(1, pts.length));
		return c;
	}

	void line(Point3d a, Point3d b, Color color, float width, int stipple)
	{
		Point3d wa = world(a), wb = world(b);
		Point3d mid = new Point3d();
		mid.interpolate(wa, wb, 0.5);
		if (culled(mid))
			return;
		Point3d ea = camera.toEye(wa), eb = camera.toEye(wb);
		double zc = clipDepth();
		if (ea.z < zc && eb.z < zc)
			return;
		if (ea.z < zc)
			ea.interpolate(ea, eb, (zc - ea.z) / (eb.z - ea.z));
		else if (eb.z < zc)
			eb.interpolate(eb, ea, (zc - eb.z) / (ea.z - eb.z));
		Point3d sa = screen(ea), sb = screen(eb);
		Stroke stroke = stroke(width, stipple);
		Line2D.Double l = new Line2D.Double(sa.x, sa.y, sb.x, sb.y);
		// lines show in front of the faces they lie on
		add(new ScreenPrim((ea.z + eb.z) * 0.5 * (1 - 1e-4))
		{
			@Override
			void draw(Graphics2D g)
			{
				g.setColor(color);
				g.setStroke(stroke);
				g.draw(l);
			}
		});
	}

	/** @return the stroke of a line width and an OpenGL-style stipple: (factor &lt;&lt; 16) | 16-bit pattern */
	static Stroke stroke(float width, int stipple)
	{
		int pattern = stipple & 0xFFFF, factor = Math.max(1, stipple >>> 16);
		if (pattern == 0xFFFF || pattern == 0)
			return new BasicStroke(width);
		// runs of equal bits, least significant first, starting with a set bit
		int start = 0;
		while ((pattern >> start & 1) == 0)
			start++;
		List<Float> dashes = new ArrayList<>();
		int run = 0;
		boolean on = true;
		for (int m = 0; m < 16; m++)
		{
			boolean bit = (pattern >> ((start + m) % 16) & 1) == 1;
			if (bit != on)
			{
				dashes.add((float)run * factor);
				run = 0;
				on = bit;
			}
			run++;
		}
		dashes.add((float)run * factor);
		if (dashes.size() % 2 == 1)
			dashes.add(0f);
		float[] d = new float[dashes.size()];
		for (int m = 0; m < d.length; m++)
			d[m] = dashes.get(m);
		return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, d, 0);
	}

	void point(Point3d p, Color color, float size)
	{
		Point3d w = world(p);
		Point3d e = camera.toEye(w);
		if (e.z < clipDepth() || culled(w))
			return;
		Point3d s = screen(e);
		double h = Math.max(1, size) * 0.5;
		Rectangle2D.Double r = new Rectangle2D.Double(s.x - h, s.y - h, 2 * h, 2 * h);
		add(new ScreenPrim(e.z * (1 - 2e-4))
		{
			@Override
			void draw(Graphics2D g)
			{
				g.setColor(color);
				g.fill(r);
			}
		});
	}

	void text(Point3d p, String text, TextRenderer style)
	{
		Point3d e = camera.toEye(world(p));
		if (e.z < clipDepth() || text == null || text.isEmpty())
			return;
		Point3d s = screen(e);
		add(new ScreenPrim(e.z * (1 - 3e-4))
		{
			@Override
			void draw(Graphics2D g)
			{
				style.draw(g, text, s.x, s.y);
			}
		});
	}

	/** Something painted in screen space over the scene's primitives. */
	void overlay(Consumer<Graphics2D> paint)
	{
		add(new ScreenPrim(Double.NEGATIVE_INFINITY)
		{
			@Override
			void draw(Graphics2D g)
			{
				paint.accept(g);
			}
		});
	}

	/** An image whose pixel (col, row) lies at world lw * (col, height - row, 0). */
	void image(Image img, int width, int height, Matrix4d lw, float opacity)
	{
		Point3d o = new Point3d(0, 0, 0), u = new Point3d(width, 0, 0), v = new Point3d(0, height, 0);
		for (Point3d q : new Point3d[] {o, u, v})
			lw.transform(q);
		Point3d eo = camera.toEye(world(o)), eu = camera.toEye(world(u)), ev = camera.toEye(world(v));
		double zc = clipDepth();
		if (eo.z < zc || eu.z < zc || ev.z < zc)
			return;
		Point3d so = screen(eo), su = screen(eu), sv = screen(ev);
		AffineTransform at = new AffineTransform((su.x - so.x) / width, (su.y - so.y) / width, -(sv.x - so.x) / height,
				-(sv.y - so.y) / height, sv.x, sv.y);
		add(new ScreenPrim((eo.z + eu.z + ev.z) / 3)
		{
			@Override
			void draw(Graphics2D g)
			{
				Composite c = g.getComposite();
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(1, opacity))));
				g.drawImage(img, at, null);
				g.setComposite(c);
			}
		});
	}

	/** Draws a string with a font of the given size and color, centred on (x, y). */
	static void drawCentered(Graphics2D g, String text, double x, double y, float size, Color color)
	{
		Font f = g.getFont().deriveFont(size);
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();
		g.setColor(color);
		g.drawString(text, (float)(x - fm.stringWidth(text) * 0.5), (float)(y + fm.getAscent() * 0.5 - 1));
	}
}
