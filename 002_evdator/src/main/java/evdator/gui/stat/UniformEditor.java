/*
 * Edits a uniform curve through two unit-aware fields for min and max, which are public fields.
 * loadValue copies the curve's bounds into the fields, and saveValue builds a new UniformCurve
 * from them. validateData adds a min <= max check after the base editor's checks.
 */
package evdator.gui.stat;

import java.util.function.Supplier;

import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.value.AValEditor;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.stat.UniformCurve;

import evdator.Intl;
import evdator.gui.MerlinValueFields;
import evdator.gui.value.EditValDlg;
import evdator.unitsystem.SIUS;

public class UniformEditor extends AValEditor<UniformCurve>
{
    private static final long serialVersionUID=-1890725361403928839L;
    public ValueField<UnitDouble> d_min,d_max;
    
    public UniformEditor(int unitType)
    {
        // The default range comes from UnitDoubleVR.above at zero, in the SI unit for unitType.
        this(unitType,UnitDoubleVR.above(0.0,SIUS.unit(unitType),true));
    }
    
    public UniformEditor(int unitType,UnitDoubleVR range)
    {
        super(UniformCurve.class);
        // Each call makes a new field that defaults to zero in unitType, uses the given range and
        // is registered with the base editor.
        Supplier<ValueField<UnitDouble>> fieldFactory=()->(ValueField)registerEd(MerlinValueFields.udFld(SIUS.newud(0,unitType),range,unitType));
        d_min=fieldFactory.get();
        d_max=fieldFactory.get();
        GridBagHelper gb=new GridBagHelper(this,false);
        gb.addRow(new Object[] {Intl.intl("Min:"),d_min,Intl.intl("Max:"),d_max});
        gb.finalizeRows();
    }

    public void add(GridBagHelper gb)
    {
        gb.add(new Object[] {this,1.0});
    }

    @Override
    public UniformCurve saveValue()
    {
        return new UniformCurve((UnitDouble)d_min.getValue(),(UnitDouble)d_max.getValue());
    }

    @Override
    public void loadValue(UniformCurve uc)
    {
        d_min.setValue(uc.getMin());
        d_max.setValue(uc.getMax());
    }

    @Override
    public boolean validateData(boolean showWarn,boolean allowModify)
    {
        if(!super.validateData(showWarn,allowModify))
            return false;

        UnitDouble min=(UnitDouble)d_min.getValue();
        UnitDouble max=(UnitDouble)d_max.getValue();
        Unit u=min.getUnit();
        // Both bounds are read as plain numbers in min's unit, and then compared. For example, min
        // 4 and max 3 give 4 > 3 and fail, while equal bounds pass.
        double v1=min.getValue(u),v2=max.getValue(u);
        if(v1>v2)
        {
            if(showWarn)
                EditValDlg.showInvalidEntryMessage(this,Intl.intl("Req: Min <= Max"));
            return false;
        }
        return true;
    }
}
