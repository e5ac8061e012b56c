package melvotra.gui;

import org.jscience.physics.units.Unit;

import melvotra.gui.format.UnitDoubleFormat;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;

/**
 * Field of a value with a unit, shown in its display unit; an entry may name
 * another compatible unit.
 */
public class guiUnitDoubleField extends guiValueField<UnitDouble> {
	private static final long serialVersionUID = 1L;

	private final ValueFields.FixedUnitSrc d_unit;

	public guiUnitDoubleField(Unit unit) {
		this(new UnitDouble(0, unit), UnitDoubleVR.unbounded());
	}

	public guiUnitDoubleField(UnitDouble value, UnitDoubleVR range) {
		this(new ValueFields.FixedUnitSrc(value.getUnit()), value, range);
	}

	private guiUnitDoubleField(ValueFields.FixedUnitSrc unit, UnitDouble value, UnitDoubleVR range) {
		super(new UnitDoubleFormat(unit), value);
		d_unit = unit;
		setValueRange(range);
	}

	public Unit<?> getDisplayUnit() {
		return d_unit.getUnit();
	}

	/** Show the value in <tt>unit</tt> from now on; a value of another kind stays as shown until a value of that unit is set. */
	public void setDisplayUnit(Unit<?> unit) {
		d_unit.setUnit(unit);
		UnitDouble value = getValue();
		if(value == null || value.getUnit().isCompatible(unit))
			setValue(value);
	}

	public void setValueRange(UnitDoubleVR range) {
		setFilter(range);
	}

	/** Show <tt>value</tt> as the given texts (the first that sorts first), and read them as it. */
	public void aliasValue(UnitDouble value, String... aliases) {
		for(String a: aliases)
			getFormat().alias(value, a);
		setValue(getValue());
	}
}
