package melvotra.gui.animate;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.animate.IAnimSession;
import melvotra.animate.IAnimSession.State;
import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.IEventObserver;

/**
 * Controls of an animation's time: play/pause, a slider over the time range, the time and
 * the playing speed.
 */
public class TimeView implements IAnimView {
	/** Playing speeds offered (animation seconds per second). */
	private static final double[] SPEEDS = { 1, 10, 60, 600, 3600, 36000 };
	/** Playing time the initial speed is chosen for (seconds). */
	private static final double PLAY_SECONDS = 60;
	private static final int SLIDER_MAX = 1000;

	private final IAnimSession d_session;
	private final Mediator d_events;
	private final int d_decimals;
	private final guiPanel d_panel = new guiPanel();
	private final JButton d_playBtn = new JButton();
	private final JSlider d_slider = new JSlider(0, SLIDER_MAX, 0);
	private final guiLabel d_timeLbl = new guiLabel();
	private final JComboBox<String> d_speedBox = new JComboBox<>();
	private final IEventObserver d_observer;
	/** True while the controls are being set from the session. */
	private boolean d_updating;

	/**
	 * @param events source of the session's change events
	 * @param decimals decimals of the time shown
	 */
	public TimeView(IAnimSession session, Mediator events, int decimals) {
		d_session = session;
		d_events = events;
		d_decimals = decimals;
		for (double s : SPEEDS)
			d_speedBox.addItem(speedText(s));
		d_speedBox.setToolTipText(Intl.intl("Playing speed"));
		d_slider.setPreferredSize(new Dimension(300, d_slider.getPreferredSize().height));

		d_playBtn.addActionListener(e -> togglePlay());
		d_slider.addChangeListener(e -> {
			if (!d_updating) {
				double[] range = d_session.get(IAnimSession.TIME_RANGE);
				d_session.set(IAnimSession.TIME, range[0] + (range[1] - range[0]) * d_slider.getValue() / SLIDER_MAX);
			}
		});
		d_speedBox.addActionListener(e -> {
			if (!d_updating && d_speedBox.getSelectedIndex() >= 0)
				d_session.set(IAnimSession.SPEED, SPEEDS[d_speedBox.getSelectedIndex()]);
		});
		d_observer = events1 -> {
			if (SwingUtilities.isEventDispatchThread())
				refresh();
			else
				SwingUtilities.invokeLater(this::refresh);
		};

		GridBagHelper gb = new GridBagHelper(d_panel, true);
		gb.addRow(d_playBtn, d_slider, 1.0, d_timeLbl, d_speedBox);
		gb.finalizeRows();
	}

	static String speedText(double speed) {
		return String.format("x%.0f", speed);
	}

	/** The controls. */
	public Component getViewUI() {
		return d_panel;
	}

	/** Follows the session; chooses a speed playing the time range in about a minute. */
	@Override
	public void connect() {
		double[] range = d_session.get(IAnimSession.TIME_RANGE);
		double speed = SPEEDS[SPEEDS.length - 1];
		for (double s : SPEEDS) {
			if ((range[1] - range[0]) / s <= PLAY_SECONDS) {
				speed = s;
				break;
			}
		}
		d_session.set(IAnimSession.SPEED, speed);
		d_events.getEvents().addObserver(d_observer);
		refresh();
	}

	@Override
	public void disconnect() {
		d_events.getEvents().removeObserver(d_observer);
	}

	/** Plays from the start when at the end; pauses when playing. */
	private void togglePlay() {
		if (d_session.get(IAnimSession.STATE) == State.PLAYING) {
			d_session.set(IAnimSession.STATE, State.PAUSED);
		} else {
			double[] range = d_session.get(IAnimSession.TIME_RANGE);
			if (d_session.get(IAnimSession.TIME) >= range[1])
				d_session.set(IAnimSession.TIME, range[0]);
			d_session.set(IAnimSession.STATE, State.PLAYING);
		}
	}

	/** Sets the controls from the session. */
	private void refresh() {
		d_updating = true;
		try {
			double[] range = d_session.get(IAnimSession.TIME_RANGE);
			double t = d_session.get(IAnimSession.TIME);
			double span = range[1] - range[0];
			d_slider.setValue(span > 0 ? (int)Math.round(SLIDER_MAX * Math.min(1, Math.max(0, (t - range[0]) / span))) : 0);
			d_timeLbl.setText(String.format("%." + d_decimals + "f s", t));
			d_playBtn.setText(d_session.get(IAnimSession.STATE) == State.PLAYING ? Intl.intl("Pause") : Intl.intl("Play"));
			double speed = d_session.get(IAnimSession.SPEED);
			int ix = -1;
			for (int i = 0; i < SPEEDS.length; i++)
				if (SPEEDS[i] == speed)
					ix = i;
			d_speedBox.setSelectedIndex(ix);
		} finally {
			d_updating = false;
		}
	}
}
