/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A layer painting scenes (through a given camera or each through its own) and renderables. Depth-tested
 * scenes are painted together far to near; the others follow in order, then the renderables.
 */
public class SceneRenderer implements ILayer
{
	public enum Mode
	{
		/** paint the scenes */
		NORMAL,
		/** only record the depths of the scenes' faces, for the layers above */
		Z_FIT_ONLY
	}

	private final Camera d_camera;
	private final List<ModelScene> d_scenes;
	private final List<IRenderable> d_renderables = new CopyOnWriteArrayList<>();
	private Mode d_mode = Mode.NORMAL;

	public SceneRenderer(ModelScene... scenes)
	{
		this(null, Arrays.asList(scenes));
	}

	public SceneRenderer(Camera camera, ModelScene... scenes)
	{
		this(camera, Arrays.asList(scenes));
	}

	public SceneRenderer(List<? extends ModelScene> scenes)
	{
		this(null, scenes);
	}

	public SceneRenderer(Camera camera, List<? extends ModelScene> scenes)
	{
		d_camera = camera;
		d_scenes = new ArrayList<>(scenes);
	}

	/** A renderer of the scenes among the renderables (through the camera) and of the other renderables. */
	public SceneRenderer(Camera camera, IRenderable... renderables)
	{
		d_camera = camera;
		d_scenes = new ArrayList<>();
		for (IRenderable r : renderables)
		{
			if (r instanceof ModelScene scene)
				d_scenes.add(scene);
			else
				d_renderables.add(r);
		}
	}

	public void add(IRenderable renderable)
	{
		d_renderables.add(renderable);
	}

	/** Removes the renderables. */
	public void clear()
	{
		d_renderables.clear();
	}

	public void setMode(Mode mode)
	{
		d_mode = mode;
	}

	@Override
	public void paint(Graphics2D g, RenderContext ctx)
	{
		List<Painter.ScreenPrim> depthTested = new ArrayList<>(), overlay = new ArrayList<>();
		for (ModelScene scene : d_scenes)
		{
			Camera cam = d_camera != null ? d_camera : scene.getCamera();
			scene.paintedOn(ctx.surface);
			SceneRenderOptions opts = scene.getDrawProps();
			Painter painter = new Painter(cam, ctx, opts, scene.getTransform(), scene.getCullBoxes(),
					opts.isDepthTestEnabled() ? depthTested : overlay);
			for (IDisplayable obj : scene.getObjects())
				if (obj instanceof Object3D o && o.isVisible())
					o.paintOn(painter);
			for (IRenderable r : scene.getRenderables())
				RenderableSupport.paint(r, painter);
		}
		if (d_mode == Mode.Z_FIT_ONLY)
			return;
		depthTested.sort(Comparator.comparingDouble((Painter.ScreenPrim p) -> p.depth).reversed());
		for (Painter.ScreenPrim p : depthTested)
			p.draw(g);
		for (Painter.ScreenPrim p : overlay)
			p.draw(g);
		for (IRenderable r : d_renderables)
			RenderableSupport.paintOverlay(r, g, ctx);
	}
}
