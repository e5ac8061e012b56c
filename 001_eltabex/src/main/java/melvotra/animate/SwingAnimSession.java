package melvotra.animate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

import melvotra.gui.Mediator;
import melvotra.util.Events;
import melvotra.util.IPropertySet.Prop;

/**
 * Animation session driven by a Swing timer: while started, each frame updates every
 * animator on the event thread, then announces the frame to the session's observers. The
 * timer sleeps when no animator needs further frames, until woken up or a property changes.
 */
public class SwingAnimSession extends Mediator implements IAnimSession {
	/** Event key of a frame having been computed. */
	public static final Object FRAME = "anim.frame";
	private static final int FRAME_MS = 30;

	private final Map<Prop<?>, Object> d_props = new HashMap<>();
	private final List<IAnimator> d_animators = new CopyOnWriteArrayList<>();
	private final Timer d_timer = new Timer(FRAME_MS, e -> frame());
	private volatile boolean d_started;

	public SwingAnimSession() {
		setEvents(new Events());
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <T> T get(Prop<T> prop) {
		return d_props.containsKey(prop) ? (T)d_props.get(prop) : prop.defVal;
	}

	@Override
	public <T> void set(Prop<T> prop, T value) {
		Object old;
		synchronized (this) {
			old = d_props.put(prop, value);
		}
		if (!Objects.deepEquals(old, value)) {
			getEvents().changed(this, prop);
			wakeUp();
		}
	}

	@Override
	public void addAnimator(IAnimator animator) {
		if (!d_animators.contains(animator))
			d_animators.add(animator);
	}

	@Override
	public void removeAnimator(IAnimator animator) {
		d_animators.remove(animator);
	}

	/** Start producing frames. */
	public void start() {
		d_started = true;
		d_timer.start();
	}

	/** Stop producing frames. */
	public void stop() {
		d_started = false;
		d_timer.stop();
	}

	@Override
	public void wakeUp() {
		if (d_started && !d_timer.isRunning())
			d_timer.start();
	}

	/** Updates every animator once; sleeps if none needs another frame. */
	protected void frame() {
		Events events = getEvents();
		events.pause();
		try {
			boolean more = false;
			for (IAnimator animator : d_animators)
				more |= animator.update(this);
			if (!more)
				d_timer.stop();
			events.changed(this, FRAME);
		} finally {
			events.resume();
		}
	}
}
