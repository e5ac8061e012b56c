package melvotra.gui;

import java.awt.Component;

/** The modified flag of a field; setting it reports the modification to the enclosing {@link guiPanel}. */
final class ModifiedState {
	private boolean d_modified;

	boolean get() {
		return d_modified;
	}

	void set(Component field, boolean modified) {
		d_modified = modified;
		if(modified)
			guiPanel.fireModified(field);
	}
}
