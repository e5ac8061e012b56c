package melvotra.gui;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/** Action that switches an option on and off. */
public abstract class BooleanAction extends SelectableAction {
	private static final long serialVersionUID = 1L;

	protected BooleanAction(String name, boolean selected) {
		this(name, selected, null);
	}

	protected BooleanAction(String name, boolean selected, Icon icon) {
		super(name, selected, icon);
	}

	/** Toggle the option (a bound toggle button has toggled it already). */
	@Override
	public void actionPerformed(ActionEvent e) {
		if(!fromBoundButton(e))
			setSelected(!isSelected());
	}
}
