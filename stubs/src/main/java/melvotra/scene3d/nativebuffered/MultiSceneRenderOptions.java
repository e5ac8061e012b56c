/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

/** Options taking the values set on a primary options object, the others from a secondary one. */
public class MultiSceneRenderOptions extends SceneRenderOptions
{
	private final SceneRenderOptions d_primary;

	public MultiSceneRenderOptions(SceneRenderOptions primary, SceneRenderOptions secondary)
	{
		super(secondary, p -> true);
		d_primary = primary;
		primary.addObserver((o, arg) -> {
			setChanged();
			notifyObservers(arg);
		});
	}

	@Override
	public <T> T get(Prop<T> prop)
	{
		return d_primary.isDefined(prop) ? d_primary.get(prop) : super.get(prop);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return d_primary.isDefined(prop) || super.isDefined(prop);
	}
}
