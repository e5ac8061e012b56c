/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.util.Observable;
import java.util.function.Predicate;

import melvotra.util.PropertySet;

/**
 * Render options: values set here, else (for the properties a mirror filter accepts) those of a base options
 * object, else the defaults. Changes are announced to the observers with the property as argument, changes of
 * mirrored base values too.
 */
@SuppressWarnings("deprecation")
public class SceneRenderOptions extends Observable implements ISceneRenderOptions
{
	private final SceneRenderOptions d_base;
	private final Predicate<Prop<?>> d_mirror;
	private final PropertySet d_local = new PropertySet();

	public SceneRenderOptions()
	{
		this(null, p -> false);
	}

	/** Options mirroring the properties of base that the filter accepts. */
	protected SceneRenderOptions(SceneRenderOptions base, Predicate<Prop<?>> mirror)
	{
		d_base = base;
		d_mirror = mirror;
		if (base != null)
			base.addObserver((o, arg) -> {
				if (arg instanceof Prop<?> p && d_mirror.test(p) && !d_local.isDefined(p))
					changed(p);
			});
	}

	private void changed(Prop<?> prop)
	{
		setChanged();
		notifyObservers(prop);
	}

	@Override
	public <T> T get(Prop<T> prop)
	{
		if (d_local.isDefined(prop))
			return d_local.get(prop);
		return d_base != null && d_mirror.test(prop) ? d_base.get(prop) : prop.defVal;
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return d_local.isDefined(prop) || d_base != null && d_mirror.test(prop) && d_base.isDefined(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		d_local.set(prop, val);
		changed(prop);
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		d_local.remove(prop);
		changed(prop);
	}

	@Override
	public SceneRenderOptions getNativeProps()
	{
		return this;
	}

	/** @return options with the same values and the same base, without the observers */
	@Override
	public SceneRenderOptions clone()
	{
		SceneRenderOptions copy = new SceneRenderOptions(d_base, d_mirror);
		copy.d_local.merge(d_local);
		return copy;
	}

	public boolean drawOutlines()
	{
		return get(DRAW_OUTLINES);
	}

	public void setDrawOutlines(boolean draw)
	{
		set(DRAW_OUTLINES, draw);
	}

	public boolean drawWireframe()
	{
		return get(DRAW_WIREFRAME);
	}

	public void setDrawWireframe(boolean draw)
	{
		set(DRAW_WIREFRAME, draw);
	}

	public boolean showMaterials()
	{
		return get(DRAW_MATERIALS);
	}

	public void setShowMaterials(boolean show)
	{
		set(DRAW_MATERIALS, show);
	}

	public LightModel getLightModel()
	{
		return get(LIGHTMODEL);
	}

	public void setLightModel(LightModel model)
	{
		set(LIGHTMODEL, model);
	}

	public boolean isDepthTestEnabled()
	{
		return get(DEPTH_TEST);
	}

	public void setDepthTestEnabled(boolean enabled)
	{
		set(DEPTH_TEST, enabled);
	}

	public void setAutoClip(boolean autoClip)
	{
		set(AUTO_CLIP, autoClip);
	}
}
