/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

/** A layer that clears the colors and/or the depths painted so far. */
public class ClearableBackground implements ILayer
{
	private final boolean d_clearColor;
	private final boolean d_clearDepth;
	private Color d_color = Color.BLACK;

	public ClearableBackground(boolean clearColor, boolean clearDepth)
	{
		d_clearColor = clearColor;
		d_clearDepth = clearDepth;
	}

	public void setColor(Color c)
	{
		d_color = c;
	}

	@Override
	public void paint(Graphics2D g, RenderContext ctx)
	{
		if (d_clearColor)
		{
			g.setColor(d_color);
			g.fillRect(0, 0, ctx.width, ctx.height);
		}
		if (d_clearDepth)
			ctx.depthTris = new ArrayList<>();
	}
}
