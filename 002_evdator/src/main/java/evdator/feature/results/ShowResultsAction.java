/*
 * Provides a "Show Results" command that is offered both as a double-click action and in the
 * context menu's "edit" group. When run, it walks from the single selected node up to its
 * simulation. It then shows that simulation and hides every other simulation under the same
 * results root. All of this happens inside one undo step that also restores the selection. The
 * command's enabled state is recomputed whenever the selection changes or the model is reset or
 * loaded.
 */
package evdator.feature.results;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import melvotra.gui.IDomainObject;
import melvotra.util.Events;
import melvotra.util.GroupedSequence;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.Visibility;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;

/**
 * Shows a set of Results for a simulation and hides all other simulations. 
 */
class ShowResultsAction implements IContextMenuItem, IDefaultAction, IEventObserver {
	/**
	 * One hook is shared by the double-click list and the context menu, so enabling or disabling
	 * it affects both places.
	 */
	final UIHook showResults = new UIHook(new ShowResults(), Intl.intl("Show Results"));
	
	public ShowResultsAction() {}
	
	@Override
	public Collection<UIHook> getDoubleClickActions() {
		return Arrays.asList(showResults);
	}
	
	private static class ShowResults extends AMerlinOp {
		@Override
		public void run(EvdatorApp app, EvdatorData md) {
			Undo.begin(Intl.intl("Show Results"));
	
			Collection<DataNode> targets = md.selection.getSelected(DataNode.class);
			assert targets.size() == 1;
			// walk up from the selected node to its enclosing simulation
			DataNode target = targets.iterator().next();
			// A selected node that is already a SimulationRoot stops the loop at once; otherwise
			// each step moves to its parent until one is found.
			while (!DataNode.SimulationRoot.class.isInstance(target)) {
				target = (DataNode) md.hierarchy.getParent(target);
			}
			final Collection<DataNode> toShow = Collections.singleton(target);
			// The simulation's parent is cast to ResultsRoot. Every other SimulationRoot found
			// under it goes into toHide, so the target itself is never hidden.
			DataNode.ResultsRoot root = (DataNode.ResultsRoot) md.hierarchy.getParent(target);
			final Collection<DataNode.SimulationRoot> toHide = root.flatten(DataNode.SimulationRoot.class, obj -> !toShow.contains(obj));
			
			// This entry is recorded before the selection is cleared below, so undoing the step
			// can bring that selection back.
			Undo.insertUndoEntry_restoreSelection(md);
			try (EvdatorData.WriteLock ignored = md.lockWrite()) {
				md.selection.clear();
			}
			
			Visibility.setVisibility(md, toShow, toHide, true);
			
			Undo.end(md);
		}
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		root.getNode("edit").add(showResults);
	}

	@Override
	public void update(Events events) {
		IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
		if(changelog.containsChange(EvdatorData.SELECTION_CHANGED) || changelog.containsChange(EvdatorData.MODEL_RESET) || changelog.containsChange(EvdatorData.MODEL_LOADED)) {
			final EvdatorData md = EvdatorApp.getAppData();
			assert md != null;
			updateEnabled(md);
		}
	}

	private void updateEnabled(EvdatorData md) {
		// The hook is only enabled when isSingleExclusive accepts the selection for SimulationRoot
		// and VisRoot.
		boolean enabledFlag = md.selection.isSingleExclusive(DataNode.SimulationRoot.class, DataNode.VisRoot.class);
		showResults.setEnabled(enabledFlag);
	}
}
