/*
 * Edits a normal curve limited by a min and a max through four unit-aware fields. loadValue fills
 * min, max, mean and std dev from the curve, and saveValue passes the same four fields, in the
 * same order, to a new StdNormCurve. validateData runs the base editor's checks, then requires min
 * <= max, then min <= mean <= max, then std dev >= 0. It returns false at the first failed check
 * and shows a message only when showWarn is set.
 */
package evdator.gui.stat;

import java.util.function.Supplier;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.value.AValEditor;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.stat.StdNormCurve;

import evdator.Intl;
import evdator.gui.MerlinValueFields;
import evdator.unitsystem.SIUS;

public class NormEditor extends AValEditor<StdNormCurve>
{
    private static final long serialVersionUID=-6283225512750292888L;
    private final ValueField<UnitDouble> d_min,d_max,d_mean,d_stdDev;

    public NormEditor(int unitType)
    {
        // The default range comes from UnitDoubleVR.above at zero, in the SI unit for unitType.
        this(unitType,UnitDoubleVR.above(0,SIUS.unit(unitType),true));
    }
    
    public NormEditor(int unitType,UnitDoubleVR range)
    {
        super(StdNormCurve.class);
        // Each call makes a new field that defaults to zero in unitType, uses the given range and
        // is registered with the base editor. Mean and std dev share the range of the bounds.
        Supplier<ValueField<UnitDouble>> fieldFactory=()->(ValueField)registerEd(MerlinValueFields.udFld(new UnitDouble(0,SIUS.unit(unitType)),range,unitType));
        d_min=fieldFactory.get();
        d_max=fieldFactory.get();
        d_mean=fieldFactory.get();
        d_stdDev=fieldFactory.get();

        guiLabel mean=new guiLabel(Intl.intl("Mean (\u03BC):"));
        mean.setToolTipText("The mean or average of this normal distribution.");
        
        guiLabel stDev=new guiLabel(Intl.intl("Std. Dev. (\u03C3):"));
        stDev.setToolTipText("The standard deviation of this normal distribution.");
        
        GridBagHelper gb=new GridBagHelper(this,false);
        gb.addRow(new Object[] {Intl.intl("Min:"),d_min,Intl.intl("Max:"),d_max});
        gb.addRow(new Object[] {mean,d_mean,stDev,d_stdDev});
        gb.finalizeRows();
    }

    public void add(GridBagHelper gb)
    {
        gb.add(new Object[] {this,1.0});
    }

    @Override
    public StdNormCurve saveValue()
    {
        // The argument order min, max, mean, std dev matches the order in which loadValue fills
        // the fields.
        return new StdNormCurve(d_min.getValue(),d_max.getValue(),
            d_mean.getValue(),d_stdDev.getValue());
    }

    @Override
    public void loadValue(StdNormCurve snc)
    {
        d_min.setValue(snc.getMin());
        d_max.setValue(snc.getMax());
        d_mean.setValue(snc.getAvg());
        d_stdDev.setValue(snc.getStdDev());
    }

    @Override
    public boolean validateData(boolean showWarn,boolean allowModify)
    {
        if(!super.validateData(showWarn,allowModify))
            return false;

        //test Min <= Mean <= Max
        UnitDouble min=(UnitDouble)d_min.getValue();
        UnitDouble max=(UnitDouble)d_max.getValue();
        // The bounds are checked before the mean, so the mean message only appears when min <=
        // max. For example, min 5 and max 3 give 2 and are rejected here.
        if(min.sub(max).getValueNoUnit()>0)
        {
            if(showWarn)
                guiDialog.showInvalidEntryMessage(this,Intl.intl("Req: Min <= Max"));
            return false;
        }
        UnitDouble mean=(UnitDouble)d_mean.getValue();
        // For example, with min 2, max 10 and mean 12, mean minus max is 2, so the check fails. A
        // mean equal to either bound gives 0 and passes.
        if(min.sub(mean).getValueNoUnit()>0 || mean.sub(max).getValueNoUnit()>0)
        {
            if(showWarn)
                guiDialog.showInvalidEntryMessage(this,Intl.intl("Req: Min <= Mean <= Max"));
            return false;
        }
        
        //test if StdDev >= 0
        UnitDouble stdDev=(UnitDouble)d_stdDev.getValue();
        // A std dev of exactly zero passes; only negative values are rejected.
        if(stdDev.getValueNoUnit()<0)
        {
            if(showWarn)
                guiDialog.showInvalidEntryMessage(this,Intl.intl("Req: StdDev >= 0"));
            return false;
        }

        return true;
    }
}
