/*
 * Supplies the manager dialog with the FlowElements held under a FlowElementRoot, obtained by
 * flattening the tree, and shows each one by its name.
 */
package evdator.feature.flowpaths;

import java.util.ArrayList;
import java.util.Collection;

import evdator.data.EvdatorData;
import evdator.gui.ManagerDlg;

public class FlowElementManager implements ManagerDlg.IManager<FlowElement> {

	private final FlowElementRoot d_objs;
	
	public FlowElementManager(EvdatorData md, FlowElementRoot objs) {
		d_objs = objs;
	}

	@Override
	public int size() {
		return d_objs.flatten(FlowElement.class).size();
	}

	@Override
	public String describe(FlowElement obj) {
		return obj.getName();
	}

	@Override
	public Collection<FlowElement> getSorted() {
		// Copies the flattened result into a new list in the order flatten returns it; no sorting
		// is done here.
		return new ArrayList<>(d_objs.flatten(FlowElement.class));
	}

	FlowElementRoot getRoot() {
		return d_objs;
	}

}
