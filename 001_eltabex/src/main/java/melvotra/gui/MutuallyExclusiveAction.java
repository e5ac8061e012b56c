package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

/**
 * One of several choices of an {@link ActionGroup}: selecting it deselects the
 * others; it is deselected only by selecting another.
 */
public abstract class MutuallyExclusiveAction extends SelectableAction {
	private static final long serialVersionUID = 1L;

	ActionGroup d_group;

	protected MutuallyExclusiveAction(String name, boolean selected) {
		super(name, selected, null);
		addPropertyChangeListener(e -> {
			if(SELECTED_KEY.equals(e.getPropertyName()) && isSelected() && d_group != null)
				d_group.selected(this);
		});
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		setSelected(true);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if(e.getStateChange() == ItemEvent.SELECTED)
			setSelected(true);
	}
}
