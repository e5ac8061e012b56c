/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Options reading through to others, keeping the values of the properties a filter accepts until those change.
 */
public class CachedRenderOptions implements ISceneRenderOptions
{
	private static final Object NULL = new Object();
	private final ISceneRenderOptions d_opts;
	private final Predicate<Prop<?>> d_cached;
	private final Map<Prop<?>, Object> d_values = new ConcurrentHashMap<>();

	@SuppressWarnings("deprecation")
	public CachedRenderOptions(ISceneRenderOptions opts, Predicate<Prop<?>> cached)
	{
		d_opts = opts;
		d_cached = cached;
		opts.getNativeProps().addObserver((o, arg) -> d_values.clear());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Prop<T> prop)
	{
		if (!d_cached.test(prop))
			return d_opts.get(prop);
		Object v = d_values.computeIfAbsent(prop, p -> {
			T val = d_opts.get(prop);
			return val == null ? NULL : val;
		});
		return v == NULL ? null : (T)v;
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return d_opts.isDefined(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		d_opts.set(prop, val);
		d_values.remove(prop);
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		d_opts.remove(prop);
		d_values.remove(prop);
	}

	@Override
	public SceneRenderOptions getNativeProps()
	{
		return d_opts.getNativeProps();
	}
}
