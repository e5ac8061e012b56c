/*
 * Edits a constant curve through one unit-aware value field. Loading copies the curve's max into
 * the field, and saving wraps the field's current value in a new ConstantCurve.
 */
package evdator.gui.stat;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.value.AValEditor;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.stat.ConstantCurve;

import evdator.gui.MerlinValueFields;

/**
 * An editor for a {@link ConstantCurve}
 *
 */
public class ConstantEditor extends AValEditor<ConstantCurve>
{
private static final long serialVersionUID=-5712127524943573756L;
private final ValueField<UnitDouble> d_fldConst;

/**
 * Constructor
 * @param unit                    - measurement unit to use for the const
 * @param range                   - range of accepted values
 */
public ConstantEditor(int unit,UnitDoubleVR range)
{
    super(ConstantCurve.class);
    // The field is built for the given range and unit and then registered with the base editor.
    d_fldConst=(ValueField)registerEd(MerlinValueFields.udFld(range,unit));
    GridBagHelper constantGB=new GridBagHelper(this,false);
    constantGB.addRow(new Object[] {d_fldConst,1.0});
}

public void add(GridBagHelper gb)
{
    gb.add(new Object[] {d_fldConst,GridBagHelper.Fill.HORIZONTAL});
}

@Override
protected ConstantCurve saveValue()
{
    return new ConstantCurve(d_fldConst.getValue());
}

@Override
public void loadValue(ConstantCurve value)
{
    // Only the curve's max is read, so a constant curve is expected to report its single value
    // there. The value must not be null, because getMax is called on it directly.
    d_fldConst.setValue(value.getMax());
}
}
