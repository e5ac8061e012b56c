package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * Action with a selected state, shown by toggle buttons and check or radio
 * menu items (through {@link #SELECTED_KEY}, and as their item listener).
 * {@link #stateChanged()} is called whenever the state changes.
 */
public abstract class SelectableAction extends guiAction implements ItemListener {
	private static final long serialVersionUID = 1L;

	protected SelectableAction(String name, boolean selected, Icon icon) {
		super(name, icon);
		putValue(SELECTED_KEY, selected);
		addPropertyChangeListener(e -> {
			if(SELECTED_KEY.equals(e.getPropertyName()))
				stateChanged();
		});
	}

	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean selected) {
		putValue(SELECTED_KEY, selected);
	}

	public void setIcon(Icon icon) {
		putValue(SMALL_ICON, icon);
	}

	/** Called after the selected state changed. */
	protected void stateChanged() {
	}

	/** Follow the state of a button or menu item this action listens to. */
	@Override
	public void itemStateChanged(ItemEvent e) {
		if(e.getStateChange() == ItemEvent.SELECTED)
			setSelected(true);
		else if(e.getStateChange() == ItemEvent.DESELECTED)
			setSelected(false);
	}

	/** True when the event comes from a button bound to this action (which already set the state). */
	protected boolean fromBoundButton(ActionEvent e) {
		return e != null && e.getSource() instanceof AbstractButton && ((AbstractButton)e.getSource()).getAction() == this;
	}
}
