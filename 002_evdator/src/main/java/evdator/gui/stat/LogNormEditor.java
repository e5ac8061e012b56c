/*
 * Edits a lognormal curve through four unit-aware fields: min, max, location and scale. loadValue
 * copies the curve's min, max, avg and std dev into them in that order. saveValue builds a new
 * LogNormCurve from the same four fields in the same order. validateData runs the base editor's
 * checks first, then requires min <= max, then scale >= 0, and stops at the first failure.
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
import melvotra.util.stat.LogNormCurve;

import evdator.Intl;
import evdator.gui.MerlinValueFields;
import evdator.unitsystem.SIUS;

public class LogNormEditor extends AValEditor<LogNormCurve>
{
private static final long serialVersionUID=4544543790625726703L;
private final ValueField<UnitDouble> d_min, d_max, d_logMean, d_logStDev;

public LogNormEditor(int unitType)
{
    // The default range comes from UnitDoubleVR.above at zero, in the SI unit for unitType.
    this(unitType,UnitDoubleVR.above(0.0,SIUS.unit(unitType),true));
}

public LogNormEditor(int unitType,UnitDoubleVR range)
{
    super(LogNormCurve.class);
    // Each call makes a new field that defaults to zero in unitType, uses the given range and is
    // registered with the base editor. Location and scale therefore share the range given for min
    // and max.
    Supplier<ValueField<UnitDouble>> fieldFactory=()->(ValueField)registerEd(MerlinValueFields.udFld(SIUS.newud(0,unitType),range,unitType));
    d_min=fieldFactory.get();
    d_max=fieldFactory.get();
    d_logMean=fieldFactory.get();
    d_logStDev=fieldFactory.get();

    guiLabel location=new guiLabel(Intl.intl("Location (\u03BC):"));
    location.setToolTipText(Intl.intl("Location parameter (\u03BC) is the "+
        "normal mean of this lognormal distribution."));
    
    guiLabel scale=new guiLabel(Intl.intl("Scale (\u03C3):"));
    scale.setToolTipText(Intl.intl("Scale parameter (\u03C3) is the normal "+
        "std. dev. of this lognormal distribution - it must be positive or zero."));
    
    GridBagHelper gb=new GridBagHelper(this,false);
    gb.addRow(new Object[] {Intl.intl("Min:"),d_min,Intl.intl("Max:"),d_max});
    gb.addRow(new Object[] {location,d_logMean,scale,d_logStDev});
    gb.finalizeRows();
}

public void add(GridBagHelper gb)
{
    gb.add(new Object[] {this,1.0});
}

@Override
public void loadValue(LogNormCurve lnc)
{
    d_min.setValue(lnc.getMin());
    d_max.setValue(lnc.getMax());
    // The avg fills the location field and the std dev fills the scale field, matching the
    // argument order saveValue passes to LogNormCurve.
    d_logMean.setValue(lnc.getAvg());
    d_logStDev.setValue(lnc.getStdDev());
}

@Override
public LogNormCurve saveValue()
{
    return new LogNormCurve(d_min.getValue(),d_max.getValue(),
        d_logMean.getValue(),d_logStDev.getValue());
}

@Override
public boolean validateData(boolean showWarn,boolean allowModify)
{
    if(!super.validateData(showWarn,allowModify))
        return false;

    //test if Min > Max
    UnitDouble min=(UnitDouble)d_min.getValue();
    UnitDouble max=(UnitDouble)d_max.getValue();
    // Compares by the sign of min minus max. For example, min 5 and max 3 give 2, which is
    // rejected; equal bounds give 0 and pass.
    if(min.sub(max).getValueNoUnit()>0)
    {
        if(showWarn)
            guiDialog.showInvalidEntryMessage(this,Intl.intl("Req: Min <= Max"));
        return false;
    }

    //test if Scale parameter < 0
    UnitDouble stdDev=(UnitDouble)d_logStDev.getValue();
    // A scale of exactly zero passes; only negative values are rejected.
    if(stdDev.getValueNoUnit()<0)
    {
        if(showWarn)
            guiDialog.showInvalidEntryMessage(this,Intl.intl("Req: Scale parameter >= 0"));
        return false;
    }

    return true;
}
}
