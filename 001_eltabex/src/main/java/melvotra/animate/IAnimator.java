package melvotra.animate;

/**
 * Something that advances with an animation session: called once per frame while it is
 * attached to a running session.
 */
public interface IAnimator {
	/**
	 * Update to the session's current state.
	 * @return true if the animator needs further frames; the session sleeps once no
	 * animator needs frames, until it is woken up or its state changes.
	 */
	boolean update(IAnimSession session);
}
