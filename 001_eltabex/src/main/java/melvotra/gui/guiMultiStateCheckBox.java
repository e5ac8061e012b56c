package melvotra.gui;

import javax.swing.JCheckBox;

import com.formdev.flatlaf.FlatClientProperties;

/**
 * Check box that can also show a mixed state (for a property that differs
 * among the selected objects). In {@link #MODE_THREE_STATE} the state can be
 * {@link #STATE_MIXED}; the user's click always makes it plainly selected or
 * not.
 */
public class guiMultiStateCheckBox extends JCheckBox implements Modifiable {
	private static final long serialVersionUID = 1L;

	public static final int MODE_TWO_STATE = 0;
	public static final int MODE_THREE_STATE = 1;
	public static final int STATE_UNSELECTED = 0;
	public static final int STATE_SELECTED = 1;
	public static final int STATE_MIXED = 2;

	private int d_mode = MODE_TWO_STATE;
	private boolean d_mixed;
	private final ModifiedState d_modified = new ModifiedState();

	public guiMultiStateCheckBox(String text) {
		this(text, false);
	}

	public guiMultiStateCheckBox(String text, boolean selected) {
		super(text);
		// a click is the user's: modified before the item listeners hear of the new state
		setModel(new ToggleButtonModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void setPressed(boolean pressed) {
				if(!pressed && isPressed() && isArmed()) {
					setMixed(false);
					setModified(true);
				}
				super.setPressed(pressed);
			}
		});
		setSelected(selected);
	}

	public void setMode(int mode) {
		d_mode = mode;
		if(mode == MODE_TWO_STATE)
			setMixed(false);
	}

	public int getMode() {
		return d_mode;
	}

	public int getState() {
		return d_mixed ? STATE_MIXED : (isSelected() ? STATE_SELECTED : STATE_UNSELECTED);
	}

	/** Set the state; {@link #STATE_MIXED} is kept only in {@link #MODE_THREE_STATE}. */
	public void setState(int state) {
		if(state == STATE_MIXED) {
			super.setSelected(false);
			setMixed(d_mode == MODE_THREE_STATE);
		} else {
			setSelected(state == STATE_SELECTED);
		}
	}

	@Override
	public void setSelected(boolean selected) {
		setMixed(false);
		super.setSelected(selected);
	}

	private void setMixed(boolean mixed) {
		d_mixed = mixed;
		putClientProperty(FlatClientProperties.SELECTED_STATE,
			mixed ? FlatClientProperties.SELECTED_STATE_INDETERMINATE : null);
		repaint();
	}

	@Override
	public boolean isModified() {
		return d_modified.get();
	}

	@Override
	public void setModified(boolean modified) {
		d_modified.set(this, modified);
	}
}
