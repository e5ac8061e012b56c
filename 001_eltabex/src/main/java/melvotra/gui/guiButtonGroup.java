/*
 * Button group filled from a list of buttons, skipping nulls, that can stream its buttons in the
 * order they were added.
 */
package melvotra.gui;

import java.util.Collections;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/** Button group built from its buttons. */
public class guiButtonGroup extends ButtonGroup {
	private static final long serialVersionUID = 1L;

	public guiButtonGroup(AbstractButton... buttons) {
		for(AbstractButton b: buttons) {
			// Null entries are skipped, so callers can pass buttons that may not exist.
			if(b != null)
				add(b);
		}
	}

	public Stream<AbstractButton> stream() {
		return Collections.list(getElements()).stream();
	}
}
