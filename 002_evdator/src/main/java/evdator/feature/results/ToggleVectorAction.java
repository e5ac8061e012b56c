/*
 * Flips a single selected VisLeaf between hidden and shown, exposed as a double-click action
 * through the shared static UI_HOOK. Its update method re-evaluates whether the hook is enabled
 * whenever the selection changes or the model is reset or loaded.
 */
package evdator.feature.results;

import java.util.Arrays;
import java.util.Collection;

import melvotra.gui.IDomainObject;
import melvotra.util.Events;
import melvotra.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AVisibilityAction;
import evdator.actions.Hide;
import evdator.actions.Show;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IDefaultAction;

public class ToggleVectorAction extends AVisibilityAction implements IDefaultAction  {

	/**
	 * The static hook wraps its own instance of this action, so every use of UI_HOOK runs that one
	 * object.
	 */
	public static final UIHook UI_HOOK = new UIHook(new ToggleVectorAction(), Intl.intl("Toggle Vector"));
	
	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		Collection<DataNode.VisLeaf> selected = md.selection.getSelected(DataNode.VisLeaf.class);
		// Nothing happens unless exactly one VisLeaf is selected. The whole one-element collection
		// is then passed to Hide or Show, chosen by that leaf's current visibility.
		if(selected != null && selected.size() == 1) {
			final DataNode.VisLeaf visLeaf = selected.iterator().next();
			if(visLeaf.isVisible()) {
				Hide.hide(app, md, selected);
			} else {
				Show.show(app, md, selected);
			}
		}
	}

	@Override
	public void update(Events events) {
		IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
		if(changelog.containsChange(EvdatorData.SELECTION_CHANGED) || changelog.containsChange(EvdatorData.MODEL_RESET) || changelog.containsChange(EvdatorData.MODEL_LOADED)) {
			final EvdatorData md = EvdatorApp.getAppData();
			assert md != null;
			UI_HOOK.setEnabled(md.selection.isSingleExclusive(DataNode.VisLeaf.class) || md.selection.isSingleExclusive(DataNode.VisLeaf.class));
		}
	}

	@Override
	public Collection<UIHook> getDoubleClickActions() {
		return Arrays.asList(UI_HOOK);
	}

	public ToggleVectorAction() {
		super(true);
	}

}
