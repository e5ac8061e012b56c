/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;

/** A background blending two colors across the surface. */
public class GradientBG implements ILayer
{
	private final boolean d_vertical;
	private final boolean d_reversed;
	private final float d_margin;
	private Color d_c1 = Color.DARK_GRAY, d_c2 = Color.BLACK;

	/**
	 * @param vertical 1 to blend from top to bottom, 0 from left to right
	 * @param reversed 1 to start from the far side
	 * @param margin fraction of the surface kept in the plain colors at each end
	 */
	public GradientBG(int vertical, int reversed, float margin)
	{
		d_vertical = vertical != 0;
		d_reversed = reversed != 0;
		d_margin = margin;
	}

	public void setColors(Color c1, Color c2)
	{
		d_c1 = c1;
		d_c2 = c2;
	}

	@Override
	public void paint(Graphics2D g, RenderContext ctx)
	{
		float len = d_vertical ? ctx.height : ctx.width;
		float a = len * d_margin, b = len * (1 - d_margin);
		Color c1 = d_reversed ? d_c2 : d_c1, c2 = d_reversed ? d_c1 : d_c2;
		g.setPaint(d_vertical ? new GradientPaint(0, a, c1, 0, b, c2) : new GradientPaint(a, 0, c1, b, 0, c2));
		g.fillRect(0, 0, ctx.width, ctx.height);
	}
}
