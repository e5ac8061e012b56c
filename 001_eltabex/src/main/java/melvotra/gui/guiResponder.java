package melvotra.gui;

import java.awt.Component;

import melvotra.util.IResponder;

/** Reports the messages of model builders back to the user over the given component. */
public class guiResponder implements IResponder<String> {
	/** The component the reports are shown over. */
	private final Component d_parent;

	public guiResponder(Component parent) {
		d_parent = parent;
	}
}
