package melvotra.animate;

/**
 * Advances the time of a session while it plays, at the session's speed, within its time
 * range: at the end it wraps to the start when repeating, otherwise it stops there and pauses.
 */
public class TimeAnimator implements IAnimator {
	private final IAnimSession d_session;
	private final boolean d_repeat;
	private long d_lastNanos = -1;

	public TimeAnimator(IAnimSession session, boolean repeat) {
		d_session = session;
		d_repeat = repeat;
	}

	@Override
	public boolean update(IAnimSession session) {
		if (d_session.get(IAnimSession.STATE) != IAnimSession.State.PLAYING) {
			d_lastNanos = -1;
			return false;
		}
		long now = System.nanoTime();
		if (d_lastNanos >= 0)
			step((now - d_lastNanos) * 1e-9);
		d_lastNanos = now;
		return d_session.get(IAnimSession.STATE) == IAnimSession.State.PLAYING;
	}

	/** Advances the session time by the given real (wall) seconds. */
	void step(double wallSeconds) {
		double[] range = d_session.get(IAnimSession.TIME_RANGE);
		double start = range[0], end = range[1];
		double t = Math.max(start, d_session.get(IAnimSession.TIME)) + wallSeconds * d_session.get(IAnimSession.SPEED);
		if (t >= end) {
			if (d_repeat && end > start) {
				t = start + (t - end) % (end - start);
			} else {
				t = end;
				d_session.set(IAnimSession.STATE, IAnimSession.State.PAUSED);
			}
		}
		d_session.set(IAnimSession.TIME, t);
	}
}
