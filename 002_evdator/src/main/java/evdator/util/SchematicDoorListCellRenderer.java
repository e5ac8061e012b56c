package evdator.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import evdator.Intl;
import evdator.data.schematics.geom.SchematicDoor;

/**
 * List renderer for displaying SchematicDoor objects in a JLIst control
 * 
 *
 */
public class SchematicDoorListCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 4754156063795684889L;

	@Override
	public Component getListCellRendererComponent(JList<?> list,
			Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Set the text value to the name of the SchematicDoor, unless'it is null
		SchematicDoor door = (SchematicDoor) value;
		// A null list entry is shown as the localized "Nearest". Any non-door value fails the
		// cast.
		String str = (door != null) ? door.getName() : Intl.intl("Nearest");
		// Default behavior calls toString() on object
		return super.getListCellRendererComponent(list, str, index, isSelected, cellHasFocus);
	}
}
