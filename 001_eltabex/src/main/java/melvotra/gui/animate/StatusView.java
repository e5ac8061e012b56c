/*
 * Displays an animation session's play state, time, speed and frame rate in four panes of a status
 * bar. connect first locates each pane's label, then observes the mediator's events; every event
 * schedules a refresh on the Swing event thread, and events carrying a frame change also add to
 * the frame count there. The frame rate is rewritten only once at least a second has passed since
 * its last reading. Panes whose label is not found stay null and are skipped by setText.
 */
package melvotra.gui.animate;

import java.awt.Component;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.animate.IAnimSession;
import melvotra.animate.IAnimSession.State;
import melvotra.animate.SwingAnimSession;
import melvotra.gui.Mediator;
import melvotra.gui.guiLabel;
import melvotra.gui.guiStatusBar;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/** Shows an animation's state, time, speed and frame rate in panes of a status bar. */
public class StatusView implements IAnimView {
	/** The status bar and the indexes of its panes for state, time, speed and frame rate. */
	public static class BarInfo {
		public final guiStatusBar bar;
		public final int statusIx, timeIx, speedIx, fpsIx;

		public BarInfo(guiStatusBar bar, int statusIx, int timeIx, int speedIx, int fpsIx) {
			this.bar = bar;
			this.statusIx = statusIx;
			this.timeIx = timeIx;
			this.speedIx = speedIx;
			this.fpsIx = fpsIx;
		}
	}

	private final IAnimSession d_session;
	private final Mediator d_events;
	private final BarInfo d_info;
	/**
	 * Kept in a field so disconnect removes the same observer instance that connect added.
	 */
	private final IEventObserver d_observer = this::update;
	private guiLabel d_status, d_time, d_speed, d_fps;
	private int d_frames;
	private long d_fpsStart = System.nanoTime();

	/** @param events source of the session's change events */
	public StatusView(IAnimSession session, Mediator events, BarInfo info) {
		d_session = session;
		d_events = events;
		d_info = info;
	}

	@Override
	public void connect() {
		d_status = findPane(d_info.bar, d_info.statusIx);
		d_time = findPane(d_info.bar, d_info.timeIx);
		d_speed = findPane(d_info.bar, d_info.speedIx);
		d_fps = findPane(d_info.bar, d_info.fpsIx);
		d_events.getEvents().addObserver(d_observer);
		SwingUtilities.invokeLater(this::refresh);
	}

	@Override
	public void disconnect() {
		d_events.getEvents().removeObserver(d_observer);
	}

	private void update(Events events) {
		// Read on the notifying thread, while the frame counter and labels are touched only inside
		// the event-thread task.
		boolean frame = events.getEvents(Object.class).containsChange(SwingAnimSession.FRAME);
		SwingUtilities.invokeLater(() -> {
			if (frame)
				d_frames++;
			refresh();
		});
	}

	private void refresh() {
		setText(d_status, d_session.get(IAnimSession.STATE) == State.PLAYING ? Intl.intl("Playing") : Intl.intl("Paused"));
		setText(d_time, String.format(Intl.intl("Time: %.1f s"), d_session.get(IAnimSession.TIME)));
		setText(d_speed, String.format(Intl.intl("Speed: %s"), TimeView.speedText(d_session.get(IAnimSession.SPEED))));
		long now = System.nanoTime();
		double secs = (now - d_fpsStart) * 1e-9;
		// E.g. 45 frames counted over 1.5 s show 30 fps; the count and start time then reset, so
		// each reading covers only frames since the previous one.
		if (secs >= 1) {
			setText(d_fps, String.format(Intl.intl("%.0f fps"), d_frames / secs));
			d_frames = 0;
			d_fpsStart = now;
		}
	}

	private static void setText(guiLabel pane, String text) {
		if (pane != null)
			pane.setText(text);
	}

	/**
	 * The label of the pane with the index: the pane that {@link guiStatusBar#togglePane}
	 * hides (or shows), which is then restored.
	 */
	static guiLabel findPane(guiStatusBar bar, int ix) {
		// Tries hiding the pane first, then showing it: a label that is in that visibility state
		// after togglePane but was not before is the pane's label, and the toggle is undone before
		// returning it; null if neither try finds one.
		for (boolean visible : new boolean[] { false, true }) {
			Set<Component> before = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Component c : bar.getComponents())
				if (c.isVisible() == visible)
					before.add(c);
			bar.togglePane(ix, visible);
			for (Component c : bar.getComponents()) {
				if (c instanceof guiLabel label && c.isVisible() == visible && !before.contains(c)) {
					bar.togglePane(ix, !visible);
					return label;
				}
			}
		}
		return null;
	}
}
