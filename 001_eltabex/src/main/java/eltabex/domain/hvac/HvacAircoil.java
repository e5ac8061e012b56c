/*
 * Models an air coil in an HVAC network: coolant settings and the chosen Model live in the
 * inherited property map, alongside a time-varying fixed heat rate and one logic input pin.
 * Construction fills the map with zero-valued defaults and selects FIXEDQ. The fixed-rate setter
 * fires a change event only when the value really changes. Clones get their own pin, and equality
 * compares the rate, the inherited state and the pin.
 */
package eltabex.domain.hvac;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * The Aircoil node in a hvac sytem
 */
public class HvacAircoil extends HvacComponent implements IHvacObject, ISignalSink
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Map key for the selected Model value; defaults to FIXEDQ.
     */
    public static final String OPT_AIRCOIL_MODEL = "opt_aircoil_model"; //$NON-NLS-1$

    
    public enum Model
    {
        COOLANT,
        FIXEDQ
    }
    
    private TimeBasedValue<UnitDouble> d_fixedQ;
    
    @Deprecated
    private IInPin d_inPin;
    
    public HvacAircoil(String id)
    {
        super(id);

        // Each setProp call here also fires changedEvt.
        setDefaults(this);

        // Starts at zero kJ/s, which is the same as kilowatts.
        this.d_fixedQ = new TimeBasedValue<UnitDouble>(new UnitDouble(0,SI.KILO(SI.JOULE).divide(SI.SECOND)),TimeFunction.newDefault());
        this.d_inPin = new OneLogicInPin(this);
    }

    public static void setDefaults(HvacAircoil obj)
    {
        obj.setProp("TYPE_ID","AIRCOIL");   //$NON-NLS-1$
        obj.setProp("COOLANT_SPECIFIC_HEAT",new UnitDouble(0,SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN)))); //$NON-NLS-1$
        obj.setProp("COOLANT_MASS_FLOW",new UnitDouble(0,SI.KILOGRAM.divide(SI.SECOND)));   //$NON-NLS-1$
        obj.setProp("COOLANT_TEMPERATURE",new UnitDouble(0,SI.CELSIUS)); //$NON-NLS-1$
        obj.setProp("EFFICIENCY",new UnitDouble(0,Unit.ONE)); //$NON-NLS-1$
        obj.setProp(OPT_AIRCOIL_MODEL,Model.FIXEDQ);
    }
    
    /**
     * @return Returns the fixedQ.
     */
    public TimeBasedValue<UnitDouble> getFixedQ()
    {
        return d_fixedQ;
    }
    /**
     * @param val Set the fixedQ
     */
    public void setFixedQ(TimeBasedValue<UnitDouble> val)
    {
        // An equal value returns early so listeners are not notified of a no-op.
        if(theUtil.equal(this.d_fixedQ,val))
        {
            return;
        }
        
        this.d_fixedQ = val;
        
        changedEvt();
    }
    

    /**
     * @return The default input pin
     */
    @Override
    public IInPin getInputPin()
    {
        return d_inPin;
    }
    
    
    /**
     * Clone
     * @return A clone of the object
     */
    @Override
    public Object clone()
    {
        HvacAircoil b = (HvacAircoil) super.clone();
        // super.clone gives the copy its own map, but the pin field would still be shared;
        // clone(b) binds a new pin to the copy.
        b.d_inPin = (IInPin)this.d_inPin.clone(b);
        return b;
    }

    @Override
    public boolean equals(Object v)
    {        
        // The instanceof check guards every cast that follows.
        return v == this ||
            v instanceof HvacAircoil &&
            this.d_fixedQ.equals(((HvacAircoil)v).d_fixedQ) &&
            super.equals(v) &&
            d_inPin.equals(((HvacAircoil)v).d_inPin)
            ;
    }
}
