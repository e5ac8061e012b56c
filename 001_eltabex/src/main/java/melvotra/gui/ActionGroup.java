package melvotra.gui;

import java.util.ArrayList;
import java.util.List;

/** Group of {@link MutuallyExclusiveAction}s of which at most one is selected. */
public class ActionGroup {
	private final List<MutuallyExclusiveAction> d_actions = new ArrayList<>();

	public void add(MutuallyExclusiveAction action) {
		d_actions.add(action);
		action.d_group = this;
		if(action.isSelected())
			selected(action);
	}

	void selected(MutuallyExclusiveAction action) {
		for(MutuallyExclusiveAction a: d_actions) {
			if(a != action)
				a.setSelected(false);
		}
	}
}
