/*
 * Passes each preview call on to a fixed list of child previews, in list order, so several
 * previews move, switch copy mode and end together.
 */
package melvotra.scene3d.transformpreview;

import java.util.List;

import javax.vecmath.Matrix4d;

/** Previews made of others. */
public class CompositeTransformPreview implements ITransformPreview
{
	private final List<ITransformPreview> d_previews;

	public CompositeTransformPreview(List<ITransformPreview> previews)
	{
		// The copy keeps later changes to the caller's list from altering which children get
		// calls.
		d_previews = List.copyOf(previews);
	}

	@Override
	public void setTransform(Matrix4d xform)
	{
		d_previews.forEach(p -> p.setTransform(xform));
	}

	@Override
	public void setCopyMode(boolean copyMode)
	{
		d_previews.forEach(p -> p.setCopyMode(copyMode));
	}

	@Override
	public void end()
	{
		d_previews.forEach(ITransformPreview::end);
	}
}
