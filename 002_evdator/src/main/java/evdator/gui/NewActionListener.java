/*
 * Turns a NewObject into a button or menu listener. Each action event runs NewObject.add inside an
 * AMerlinOp through UIHook.run, with the event's component as source.
 */
package evdator.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.NewObject;
import evdator.actions.UIHook;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;

public class NewActionListener<T extends ICompElement> implements ActionListener {

	private final NewObject<T> d_newObj;
	public NewActionListener(final NewObject<T> newObj) { d_newObj = newObj; }
	
	@Override
	@SuppressWarnings("synthetic-access")
	public void actionPerformed(final ActionEvent e) {
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(final EvdatorApp app, final EvdatorData md) {
				// Passes false as add's third argument on every event.
				d_newObj.add(app, md, false);
			}
		};
		UIHook.run(UIHook.getComponent(e), "NewAction", op, 0);
	}
}
