package melvotra.animate;

import melvotra.util.IPropertySet.Prop;

/**
 * An animation: a set of properties (time, time range, play state, speed) and the animators
 * that are updated each frame.
 */
public interface IAnimSession {
	/** Play state of a session. */
	enum State {
		PLAYING,
		PAUSED
	}

	/** Current animation time (seconds). */
	Prop<Double> TIME = new Prop<>("anim.time", 0.0);
	/** {start, end} of the animation time (seconds). */
	Prop<double[]> TIME_RANGE = new Prop<>("anim.timeRange", new double[] { 0, 0 });
	Prop<State> STATE = new Prop<>("anim.state", State.PAUSED);
	/** Animation seconds advanced per real second while playing. */
	Prop<Double> SPEED = new Prop<>("anim.speed", 1.0);

	/** The property's value, its default if it was never set. */
	<T> T get(Prop<T> prop);

	/** Sets a property; a change is announced to the session's observers and wakes the session. */
	<T> void set(Prop<T> prop, T value);

	void addAnimator(IAnimator animator);

	void removeAnimator(IAnimator animator);

	/** Resume frame updates after the session went to sleep. */
	void wakeUp();
}
