/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Graphics2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Layers painted one over the other, in the order added. */
public class OverlayLayout implements ILayer
{
	private final List<ILayer> d_layers = new CopyOnWriteArrayList<>();

	public void add(ClearableBackground layer)
	{
		d_layers.add(layer);
	}

	public void add(GradientBG layer)
	{
		d_layers.add(layer);
	}

	public void add(QuickSaveRestoreLayer layer)
	{
		d_layers.add(layer);
	}

	public void add(RenderPanel layer)
	{
		d_layers.add(layer);
	}

	public void add(SceneRenderer layer)
	{
		d_layers.add(layer);
	}

	/**
	 * Adds an axes widget in a corner.
	 * @param corner SwingConstants-like bits: 1 top, 4 bottom, 8 left (else right)
	 * @param width widget width, fraction of the surface width
	 * @param height widget height, fraction of the surface height
	 */
	public void add(AxesScene axes, int corner, float width, float height)
	{
		d_layers.add((g, ctx) -> axes.paint(g, ctx, corner, width, height));
	}

	@Override
	public void paint(Graphics2D g, RenderContext ctx)
	{
		for (ILayer layer : d_layers)
			layer.paint(g, ctx);
	}
}
