package melvotra.scene3d.transformpreview;

import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Matrix4d;

import melvotra.scene3d.IDisplayMgr;

/**
 * A preview through display managers alone: on the first transform the copy manager gets displays of the
 * objects; the originals leave their scenes while not copying.
 */
public class BasicTransformPreview<T> implements ITransformPreview
{
	private final IDisplayMgr<T> d_srcMgr;
	private final IDisplayMgr<T> d_copyMgr;
	private final Collection<T> d_objs;
	private boolean d_copyMode;
	private boolean d_started;
	private boolean d_originalsOut;

	public BasicTransformPreview(IDisplayMgr<T> srcMgr, IDisplayMgr<T> copyMgr, Collection<? extends T> objs, boolean copyMode)
	{
		d_srcMgr = srcMgr;
		d_copyMgr = copyMgr;
		d_objs = new ArrayList<>(objs);
		d_copyMode = copyMode;
	}

	@Override
	public void setTransform(Matrix4d xform)
	{
		if (d_started)
			return;
		d_started = true;
		d_copyMgr.addDisplays(d_objs);
		showOriginals(d_copyMode);
	}

	private void showOriginals(boolean show)
	{
		if (show == !d_originalsOut)
			return;
		if (show)
			d_srcMgr.addToScene(d_objs);
		else
			d_srcMgr.removeFromScene(d_objs);
		d_originalsOut = !show;
	}

	@Override
	public void setCopyMode(boolean copyMode)
	{
		d_copyMode = copyMode;
		if (d_started)
			showOriginals(copyMode);
	}

	@Override
	public void end()
	{
		showOriginals(true);
	}
}
