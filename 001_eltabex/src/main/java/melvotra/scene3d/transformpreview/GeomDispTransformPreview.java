package melvotra.scene3d.transformpreview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.vecmath.Matrix4d;

import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.nativebuffered.PrimTransformAnim;
import melvotra.util.Pair;

/**
 * A preview through geometry displays: on the first transform the copy manager gets displays of the objects,
 * which take the originals' visibility and selection and no transform of their own (their scenes move them);
 * the originals are hidden while not copying.
 */
public class GeomDispTransformPreview<T, Display> implements ITransformPreview
{
	/** The transform of displays that their scene moves. */
	public static final PrimTransformAnim IDENTITY_ANIM = new PrimTransformAnim(identity());

	/** Access to the displays of the managers. */
	public interface IAppHook<T, Display>
	{
		/** Gives each copy (v2) the visibility and selection of its original (v1). */
		void copyVis(IDisplayMgr<T> srcMgr, IDisplayMgr<T> destMgr, Collection<Pair<Display, Display>> displays);

		Display getDisplay(IDisplayMgr<T> mgr, T obj);

		void hide(IDisplayMgr<T> mgr, Collection<? extends Display> displays);

		void setDispAnim(IDisplayMgr<T> mgr, Collection<? extends Display> displays, Function<Display, PrimTransformAnim> anims);

		/** The transform changed. */
		void transformUpdated(IDisplayMgr<T> mgr);
	}

	private final IDisplayMgr<T> d_srcMgr;
	private final IDisplayMgr<T> d_copyMgr;
	private final List<T> d_objs;
	private final IAppHook<T, Display> d_hook;
	private boolean d_copyMode;
	private final List<Display> d_originals = new ArrayList<>();
	private boolean d_started;

	private static Matrix4d identity()
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}

	public GeomDispTransformPreview(IDisplayMgr<T> srcMgr, IDisplayMgr<T> copyMgr, Collection<? extends T> objs, boolean copyMode,
			IAppHook<T, Display> hook)
	{
		d_srcMgr = srcMgr;
		d_copyMgr = copyMgr;
		d_objs = new ArrayList<>(objs);
		d_copyMode = copyMode;
		d_hook = hook;
	}

	@Override
	public void setTransform(Matrix4d xform)
	{
		if (!d_started)
		{
			d_started = true;
			d_copyMgr.addDisplays(d_objs);
			List<Pair<Display, Display>> pairs = new ArrayList<>();
			List<Display> copies = new ArrayList<>();
			for (T obj : d_objs)
			{
				Display src = d_hook.getDisplay(d_srcMgr, obj), copy = d_hook.getDisplay(d_copyMgr, obj);
				if (src == null || copy == null)
					continue;
				d_originals.add(src);
				copies.add(copy);
				pairs.add(new Pair<>(src, copy));
			}
			d_hook.copyVis(d_srcMgr, d_copyMgr, pairs);
			d_hook.setDispAnim(d_copyMgr, copies, d -> IDENTITY_ANIM);
			if (!d_copyMode)
				d_hook.hide(d_srcMgr, d_originals);
		}
		d_hook.transformUpdated(d_copyMgr);
	}

	@Override
	public void setCopyMode(boolean copyMode)
	{
		if (copyMode == d_copyMode)
			return;
		d_copyMode = copyMode;
		if (!d_started)
			return;
		if (copyMode)
			d_srcMgr.updateDisplays(d_objs);
		else
			d_hook.hide(d_srcMgr, d_originals);
	}

	@Override
	public void end()
	{
		if (d_started && !d_copyMode)
			d_srcMgr.updateDisplays(d_objs);
	}
}
