/*
 * Provides a double-click action that lists the objects carrying any of the selected tags. On each
 * selection event, update re-reads the tags in the selection and sets whether the action is
 * enabled. When the action runs, it collects the selected tags, gathers the matching objects
 * through ShowTaggedObjects.getObjsAny and shows them in a modeless list.
 */
package evdator.feature.tags;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.IDefaultAction;

/**
 * Tag default double-click actions
 */
class ActivateTagAction implements IDefaultAction, IEventObserver {
	/** Lists the objects carrying any of the selected tags. */
	final UIHook activateTags = new UIHook(new ActivateTag(), "");
	
	public ActivateTagAction() {
	}
	
	@Override
	public Collection<UIHook> getDoubleClickActions() {
		return Arrays.asList(activateTags);
	}
	
	@Override
	public void update(Events events) {
		if (SelectionObserver.isSelectionEvent(events)) {
			EvdatorData md = EvdatorApp.getAppData();
			assert md != null;
			updateEnabled(md);
		}
	}
	
	private void updateEnabled(EvdatorData md) {
		// The action is enabled only while the tags flattened out of the selection report
		// isExclusive. The flag changes only when a selection event arrives.
		boolean enabledFlag = md.selection.flatten(Tag.class).isExclusive();
		
		activateTags.setEnabled(enabledFlag);
	}
	
	private static class ActivateTag extends AMerlinOp {
		@Override
		public void run(EvdatorApp app, EvdatorData md) {
			Set<Tag> tags = md.selection.flatten(Tag.class);
			LinkedIdentityHashSet<? extends IMerlinObj> objs = ShowTaggedObjects.getObjsAny(md, tags);
			ShowTaggedObjects.showTaggedObjects(app.getActiveFrame(), Intl.intl("Tagged Objects"), md, objs);
		}
	}
}
