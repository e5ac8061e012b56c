/*
 * Plain JLabel subclass with no added behaviour; its three constructors pass nothing, a text or an
 * icon straight to JLabel.
 */
package melvotra.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/** Label of this package. */
public class guiLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	public guiLabel() {
		super();
	}

	public guiLabel(String text) {
		super(text);
	}

	public guiLabel(Icon icon) {
		super(icon);
	}
}
