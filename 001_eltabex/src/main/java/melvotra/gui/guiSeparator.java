/*
 * Horizontal Swing separator whose orientation is fixed by its no-argument constructor.
 */
package melvotra.gui;

import javax.swing.JSeparator;

/** Horizontal separator line. */
public class guiSeparator extends JSeparator {
	private static final long serialVersionUID = 1L;

	public guiSeparator() {
		super(HORIZONTAL);
	}
}
