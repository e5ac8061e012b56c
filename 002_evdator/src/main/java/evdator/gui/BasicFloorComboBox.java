/*
 * Combo box of Floor objects ordered by ascending working Z, optionally led by a null entry shown
 * under nullName.
 */
package evdator.gui;

import java.util.Comparator;
import java.util.List;

import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;

public class BasicFloorComboBox extends MerlinComboBox<Floor> {

	private static final long serialVersionUID = 3972878896281373370L;
	private final boolean d_includeNull;

	public BasicFloorComboBox(EvdatorData md) {
		this(md, null);
	}

	public BasicFloorComboBox(EvdatorData md, String nullName) {
		super(md, Floor.class, new Floor[0]);
		setNullName(nullName);
		// A null nullName means no empty choice is added to the items.
		d_includeNull = nullName != null;

		setSorter(new Comparator<Floor>() {

			@Override
			public int compare(Floor o1, Floor o2) {
				// Compares working Z values, so floors with lower values sort first.
				return o1.getWorkingZ().compareTo(o2.getWorkingZ());
			}
		});
	}

	/**
	 * When enabled, inserts the null entry at index 0 of the item list.
	 */
	@Override
	protected List<Floor> getItems(EvdatorData md) {
		List<Floor> floors = super.getItems(md);
		if (d_includeNull) {
			floors.add(0, null);
		}
		return floors;
	}
}
