/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

import javax.vecmath.Vector3d;

/** A widget showing the world axes as the base camera sees them, in a corner of the surface. */
public class AxesScene
{
	private static final String[] LABELS = {"X", "Y", "Z"};
	private volatile Camera d_camera;
	private volatile Color d_axisColor = Color.WHITE, d_boxColor = Color.GRAY, d_textColor = Color.WHITE,
			d_background = new Color(0, 0, 0, 200);

	public void setBaseCamera(Camera camera)
	{
		d_camera = camera;
	}

	public void setAxisColor(Color c)
	{
		d_axisColor = c;
	}

	public void setBoxColor(Color c)
	{
		d_boxColor = c;
	}

	public void setTextColor(Color c)
	{
		d_textColor = c;
	}

	public void setBackgroundColor(Color c)
	{
		d_background = c;
	}

	/**
	 * Paints the widget in the bottom left corner.
	 * @param margin pixels between the widget and the surface's edges
	 * @param width the widget's width, fraction of the surface width
	 * @param height the widget's height, fraction of the surface height
	 */
	void paint(Graphics2D g, RenderContext ctx, int margin, float width, float height)
	{
		Camera cam = d_camera;
		if (cam == null)
			return;
		double size = Math.max(40, Math.min(ctx.width * width, ctx.height * height));
		double x0 = margin, y0 = ctx.height - margin - size, cx = x0 + size / 2, cy = y0 + size / 2, len = size * 0.35;
		Graphics2D ag = (Graphics2D)g.create();
		RoundRectangle2D box = new RoundRectangle2D.Double(x0, y0, size, size, 8, 8);
		ag.setColor(d_background);
		ag.fill(box);
		ag.setColor(d_boxColor);
		ag.draw(box);
		Vector3d right = cam.right(), up = cam.getUpVector();
		for (int axis = 0; axis < 3; axis++)
		{
			double[] a = new double[3];
			a[axis] = 1;
			Vector3d v = new Vector3d(a);
			double sx = cx + v.dot(right) * len, sy = cy - v.dot(up) * len;
			ag.setColor(d_axisColor);
			ag.setStroke(new BasicStroke(2));
			ag.draw(new Line2D.Double(cx, cy, sx, sy));
			Painter.drawCentered(ag, LABELS[axis], cx + v.dot(right) * len * 1.3, cy - v.dot(up) * len * 1.3,
					(float)Math.max(9, size * 0.12), d_textColor);
		}
		ag.dispose();
	}
}
