package evdator.util;

import java.util.Comparator;

import evdator.data.schematics.geom.SchematicDoor;

/**
 * Comparator for the SchematicDoor
 * 
 *
 */
public class SchematicDoorNameComparator implements Comparator<SchematicDoor>
{
	@Override
	public int compare(SchematicDoor ed1, SchematicDoor ed2) {
		// Identical referance return 0
		if (ed1 == ed2) { // shortcut
			return 0;
		}
		// One null return -1 or 1
		if (ed1 == null) {
			// Nulls sort before every door. Names are compared without regard to case.
			return -1;
		}
		if (ed2 == null) {
			return 1;
		}
		// Compare the names of the doors
		String s1 = ed1.getName();
		String s2 = ed2.getName();
		return s1.compareToIgnoreCase(s2);
	}
}
