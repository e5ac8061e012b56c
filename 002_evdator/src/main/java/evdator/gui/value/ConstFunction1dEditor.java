/*
 * Edits a constant one-dimensional function with a single unit-aware number field. Loading copies
 * the function's value into the field, and saving wraps the field's current value in a new
 * constant function. The field starts at zero in the unit type of the property's y axis, and the
 * property's y filter restricts what the user may enter.
 */
package evdator.gui.value;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.value.AValEditor;
import melvotra.units.UnitDouble;

import evdator.data.property.Function1dProp;
import evdator.data.value.ConstFunction1d;
import evdator.gui.MerlinValueFields;
import evdator.unitsystem.SIUS;

public class ConstFunction1dEditor extends AValEditor<ConstFunction1d> {
	private static final long serialVersionUID = 563685728660590399L;
	
	private final ValueField<UnitDouble> d_valFld;
	
	public ConstFunction1dEditor(Function1dProp prop) {
		super(ConstFunction1d.class);
		
		d_valFld = registerEd(
			MerlinValueFields.udFld(SIUS.newud(0.0, prop.y.unitType), prop.y.filter, prop.y.unitType));
		
		GridBagHelper gb = new GridBagHelper(this);
		add(gb);
		gb.finalizeRows();
	}
	
	public void add(GridBagHelper gb) {
		gb.add(d_valFld, GridBagHelper.Fill.HORIZONTAL);
	}

	@Override
	protected void loadValue(ConstFunction1d value) {
		d_valFld.setValue(value.val);
	}

	@Override
	protected ConstFunction1d saveValue() {
		return new ConstFunction1d((UnitDouble)d_valFld.getValue());
	}

}
