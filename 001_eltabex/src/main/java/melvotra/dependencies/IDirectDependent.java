package melvotra.dependencies;

/**
 * An object that refers directly to other objects of the model (its dependencies), and can redirect
 * those references.
 * @param <D> The domain (model) the object belongs to.
 */
public interface IDirectDependent<D>
{
	/** Adds every object this one refers to, with the kind of link, to <tt>deps</tt>. */
	void takeDepSnapshot(DepList deps);

	/** Replaces each reference to <tt>old</tt> by <tt>replacement</tt> (null clears it). */
	void replaceDependency(D domain, Object old, Object replacement);
}
