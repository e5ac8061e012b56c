/*
 * Describes an editable property whose value is a one-dimensional function. It carries short and
 * long text, a display name, descriptions of the x and y axes, optional bounds and a set of
 * predefined functions a caller can offer. Var and PredefFunction are plain value holders. The key
 * and default value go to IPropertySet.Prop, and the display name is exposed through INamedProp.
 */
package evdator.data.property;

import java.awt.Component;
import java.util.function.Function;
import java.util.function.Predicate;

import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.IPropertySet;

import evdator.data.value.IFunction1d;

public class Function1dProp
    extends IPropertySet.Prop<IFunction1d>
    implements INamedProp
{
    /**
     * One axis of the function: its text, an integer unit type and a predicate applied to
     * UnitDouble values.
     */
    public static class Var {
        public final String desc;
        public final int unitType;
        public final Predicate<UnitDouble> filter;
        
        public Var(String desc, int unitType) {
            // Without an explicit filter, every value is accepted through Filters.acceptAll.
            this(desc, unitType, Filters.acceptAll());
        }
        
        public Var(String desc, int unitType, Predicate<UnitDouble> filter) {
            this.desc = desc;
            this.unitType = unitType;
            this.filter = filter;
        }
    }
    
    /**
     * A named preset; func builds the IFunction1d from a Component argument when the preset is
     * chosen.
     */
    public static class PredefFunction {
        public final String shortDesc;
        public final String longDesc;
        public final Function<Component, IFunction1d> func;
        
        public PredefFunction(String shortDesc, String longDesc,
                              Function<Component,IFunction1d> func) {
            this.shortDesc = shortDesc;
            this.longDesc = longDesc;
            this.func = func;
        }
    }
    
    public final String desc;
    public final String longDesc;
    public final String displayName;
    public final Var x;
    public final Var y;
    /**
     * Unlike the other fields, predef and bounds are not final and can be replaced after
     * construction. When no presets are passed, the varargs parameter yields an empty array rather
     * than null.
     */
    public PredefFunction[] predef;
    public UnitDouble[] bounds;
    
    public Function1dProp(Object key, IFunction1d defVal,
                          String desc, String longDesc, String displayName,
                          Var x, Var y,
                          PredefFunction... predef) {
        // The default bounds are a four-slot array in which every slot is null.
        this(key, defVal, desc, longDesc, displayName, x, y,
             new UnitDouble[] {null, null, null, null},
             predef);
    }   
    
    public Function1dProp(Object key, IFunction1d defVal,
                          String desc, String longDesc, String displayName,
                          Var x, Var y,
                          UnitDouble[] bounds,
                          PredefFunction... predef) {
        super(key, defVal);
        this.desc = desc;
        this.longDesc = longDesc;
        this.displayName = displayName;
        this.x = x;
        this.y = y;
        this.predef = predef;
        this.bounds = bounds;
    }

    /**
     * Returns displayName, which is kept separate from desc and longDesc.
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }
}
