/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A layer painting its own overlay of layers; with color disabled it keeps only their depths, with depth
 * disabled it leaves the depths of what is under it unchanged.
 */
public class QuickSaveRestoreLayer implements ILayer
{
	private OverlayLayout d_layout;
	private boolean d_color = true;
	private boolean d_depth = true;

	public void setLayoutManager(OverlayLayout layout)
	{
		d_layout = layout;
	}

	public void setColorEnabled(boolean enabled)
	{
		d_color = enabled;
	}

	public void setDepthEnabled(boolean enabled)
	{
		d_depth = enabled;
	}

	@Override
	public void paint(Graphics2D g, RenderContext ctx)
	{
		if (d_layout == null)
			return;
		List<double[]> depths = ctx.depthTris;
		Graphics2D lg = (Graphics2D)g.create();
		if (!d_color)
			lg.setClip(0, 0, 0, 0);
		ctx.depthTris = new ArrayList<>(depths);
		d_layout.paint(lg, ctx);
		lg.dispose();
		if (!d_depth)
			ctx.depthTris = depths;
	}
}
