/*
 * Edits one constant UnitDouble through the given field, which ValueFieldEditor lays out, loads
 * and reads back.
 */
package evdator.gui.value;

import melvotra.gui.ValueField;
import melvotra.units.UnitDouble;

/**
 * Editor for constant unit double values
 */
public class UDValEditor extends ValueFieldEditor<UnitDouble> {
	private static final long serialVersionUID = 945224356118077032L;

	public UDValEditor(ValueField<UnitDouble> fld) {
		super(UnitDouble.class, fld);
	}

}
