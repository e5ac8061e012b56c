/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;

/**
 * A set of displayable and renderable objects seen through one camera with one set of render options, moved by
 * an optional transform and cut to its cull boxes (when it has some, only what lies in one of them shows).
 */
public class ModelScene implements IRenderable, IHelperMirrored
{
	private final melvotra.io.nativexfer.NativelyMirroredHelper d_native = new melvotra.io.nativexfer.NativelyMirroredHelper(this);
	/** The surfaces the scene was painted on. */
	private final Set<RenderComponent> d_surfaces = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
	private final Set<IDisplayable> d_objects = new LinkedHashSet<>();
	private final List<IRenderable> d_renderables = new CopyOnWriteArrayList<>();
	private final Set<ISceneObject> d_sceneObjects = new LinkedHashSet<>();
	private final List<ConvexHull> d_cullBoxes = new CopyOnWriteArrayList<>();
	private Camera d_camera = new PerspectiveCamera(new Point3d(0, 0, 1), new Point3d(), new javax.vecmath.Vector3d(0, 1, 0), 0.1, 1e4, 65);
	private SceneRenderOptions d_drawProps = new SceneRenderOptions();
	private volatile Matrix4d d_transform;

	public ModelScene()
	{
		d_native.createPeer();
		d_native.nativeConstructed(resolveNativeClass());
	}

	@Override
	public melvotra.io.nativexfer.NativelyMirroredHelper nativeHelper()
	{
		return d_native;
	}

	/** Nothing to write: the stand-in paints the scene's objects itself. */
	@Override
	public void writeNativeData(melvotra.io.nativexfer.INativeStream stream)
	{
	}

	/** Repaints the surfaces the scene was painted on. */
	@Override
	public void repaintSurface()
	{
		List<RenderComponent> surfaces;
		synchronized (d_surfaces)
		{
			surfaces = new ArrayList<>(d_surfaces);
		}
		surfaces.forEach(RenderComponent::render);
	}

	/** Remembers that the scene is shown on the surface. */
	void paintedOn(RenderComponent surface)
	{
		synchronized (d_surfaces)
		{
			d_surfaces.add(surface);
		}
	}

	public Camera getCamera()
	{
		return d_camera;
	}

	public void setCamera(Camera camera)
	{
		d_camera = camera;
	}

	public SceneRenderOptions getDrawProps()
	{
		return d_drawProps;
	}

	public void setDrawProps(SceneRenderOptions props)
	{
		d_drawProps = props;
	}

	/** @param xform the transform all objects of the scene are shown moved by, null for none */
	public void setTransform(Matrix4d xform)
	{
		d_transform = xform == null ? null : new Matrix4d(xform);
	}

	public Matrix4d getTransform()
	{
		return d_transform;
	}

	/**
	 * Chooses drawing without buffers on the graphics device. Java2D painting keeps no device buffers, so the
	 * scene draws the same either way.
	 */
	public void forceImmediate(boolean immediate)
	{
	}

	public synchronized void addObjects(IDisplayable... objs)
	{
		addObjects(Arrays.asList(objs));
	}

	public synchronized void addObjects(Collection<? extends IDisplayable> objs)
	{
		objs.stream().filter(Objects::nonNull).forEach(d_objects::add);
	}

	public synchronized void removeObjects(IDisplayable... objs)
	{
		removeObjects(Arrays.asList(objs));
	}

	public synchronized void removeObjects(Collection<? extends IDisplayable> objs)
	{
		d_objects.removeAll(objs);
	}

	public void addRenderableObjects(IRenderable... objs)
	{
		for (IRenderable r : objs)
			if (r != null && !d_renderables.contains(r))
				d_renderables.add(r);
	}

	public void removeRenderableObjects(IRenderable... objs)
	{
		d_renderables.removeAll(Arrays.asList(objs));
	}

	public synchronized void addSceneObjects(ISceneObject... objs)
	{
		d_sceneObjects.addAll(Arrays.asList(objs));
	}

	public synchronized void removeSceneObjects(ISceneObject... objs)
	{
		d_sceneObjects.removeAll(Arrays.asList(objs));
	}

	public void addCullBox(ConvexHull box)
	{
		if (!d_cullBoxes.contains(box))
			d_cullBoxes.add(box);
	}

	public void removeCullBox(ConvexHull box)
	{
		d_cullBoxes.remove(box);
	}

	/** @return the objects to show: the displayables and the scene objects that are displayable */
	synchronized List<IDisplayable> getObjects()
	{
		List<IDisplayable> objs = new ArrayList<>(d_objects);
		for (ISceneObject obj : d_sceneObjects)
			if (obj instanceof IDisplayable d && !objs.contains(d))
				objs.add(d);
		return objs;
	}

	List<IRenderable> getRenderables()
	{
		return d_renderables;
	}

	List<ConvexHull> getCullBoxes()
	{
		return d_cullBoxes;
	}

	/** Adds the world bounds of the visible objects to box. */
	void addBounds(AABox box)
	{
		AABox local = new AABox();
		for (IDisplayable obj : getObjects())
			if (obj instanceof Object3D o && o.isVisible())
				o.addBounds(local);
		Matrix4d x = d_transform;
		if (x == null || !local.isValid())
			box.add(local);
		else
			for (int m = 0; m < 8; m++)
			{
				Point3d c = new Point3d();
				local.getCorner(m, c);
				x.transform(c);
				box.add(c);
			}
	}
}
