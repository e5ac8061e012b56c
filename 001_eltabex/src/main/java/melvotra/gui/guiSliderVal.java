package melvotra.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeListener;

/**
 * Slider of a fraction between 0 and 1, set in percent between the given
 * bounds, with the percentage shown beside it. When the user lets go of the
 * slider, the property {@link #SLIDER_FINISHED} is fired.
 */
public class guiSliderVal extends JPanel {
	private static final long serialVersionUID = 1L;

	public static final String SLIDER_FINISHED = "SLIDER_FINISHED";

	private final JSlider d_slider;
	private final guiLabel d_label = new guiLabel();

	/** @param minPercent,maxPercent Bounds of the value in percent. */
	public guiSliderVal(int minPercent, int maxPercent) {
		super(new BorderLayout(6, 0));
		d_slider = new JSlider(minPercent, maxPercent);
		add(d_slider, BorderLayout.CENTER);
		add(d_label, BorderLayout.EAST);
		final boolean[] adjusting = {false};
		d_slider.addChangeListener(e -> {
			d_label.setText(d_slider.getValue() + "%");
			if(d_slider.getValueIsAdjusting()) {
				adjusting[0] = true;
			} else if(adjusting[0]) {
				adjusting[0] = false;
				firePropertyChange(SLIDER_FINISHED, false, true);
			}
		});
		d_label.setText(d_slider.getValue() + "%");
	}

	/** The value as a fraction (percent / 100). */
	public float getValue() {
		return d_slider.getValue() / 100f;
	}

	public void setValue(float value) {
		d_slider.setValue(Math.round(value * 100));
	}

	/** True while the user drags the slider. */
	public boolean isAdjusting() {
		return d_slider.getValueIsAdjusting();
	}

	/** Told of every change of the value, also while the user drags. */
	public void addValueChangeListener(ChangeListener l) {
		d_slider.addChangeListener(l);
	}
}
