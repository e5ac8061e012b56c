/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Graphics2D;

/** The root of what a surface paints: an overlay of layers. */
public class RenderPanel implements ILayer
{
	public static final int OPT_GAMMA_CORRECT = 1;
	private OverlayLayout d_layout;
	private int d_options;

	public void setLayoutManager(OverlayLayout layout)
	{
		d_layout = layout;
	}

	public int getOptions()
	{
		return d_options;
	}

	/** @param options {@link #OPT_GAMMA_CORRECT} ...; Java2D painting is in sRGB already, so no option changes it */
	public void setOptions(int options)
	{
		d_options = options;
	}

	@Override
	public void paint(Graphics2D g, RenderContext ctx)
	{
		if (d_layout != null)
			d_layout.paint(g, ctx);
	}
}
