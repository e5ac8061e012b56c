/*
 * Hides the given objects, or the current selection when run from its UI hook, as one named undo
 * step made while the model's write lock is held.
 */
package evdator.actions;

import java.util.Collection;
import java.util.Collections;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;

public class Hide extends AVisibilityAction {
	public static final UIHook UI_HOOK = new UIHook(new Hide(), Intl.intl("Hide"));
	
	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		hide(app, md, getSelectedObjs(md));
	}

	public static void hide(EvdatorApp app, EvdatorData md, Collection<?> objs) {
		// The lock covers begin through end, so the whole undo group is recorded under that one
		// lock.
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Hide"));
				Visibility.setVisibility(md, Collections.EMPTY_SET, objs, true);
			Undo.end(md);
		}
	}
}
