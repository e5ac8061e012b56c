package melvotra.scene3d;

import java.util.Collection;

/** Keeps the displays of objects of a type in the scenes. */
public interface IDisplayMgr<T>
{
	/** Creates displays for the objects and adds them to their scenes. */
	void addDisplays(Collection<? extends T> objs);

	/** Rebuilds the displays of the objects from their current state. */
	void updateDisplays(Collection<? extends T> objs);

	/** Removes the objects' displays from their scenes and drops them. */
	void removeDisplays(Collection<? extends T> objs);

	/** Takes the objects' displays out of their scenes, keeping them. */
	void removeFromScene(Collection<? extends T> objs);

	/** Puts kept displays of the objects back into their scenes. */
	void addToScene(Collection<? extends T> objs);

	/** Shows or hides the objects' displays as the objects' visibility says. */
	void updateVisibility(Collection<? extends T> objs);

	/** Removes all displays. */
	void removeAll();
}
