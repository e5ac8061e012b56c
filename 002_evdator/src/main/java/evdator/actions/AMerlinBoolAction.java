/*
 * An on/off action whose click is handed to UIHook, which runs it as an operation; run then passes
 * the current selected state to the subclass's work method. Subclasses supply only work, and
 * callers can change how UIHook runs it through setOptions.
 */
package evdator.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

import melvotra.gui.BooleanAction;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

public abstract class AMerlinBoolAction extends BooleanAction implements MerlinOp {
	private static final long serialVersionUID = 6467746175649123785L;

	/**
	 * Handed to UIHook.run on every invoke; it starts as NO_WAIT_CURSOR until setOptions replaces
	 * it.
	 */
	private int d_options = UIHook.NO_WAIT_CURSOR;
	
	public AMerlinBoolAction(String desc, boolean initValue) {
		this(desc, initValue, null);
	}
	
	public AMerlinBoolAction(String name, boolean selected, Icon icon) {
		super(name, selected, icon);
	}
	
	public void setOptions(int options) {
		this.d_options = options;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		
		// Only events raised by a Component start the operation, because UIHook needs a component
		// to run it against.
		if (e.getSource() instanceof Component) {			
			invoke(UIHook.getComponent(e));
		}
	}
	
	public void invoke(Component c) {
		UIHook.run(c, UIHook.formatForActionLog(this), this, d_options);
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		work(md, isSelected());
	}
	
	protected abstract void work(EvdatorData md, boolean isSelected);
}
