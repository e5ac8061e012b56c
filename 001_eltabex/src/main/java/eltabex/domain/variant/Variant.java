package eltabex.domain.variant;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.domain.ramp.Ramp;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * A class which allows a variable to receive one of a number of values. The values are defined
 * as:
 * <ul>
 * <li> -constant
 * <li> -ramp
 * <li> -fractional ramp
 * <li> -undefined/FDS default
 *</ul>
 *
 */
public class Variant implements Serializable, Cloneable {
    static final long serialVersionUID = 1L;
    
    public static enum Type {
        DEFAULT, CONSTANT, RAMP, FRACTIONAL_RAMP;
    }
    
    /**
     * The shared default wraps the DefObj singleton, and isDefault() compares by identity against
     * that singleton.
     */
    public static final Variant DEFAULT = new Variant( DefObj.INSTANCE );
    
    public final Object val;
    
    /**
     * Only the factories below call this. The value is a UnitDouble, Ramp, FractionalRamp or
     * DefObj.INSTANCE, or null if constant(null) is called.
     */
    private Variant( Object val ) {
        this.val = val;
    }
    
    @Override
    public boolean equals( Object obj ) {
        if ( !(obj instanceof Variant) ) return false;
        Variant var = (Variant)obj;
        return theUtil.equal( val, var.val );
    }
    
    @Override
    public int hashCode() {
        return 2508582 + theUtil.hashCode(val.hashCode());
    }
    
    /**
     * A stream carrying no value resolves to the shared DEFAULT. Any other value keeps this new
     * instance; a deserialized default still passes isDefault() because DefObj resolves to its
     * singleton.
     */
    private Object readResolve() throws ObjectStreamException {
        return val == null ? DEFAULT : this;
    }
    
    @Override
    public Variant clone() {
        // Only ramp-bearing values get a new Variant. Constants and the default return this same
        // instance.
        if ( val instanceof Ramp ) 
            return new Variant( ((Ramp)val).clone() );
        else if ( val instanceof FractionalRamp ) {
            FractionalRamp oldVal = (FractionalRamp)val;
            // The ramp is copied but constInput is shared with the original.
            return new Variant( new FractionalRamp( oldVal.constInput, (Ramp)oldVal.fractionalRamp.clone() ) );
        } else return this;
    }
    
    public boolean isConstant() {
        return val instanceof UnitDouble;
    }
    
    public boolean isRamp() {
        return val instanceof Ramp;
    }
    
    public boolean isFractionalRamp() {
        return val instanceof FractionalRamp;
    }
    
    public boolean isDefault() {
        return val == DefObj.INSTANCE;
    }
    
    /**
     * Returns the {@link eltabex.domain.variant.Variant.Type Type} of this Variant.
     */
    public Type getType() {
        // A constant is tested first. Any value matching none of the checks, null included,
        // reports DEFAULT even though isDefault() is false for it.
        if ( isConstant() ) return Type.CONSTANT;
        if ( isRamp() ) return Type.RAMP;
        if ( isFractionalRamp() ) return Type.FRACTIONAL_RAMP;
        return Type.DEFAULT;
    }
    
    /**
     * Creates a new Variant with the specified constant value or its default, if null value is passed in.
     */
    public static Variant constOrDefault( UnitDouble val ) {
        // A null value gives the shared DEFAULT rather than a Variant holding null.
        if ( val == null ) return def();
        else return constant( val );
    }
    
    /**
     * Creates a new Variant with the specified constant value.
     */
    public static Variant constant( UnitDouble val ) {
        return new Variant( val );
    }
    
    /**
     * Creates a new Variant with the specified constant value.
     */
    public static Variant constant( double val, Unit unit ) {
        return constant( new UnitDouble( val, unit ) );
    }
    
    /**
     * Creates a new Variant set to the specified Ramp.
     */
    public static Variant ramp( Ramp ramp ) {
        return new Variant( ramp );
    }
    
    /**
     * Returns the Variant set to the default FDS value.
     */
    public static Variant def() {
        return DEFAULT;
    }
    
    /**
     * Creates a Variant which uses the FractionalRamp Type, using a constant input value
     * multiplied by a normalized fractional Ramp.
     */
    public static Variant fracRamp( double val, Unit unit, Ramp ramp ) {
        return fracRamp( new UnitDouble( val, unit ), ramp );
    }
    
    /**
     * Creates a Variant which uses the FractionalRamp Type, using a constant input value
     * multiplied by a fractional Ramp.
     */
    public static Variant fracRamp( UnitDouble constVal, Ramp ramp ) {
        return new Variant( new FractionalRamp( constVal, ramp ) );
    }
    
    /**
     * Marker value for the default. readResolve keeps one instance, so the identity check in
     * isDefault() survives serialization.
     */
    private static class DefObj implements Serializable {
        static final long serialVersionUID = 1L;
        public static final DefObj INSTANCE = new DefObj();
        
        private Object readResolve() throws ObjectStreamException { return INSTANCE; }
    }
    
    /**
     * Object representing a curve defined by a constant multiplied by the output of a normalized Ramp.
     */
    public static class FractionalRamp implements Serializable {
        static final long serialVersionUID = 1L;
        public final UnitDouble constInput;
        public final Ramp fractionalRamp;
        
        /**
         * Private, so instances come only from fracRamp.
         */
        private FractionalRamp( UnitDouble constInput, Ramp fractionalRamp ) {
            this.constInput = constInput;
            this.fractionalRamp = fractionalRamp;
        }
    }
    
}
