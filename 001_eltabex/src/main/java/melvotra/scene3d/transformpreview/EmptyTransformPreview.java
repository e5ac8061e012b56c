package melvotra.scene3d.transformpreview;

import javax.vecmath.Matrix4d;

/** The preview of objects without displays to move (handles ...): nothing shows. */
public final class EmptyTransformPreview implements ITransformPreview
{
	public static final ITransformPreview INSTANCE = new EmptyTransformPreview();

	private EmptyTransformPreview()
	{
	}

	@Override
	public void setTransform(Matrix4d xform)
	{
	}

	@Override
	public void setCopyMode(boolean copyMode)
	{
	}

	@Override
	public void end()
	{
	}
}
