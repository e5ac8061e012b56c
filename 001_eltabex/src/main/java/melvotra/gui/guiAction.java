package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Action with a name and optional icon. Built with an {@link ActionListener},
 * it hands its events to it; otherwise subclasses override
 * {@link #actionPerformed(ActionEvent)}.
 */
public class guiAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	private final ActionListener d_listener;

	public guiAction(String name) {
		this(name, (Icon)null);
	}

	public guiAction(String name, Icon icon) {
		super(name, icon);
		d_listener = null;
	}

	public guiAction(String name, ActionListener listener) {
		super(name);
		d_listener = listener;
	}

	public String getName() {
		return (String)getValue(NAME);
	}

	public Icon getIcon() {
		return (Icon)getValue(SMALL_ICON);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(d_listener != null)
			d_listener.actionPerformed(e);
	}

	/** Re-evaluate whether the action is enabled; subclasses whose state depends on the model do so. */
	public void updateEnabled() {
	}
}
