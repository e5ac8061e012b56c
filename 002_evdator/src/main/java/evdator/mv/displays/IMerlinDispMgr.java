package evdator.mv.displays;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.transformpreview.BasicTransformPreview;
import melvotra.scene3d.transformpreview.ITransformPreview;
import melvotra.util.Events;

/**
 * Display manager that also reports the record type it handles, a filter over it, and the scenes
 * its displays live in.
 */
public interface IMerlinDispMgr<T> extends IDisplayMgr<T> {

	public void update(Events evts);

	public void updateAll();

	/**
	 * get the currently set record type this manager is interested in.
	 */
	public Class<T> getType();

	/**
	 * get a filter for management. The filter may be set to a "do not
	 * show/manage anything" to signify that the information being managed is
	 * entirely stored in another structure (most likely another manager).
	 */
	public Predicate<T> getFilter();

	/**
	 * convenience method. applies the set type to get an object of that type
	 * and whether the filter accepts the object.
	 */
	public default boolean isManaged(final Object o) {
		// The type check runs first, so the cast cannot throw and the filter only sees objects of
		// the managed type.
		return getType().isInstance(o) && getFilter().test(getType().cast(o));
	}

	public void getScenes(Consumer<ModelScene> addScenes);

	public void getScenes(T obj, Consumer<ModelScene> addScenes);

	/**
	 * Raw casts drop the generic parameters before both managers and the objects are handed to
	 * BasicTransformPreview.
	 */
	public default ITransformPreview getTransformPreview(IDisplayMgr<? super T> newMgr, Collection<? extends T> copyObjs, boolean keepOriginal) {
		return new BasicTransformPreview((IDisplayMgr) this, (IDisplayMgr) newMgr, (Collection) copyObjs, keepOriginal);
	}
}
