/*
 * A base for visibility operations that enables itself only while the selection holds elements
 * that support visibility locally. A selection observer calls update, which rebuilds that filtered
 * set. Helpers give subclasses the same filter over the selection or over the whole model.
 */
package evdator.actions;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.util.MerlinUtil;

public abstract class AVisibilityAction extends AMerlinOp implements IEventObserver {
	public AVisibilityAction() {
		this(false);
	}
	
	public AVisibilityAction(boolean alwaysEnabled) {
		// With alwaysEnabled, no observer is registered and the inherited flag stays true.
		if (! alwaysEnabled) {
			SelectionObserver.add(this, IMerlinObj.class);
			// Sets the initial enabled state from the selection as it is now.
			update(null);
		}
	}
		
	@Override
	public void update(Events events) {
		EvdatorData md = EvdatorApp.getApp().getData(); 
		setEnabled(! getSelectedObjs(md).isEmpty());
	}
	
	protected static Predicate<ICompElement> getFilter() {
		return (c) -> c.isSupportedLocally(EvdatorData.VISIBILITY);
	}
	
	protected static Set<? extends IMerlinObj> getSelectedObjs(EvdatorData md) {
		// The selection is flattened to ICompElement members that pass getFilter, so selected
		// groups count through their children.
		return md.selection.flatten(ICompElement.class, getFilter());
	}
	
	protected static Collection<? extends IMerlinObj> getAllObjects(EvdatorData md) {
		return MerlinUtil.flatten(md.getChildren(), ICompElement.class, getFilter());
	}
}
