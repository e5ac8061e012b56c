package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Predicates;
import melvotra.util.Task;
import melvotra.util.theUtil;

//============================================================================//

/**
 * A species, including predefined, primitive, and custom (lumped) species.
 *
 */
public class
ExSpec extends NamedPyroObject
    implements Serializable, Cloneable,
               ICustomFDSPropsContainer, IDirectDependent, ITaggable
{
    /**
     * Saved jobs are read against this value, so changing it stops older streams from loading.
     */
    static final long serialVersionUID = 1L;

    //========================================================================//

    /**
     * Indicates that this object represents one of the species that is
     * predefined in the species list.
     */
    public static final int TYPE_PREDEFINED = 0;

    /**
     * Type codes are stored as plain ints in d_type, so renumbering them would change the meaning
     * of saved species.
     */
    public static final int TYPE_PRIMITIVE = 1;
    public static final int TYPE_LUMPED_MASS = 2;
    public static final int TYPE_LUMPED_VOLUME = 3;
    /**
     * Used for reactions that need a fuel species.
     */
    @Deprecated
    public static final int TYPE_REAC_FUEL = 4;
    public static final int TYPE_PREDEFINED_LUMPED = 5;

    //========================================================================//

    /** No molecular weight or chemical formula is set. */
    public static final int WT_NO_WEIGHT_SET = 0;
    /** The molecular weight is set.  */
    public static final int WT_MOL_WEIGHT_SET = 1;
    /** The chemical formula is set.  */
    public static final int WT_FORMULA_SET = 2;

    //========================================================================//

    public static final int ID_NONE = 0;

    //========================================================================//

    /**
     * Return a new variant profile for the given parameters.
     *
     * @param unit the value unit
     * @param input the ramp input
     * @param defValSI the default value in SI units (which will be converted
     *      correctly to the specific unit that the type represents)
     * @return the new variant profile
     */
    private static VariantProfile
    newVarProf(int unit, DefRampProfile.Input input, double defValSI)
    {
        // The constant default is given in SI and converted into the profile's unit. For all three
        // profiles below, that default is 0.
        return new VariantProfile(
            new DefaultProfile(Intl.intl("Default")),
            new ConstProfile(Intl.intl("Constant"), unit,
                SIUS.newud(defValSI, unit)),
            new DefRampProfile(Intl.intl("Custom"), unit,
                new DefRampProfile.Input[] {input}));
    }

    /** A profile that can define the specific heat of the specie. */
    public static final VariantProfile SPECHEAT_PROFILE =
        newVarProf(UnitSystem.SPECIFIC_HEAT, DefRampProfile.Input.HEAT, 0);

    /** A profile that can define the diffusivity of the specie. */
    public static final VariantProfile DIFFUSIVITY_PROFILE =
        newVarProf(UnitSystem.DIFFUSIVITY, DefRampProfile.Input.HEAT, 0);

    /** A profile that can define the viscosity of the specie. */
    public static final VariantProfile VISCOSITY_PROFILE =
        newVarProf(UnitSystem.VISCOSITY, DefRampProfile.Input.HEAT, 0);

    //========================================================================//

    private String d_fyi;
    // There are not many specs in a job but potentially many references
    // to them.  Save on memory by only creating a Set when needed.
    private Set<Tag> d_tags;
    private int d_type;
    private boolean d_isStatic;
    // used only by fuel reactions
    @Deprecated private Reaction d_fuelReaction;

    //////////// MOLECULAR WEIGHT AND FORMULA /////////////////////
    /** A value of 0 means that a mol weight has not yet been set. */
    private UnitDouble d_molWt;
    private double d_massFrac0;
    private String d_formula;
    private int d_wtType;

    ////////// COMPOSITION FOR A LUMPED SPECIES //////////////
    private Map<ExSpec,Double> d_composition;
    private LUMPED_RULE d_lumpedOnlyRule;

    private boolean d_background;

    //////////// SUBCLASS PRIMITIVE //////////////
    private PrimitiveParams d_primParams;

    //////////// SUBCLASS ADVANCED //////////////
    private CustomFDSProps d_advancedProps;

    //========================================================================//

    public enum
    LUMPED_RULE
    {
        /**
         * Java serializes enum constants by name, so renaming a constant breaks reading saved
         * rules. The labels can be changed freely.
         */
        AUTO    (Intl.intl("AUTO")),
        TRUE    (Intl.intl("TRUE")),
        FALSE   (Intl.intl("FALSE"));

        //====================================================================//

        /** The localized label of this rule. */
        public final String id;

        //====================================================================//

        LUMPED_RULE(String id_)
        {
            id = id_;
        }
    }

    //========================================================================//

    /**
     * Constructs a non-static species of the given name and type.
     *
     * @param name the name
     * @param type the type
     */
    public ExSpec(String name, int type)
    {
        this(name, type, false);
    }

    //========================================================================//

    /**
     * Constructs a species of the given name and type and static or not as
     * specified.
     *
     * @param name the name
     * @param type the type
     * @param isStatic {@code true} for a predefined, static species that
     *      cannot be modified, or {@code false} for a regular species object
     */
    public ExSpec(String name, int type, boolean isStatic)
    {
        super(name);
        UnitSystem uSys = SIUS.getInstance();
        d_type = type;
        d_fyi = "";
        d_isStatic = isStatic;
        d_massFrac0 = 0;
        // New species start with a weight of 29 in the SI molecular weight unit, flagged as a set
        // molecular weight.
        d_molWt = new UnitDouble(29, uSys.getMolecularWeightUnit());
        d_formula = "";
        d_wtType = WT_MOL_WEIGHT_SET;
        d_background = false;
        d_composition = new LinkedHashMap<>();
        d_lumpedOnlyRule = LUMPED_RULE.AUTO;
        // PrimitiveParams only stores this reference, so handing it over before the remaining
        // fields are set works.
        d_primParams = new PrimitiveParams(this);
        d_advancedProps = CustomFDSProps.EMPTY;
        // This is a shared immutable empty set, so tags are changed by passing a new set to
        // setTags, never by adding to getTags().
        d_tags = Collections.emptySet();
    }

    //========================================================================//

    /**
     * Constructs a new species instance with the same properties as the given
     * original object.  If the original is static the new object will be
     * non-static.
     *
     * @param primary_ the properties source species
     * @throws NullPointerException if the argument is {@code null}
     */
    public ExSpec(ExSpec primary_)
    {
        // Every setter below fires changedEvt while the object is still being built. Fields not
        // yet assigned are still null at that point.
        d_isStatic = false;
        setName(primary_.getName());
        setFYI(primary_.getFYI());
        setMassFrac0(primary_.getMassFrac0());
        setMolecularWeight(primary_.getMolecularWeight());
        setChemFormula(primary_.getChemFormula());
        // The weight and formula setters above derive a weight type of their own. This call
        // overrides it with the source's exact value, so the copy matches even when the source has
        // a formula and a zero weight.
        setWtType(primary_.getWtType());
        // The composition map is a new map, but its ExSpec keys are the same objects as in the
        // source. setComposition also sets the type, and the type is set again on the next line.
        setComposition(
            primary_.getType(),
            new LinkedHashMap<ExSpec,Double>(primary_.getComposition()));
        setType(primary_.getType());
        setLumpedComponentOnlyRule(
            primary_.getLumpedComponentOnlyRule());
        // The primitive parameters are cloned with this object as the new parent. The reaction for
        // fuel is not copied and stays null.
        setPrimParams(primary_.getPrimParams());
        setCustomFDSProps(primary_.getCustomFDSProps());
        // The tag set and the custom FDS props are the same instances as the source's and are not
        // copied.
        setTags(primary_.getTags());
        setIsBackgroundSpec(primary_.isBackgroundSpec());
    }

    //========================================================================//

    private Object
    readResolve()
        throws ObjectStreamException
    {
        // a formula without a weight type means the formula defines the weight
        if(getWtType() == WT_NO_WEIGHT_SET &&
            getChemFormula().length() > 0)
            setWtType(WT_FORMULA_SET);

        // static instances are replaced by the shared predefined species
        if(isStaticInstance())
            return ExSpecList.getPredefinedSpecies(getName());

        // Streams stored without a lumped rule get AUTO, which matches the constructor default.
        // Static instances never reach this line because they are swapped out above.
        if(d_lumpedOnlyRule == null)
            d_lumpedOnlyRule = LUMPED_RULE.AUTO;
        return this;
    }

    //========================================================================//

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("EqualsAndHashcode")
    @Override
    public int
    hashCode()
    {
        // The hash comes from NamedPyroObject. None of the fields compared in equals feed into it
        // here.
        return super.hashCode();
    }

    //========================================================================//

    /**
     * If this object was created by the static species list then this method
     * will return true.
     */
    public boolean
    isStaticInstance()
    {
        return d_isStatic;
    }

    //========================================================================//

    /**
     * Restores the transient state after default deserialization.
     *
     * @param in the object input stream that is being read
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void
    readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // The default fields must be read before the fix-ups below run, because each of them
        // inspects or replaces those fields.
        in.defaultReadObject();

        // d_primParams needs its d_spec reference fixed to avoid a null
        // pointer.
        d_primParams.d_spec = this;

        // d_composition must always be a LinkedHashMap.  Sometimes this
        // gets serialized as a different kind of Map.
        if(d_composition == null)
        {
            // A LinkedHashMap keeps the components in insertion order, and the rest of this class
            // relies on that order.
            d_composition = new LinkedHashMap<>();
        }
        else if(!(d_composition instanceof LinkedHashMap))
        {
            d_composition =
                new LinkedHashMap<>(d_composition);
        }

        // Ramp time heat is not supported; convert such ramps to new heat
        // ramps.
        Variant variant = convertRampTimeHeat(d_primParams.d_viscosityVar);
        if(variant != null) d_primParams.d_viscosityVar = variant;
        variant = convertRampTimeHeat(d_primParams.d_diffusivityVar);
        if(variant != null) d_primParams.d_diffusivityVar = variant;
        // This keeps getTags from returning null for data that was stored without tags.
        if(d_tags == null) d_tags = Collections.emptySet();
    }

    /**
     * Returns null when the ramp needs no conversion, so callers keep their existing variant. The
     * argument must not be null because isRamp is called on it straight away.
     */
    private static Variant
    convertRampTimeHeat(Variant variant)
    {
        if(variant.isRamp())
        {
            Ramp ramp = (Ramp)variant.val;
            if(ramp.getTUnitType() == 2)
            {
                ArrayList<Ramp.Entry> convertedE = new ArrayList<>();
                for(Ramp.Entry e : ramp.getRecords())
                {
                    // Each entry's t value, read in seconds, is reused unchanged as a Celsius
                    // value. For example, an entry at 30 s becomes an entry at 30 °C, and its f
                    // value is kept.
                    convertedE.add(new Ramp.Entry(new UnitDouble(e.t.getValue(SI.SECOND),
                        SI.CELSIUS), e.f));
                }
                // Both ramp inputs become HEAT, and the original F unit type is kept.
                variant = Variant.ramp(new Ramp(convertedE, RampInputs.HEAT, RampInputs.HEAT, ramp.getFUnitType()));
                return variant;
            }
        }
        return null;
    }

    //========================================================================//

    /**
     * Returns this specie's associated FYI string.
     *
     * @return this specie's FYI string
     */
    public String
    getFYI()
    {
        // Null is read back as an empty string, so equals can call equals on the result without a
        // check.
        return d_fyi == null ? "" : d_fyi;
    }

    //========================================================================//

    /**
     * Replace the FYI string with the one passed in.
     *
     * @param fyi_ the new value for this species' FYI string
     */
    public void
    setFYI(String fyi_)
    {
        d_fyi = fyi_;
        changedEvt();
    }

    //========================================================================//

    @Override
    public Set<Tag>
    getTags()
    {
        return d_tags;
    }

    @Override
    public void
    setTags(Set<Tag> tags_)
    {
        d_tags = tags_;
        changedEvt();
    }

    //========================================================================//

    /**
     * Returns a copy of this object.
     */
    @Override
    public Object
    clone()
    {
        // The copy constructor always produces a non-static instance, even when this one is
        // static.
        return new ExSpec(this);
    }

    //========================================================================//

    /**
     * Compares this species to the given operand for equality.
     *
     * @param obj_ the object against which this object is compared
     * @return {@code true} if the two objects are equal
     */
    @Override
    public boolean
    equals(Object obj_)
    {
        // A null argument fails the instanceof test and returns false.
        if(!(obj_ instanceof ExSpec))
            return false;

        ExSpec eo = (ExSpec)obj_;
        // The type, formula, weight type, static flag and fuel reaction do not take part in
        // equality. Tags are compared by identity.
        return getName().equals(eo.getName())
            && getFYI().equals(eo.getFYI())
            // compare the UnitDouble objects so that unit mismatch can be
            // detected.
            && getMolecularWeight().equals(eo.getMolecularWeight())
            && getMassFrac0() == eo.getMassFrac0()
            && getPrimParams().equals(eo.getPrimParams())
            && getLumpedComponentOnlyRule().equals(
                eo.getLumpedComponentOnlyRule())
            && Util.isObjMapEqual(getComposition(), eo.getComposition())
            && getCustomFDSProps().equals(eo.getCustomFDSProps())
            && Util.identitySetsEqual(getTags(), eo.getTags());
    }

    //========================================================================//

    /**
     * Returns the type code (one of the {@code TYPE_nnn} constant fields) as
     * the type of this object.
     *
     * @return the type code
     */
    public int
    getType()
    {
        return d_type;
    }

    //========================================================================//

    /**
     * Changes the type of this object to the given value.
     *
     * @param type_ the new type code
     */
    public void
    setType(int type_)
    {
        d_type = type_;
        changedEvt();
    }

    //========================================================================//

    /**
     * Sets the given composition and type for this species.
     *
     * @param type_ the type value to change too
     * @param comp_ the composition to use
     */
    public void
    setComposition(int type_, Map<ExSpec,Double> comp_)
    {
        d_type = type_;
        // The map is stored by reference. Later edits through getComposition() change this species
        // without firing changedEvt.
        d_composition = comp_;
        changedEvt();
    }

    //========================================================================//

    /**
     * Returns the read-write composition map for this object.
     *
     * @return the composition mapping lumped species to their mass fractions
     */
    public Map<ExSpec,Double>
    getComposition()
    {
        return d_composition;
    }

    //========================================================================//

    /**
     * Retuns the mass fraction set for a lumped species.  The default value is
     * zero.  This value is expressed naturally and intuitively as a ratio of
     * masses with values from 0 through 1.
     *
     * @return the mass fraction
     */
    public double
    getMassFrac0()
    {
        return d_massFrac0;
    }

    //========================================================================//

    /**
     * Sets the value of the mass fraction for the specie of this object.
     *
     * @param massFrac_ the new value
     */
    public void
    setMassFrac0(double massFrac_)
    {
        d_massFrac0 = massFrac_;
        changedEvt();
    }

    //========================================================================//

    public UnitDouble
    getMolecularWeight()
    {
        return d_molWt;
    }

    //========================================================================//

    public void
    setMolecularWeight(UnitDouble molWeight_)
    {
        d_molWt = molWeight_;
        // Any weight of 0 or less sets WT_NO_WEIGHT_SET, even when a formula is present. For
        // example, 0 g/mol resets a WT_FORMULA_SET species.
        if(molWeight_.getValueNoUnit() > 0)
            d_wtType = WT_MOL_WEIGHT_SET;
        else
            d_wtType = WT_NO_WEIGHT_SET;
        changedEvt();
    }

    //========================================================================//

    public String
    getChemFormula()
    {
        return d_formula;
    }

    //========================================================================//

    public void
    setChemFormula(String formula_)
    {
        d_formula = formula_;
        // An empty formula leaves the weight type as it was. Only a non-empty formula switches it
        // to WT_FORMULA_SET.
        if(formula_.length() > 0)
            d_wtType = WT_FORMULA_SET;
        changedEvt();
    }

    //========================================================================//

    public int
    getWtType()
    {
        return d_wtType;
    }

    //========================================================================//

    public void
    setWtType(int wtEnum_)
    {
        // Unlike the other setters, this one fires no changedEvt.
        d_wtType = wtEnum_;
    }

    //========================================================================//

    public LUMPED_RULE
    getLumpedComponentOnlyRule()
    {
        return d_lumpedOnlyRule;
    }

    //========================================================================//

    public void
    setLumpedComponentOnlyRule(LUMPED_RULE rule)
    {
        d_lumpedOnlyRule = rule;
        changedEvt();
    }

    //========================================================================//

    /**
     * {@code true} if this is the primary, first species in a job.
     *
     * @return {@code true} if the background box is checked
     */
    public boolean
    isBackgroundSpec()
    {
        return d_background;
    }

    //========================================================================//

    /**
     * Indicate whether this species is the primary species for the job.
     *
     * @param bgSpec_ the new value
     */
    public void
    setIsBackgroundSpec(boolean bgSpec_)
    {
        d_background = bgSpec_;
        changedEvt();
    }

    //========================================================================//

    public boolean
    isAdvancedRecBackgroundSpec()
    {
        // Only the exact string ".TRUE." counts. For example, ".true." or "T" returns false.
        if(d_advancedProps.getProps().containsKey("BACKGROUND"))
        {
            if(d_advancedProps.getProps().get("BACKGROUND").equals(".TRUE."))
                return true;
        }

        return false;
    }

    //========================================================================//

    /**
     * Associate this fuel species with the given reaction.  Use {@code null}
     * to indicate that the reaction is disassociated from this species.
     *
     * @param r_ the new reaction to associate or {@code null}
     */
    public void
    setReactionForFuel(Reaction r_)
    {
        // Neither this field nor this setter takes part in equals or changedEvt.
        d_fuelReaction = r_;
    }

    //========================================================================//

    /**
     * Return the reaction associated with this fuel species or {@code null}.
     *
     * @return the reaction object associated with this fuel specie
     */
    public Reaction
    getReactionForFuel()
    {
        return d_fuelReaction;
    }

    //========================================================================//
    // ONLY ADVANCED AND ADD_SPEC

    @Override
    public void
    getCustomFDSTypes(Collection<String> recTypes_)
    {
        recTypes_.add("SPEC");
    }

    @Override
    public CustomFDSProps
    getCustomFDSProps(String recType_)
    {
        // The record type is ignored, and every request gets the same single property set.
        return d_advancedProps;
    }

    @Override
    public void
    setCustomFDSProps(String recType_, CustomFDSProps props_)
    {
        d_advancedProps = props_;
        changedEvt();
    }

    //========================================================================//
    // ONLY PRIMITIVE

    public PrimitiveParams
    getPrimParams()
    {
        return d_primParams;
    }

    //========================================================================//

    private void
    setPrimParams(PrimitiveParams primParams_)
    {
        // The parameters are cloned rather than shared, so each species owns its own
        // PrimitiveParams with a parent pointing back at it.
        d_primParams = primParams_.clone(this);
        changedEvt();
    }

    //========================================================================//
    // ONLY PRIMITIVE

    public static class
    PrimitiveParams
        implements Serializable, Cloneable
    {
        private static final long serialVersionUID = 1L;

        //////////// INTERNAL //////////////////

        /** The parent specie for this parameter set. Internal use only. */
        private ExSpec d_spec;

        //////////// DIFFUSIVITY //////////////////
        // override air DIFFUSIVITY value
        private Variant d_diffusivityVar;

        //////////// DYNAMIC VISCOSITY //////////////////
        // override air value for VISCOSITY
        private Variant d_viscosityVar;

        //////////// SIGMA_LJ //////////////////
        private double d_sigmaLJ;
        private boolean d_sigmaLJSet;

        //////////// EPSILON_KLJ //////////////////
        private double d_epsilonKLJ;
        private boolean d_epsilonKLJSet;

        //////////// RAD_CAL_ID //////////////////
        private String d_radCalSurrogate;

        //////////// AEROSOL //////////////////
        private boolean d_aerosol;

        //////////// DENSITY_SOLID //////////////////
        // when TagID is AEROSOL
        private UnitDouble d_densitySolid;

        //////////// CONDUCTIVITY_SOLID //////////////////
        // when TagID is AEROSOL
        private UnitDouble d_conductivitySolid;

        //////////// MEAN_DIAMETER //////////////////
        // when TagID is AEROSOL
        private UnitDouble d_meanDiameter;

        //////////// SPECIFIC_HEAT //////////////////
        private Variant d_specHeat;

        //////////// REFERENCE_TEMPERATURE //////////////////
        private UnitDouble d_refTemp;
        private boolean d_refTempSet;

        //////////// REFERENCE ABSOLUTE ENTHALPY //////////////////
        /** Reference enthalpy, default or constant. */
        private Variant d_refEnthalpyVar;

        //////////// DENSITY_LIQUID //////////////////
        /** Density for a liquid specie, default or constant. */
        private Variant d_densityLiquidVar;

        //////////// SPECIFIC_HEAT_LIQUID //////////////////
        private Variant d_specHeatLiquidVar;

        //////////// BOILING_POINT //////////////////
        /** Boiling point, default or constant. */
        private Variant d_vapTempVar;
        private Variant d_meltTempVar;
        private Variant d_HoVaporizationVar;
        private Variant d_EoFormationVar;
        private Variant d_hvRefTempVar;

        //======================================================================//

        public
        PrimitiveParams(ExSpec spec_)
        {
            // The constructor only stores the parent. It calls nothing on it, so passing a parent
            // that is still being constructed works.
            d_spec = spec_;
            d_diffusivityVar = DIFFUSIVITY_PROFILE.getDefault();
            d_viscosityVar = VISCOSITY_PROFILE.getDefault();
            d_sigmaLJ = 0;
            d_sigmaLJSet = false;
            d_epsilonKLJ = 0;
            d_epsilonKLJSet = false;
            d_radCalSurrogate = "";
            d_aerosol = false;
            // The defaults are 1800 kg/m³, 0.26 W/(m·K), and a mean diameter of 1e-6 m, which is 1
            // µm.
            d_densitySolid = new UnitDouble(1800,
                SI.KILOGRAM.divide(SI.METER.pow(3)));
            d_conductivitySolid = new UnitDouble(0.26,
                SI.WATT.divide(SI.METER).divide(SI.KELVIN));
            d_meanDiameter = new UnitDouble(1e-6, SI.METER);
            d_specHeat = SPECHEAT_PROFILE.getDefault();
            // A reference temperature of 25 °C is kept as a value but starts out flagged as not
            // set.
            d_refTemp = new UnitDouble(25, SI.CELSIUS);
            d_refTempSet = false;
            d_refEnthalpyVar = Variant.DEFAULT;
            d_densityLiquidVar = Variant.DEFAULT;
            d_specHeatLiquidVar = SPECHEAT_PROFILE.getDefault();
            d_vapTempVar = Variant.DEFAULT;
            d_meltTempVar = Variant.DEFAULT;
            d_HoVaporizationVar = Variant.DEFAULT;
            d_EoFormationVar = Variant.DEFAULT;
            d_hvRefTempVar = Variant.DEFAULT;
        }

        //======================================================================//

        @Override
        public boolean
        equals(Object obj_)
        {
            if(!(obj_ instanceof PrimitiveParams))
                return false;

            PrimitiveParams p = (PrimitiveParams)obj_;

            // the d_spec field is not compared so that comparing the parent
            // species does not recurse.
            return theUtil.equal(getDiffusivity(), p.getDiffusivity())
                && theUtil.equal(getViscosity(), p.getViscosity())
                // compare the doubles only when the set flags are the same
                && compareBoolDoublePair(
                isSigmaLJSet(), p.isSigmaLJSet(),
                getSigmaLJ(), p.getSigmaLJ())
                && compareBoolDoublePair(
                isEpsilonKLJSet(),  p.isEpsilonKLJSet(),
                getEpsilonKLJ(), p.getEpsilonKLJ())
                && theUtil.equal(getRadCalSurrogate(),
                p.getRadCalSurrogate())
                && theUtil.equal(isAerosol(), p.isAerosol())
                && theUtil.equal(getDensitySolid(), p.getDensitySolid())
                && theUtil.equal(getConductivitySolid(),
                p.getConductivitySolid())
                && theUtil.equal(getMeanDiameter(), p.getMeanDiameter())
                && theUtil.equal(getSpecHeat(), p.getSpecHeat())
                && theUtil.equal(getRefTemp(), p.getRefTemp())
                && isRefTempSet() == p.isRefTempSet()
                && theUtil.equal(getRefEnthalpy(), p.getRefEnthalpy())
                && theUtil.equal(getDensityLiquid(), p.getDensityLiquid())
                && theUtil.equal(getSpecHeatLiquid(), p.getSpecHeatLiquid())
                && theUtil.equal(getVapTemp(), p.getVapTemp())
                && theUtil.equal(getMeltTemp(), p.getMeltTemp())
                && theUtil.equal(getHoVaporization(), p.getHoVaporization())
                && theUtil.equal(getEoFormation(), p.getEoFormation())
                && theUtil.equal(getHVRefTemp(), p.getHVRefTemp())
                ;
        }
        
        @Override
        public int hashCode()
        {
            int hash = 7;
            // This uses a seed of 7 and combines each field by multiplying by 31, over the same
            // fields equals reads, without d_spec.
            hash = 31*hash + theUtil.hashCode(d_diffusivityVar);
            hash = 31*hash + theUtil.hashCode(d_viscosityVar);
            hash = 31*hash + theUtil.hashCode(d_sigmaLJ);
            hash = 31*hash + theUtil.hashCode(d_sigmaLJSet);
            hash = 31*hash + theUtil.hashCode(d_epsilonKLJ);
            hash = 31*hash + theUtil.hashCode(d_epsilonKLJSet);
            hash = 31*hash + theUtil.hashCode(d_radCalSurrogate);
            hash = 31*hash + theUtil.hashCode(d_aerosol);
            hash = 31*hash + theUtil.hashCode(d_densitySolid);
            hash = 31*hash + theUtil.hashCode(d_conductivitySolid);
            hash = 31*hash + theUtil.hashCode(d_meanDiameter);
            hash = 31*hash + theUtil.hashCode(d_specHeat);
            hash = 31*hash + theUtil.hashCode(d_refTemp);
            hash = 31*hash + theUtil.hashCode(d_refTempSet);
            hash = 31*hash + theUtil.hashCode(d_refEnthalpyVar);
            hash = 31*hash + theUtil.hashCode(d_densityLiquidVar);
            hash = 31*hash + theUtil.hashCode(d_specHeatLiquidVar);
            hash = 31*hash + theUtil.hashCode(d_vapTempVar);
            hash = 31*hash + theUtil.hashCode(d_meltTempVar);
            hash = 31*hash + theUtil.hashCode(d_HoVaporizationVar);
            hash = 31*hash + theUtil.hashCode(d_EoFormationVar);
            hash = 31*hash + theUtil.hashCode(d_hvRefTempVar);
            return hash;
        }

        //======================================================================//

        /**
         * Return {@code true} if both are set and the values are equal, if
         * neither is set, or if only one is set and its value is zero.
         *
         * @param xSet the <u>set</u> state of {@code x}
         * @param ySet the <u>set</u> state of {@code y}
         * @param x the first value
         * @param y the second value
         * @return {@code true} if the values are equal or if either is not set
         *      and the other's value is zero
         */
        public boolean
        compareBoolDoublePair(
            boolean xSet, boolean ySet,
            double x, double y)
        {
            if(xSet)
            {
                // Unset values compare as 0. For example, set 0.0 matches unset 7.0, and unset 3.5
                // matches unset 0.0, but set 3.5 does not match any unset value.
                return ySet ? x == y : x == 0;
            }
            else
            {
                return ySet ? y == 0 : true;
            }
        }

        //======================================================================//

        /**
         * Returns a copy of this object.
         *
         * @param newParent the parent of the new object (i.e., the new object
         *      whose d_primParams field will reference the object being
         *      returned)
         * @return a new object that is a duplicate of the current object
         */
        public PrimitiveParams
        clone(ExSpec newParent)
        {
            PrimitiveParams pp;
            try
            {
                // Object.clone gives a shallow copy, so the Variant and UnitDouble fields are
                // shared with the source.
                pp = (PrimitiveParams)super.clone();
            }
            catch(CloneNotSupportedException e)
            {
                // This branch is never reached, because the class implements Cloneable. With
                // assertions off it would return null.
                assert false;
                return null;
            }
            // Without this, change events from the copy would go to the species it was copied
            // from.
            pp.d_spec = newParent;
            return pp;
        }

        //======================================================================//

        protected void
        changedEvt()
        {
            // This requires a non-null parent. Every PrimitiveParams change is reported as a
            // change of the owning species.
            d_spec.changedEvt();
        }

        //======================================================================//

        /**
         * Return the diffusivity to use if one is explicitly set.
         *
         * @return the diffusivity
         */
        public Variant
        getDiffusivity()
        {
            return d_diffusivityVar;
        }

        //======================================================================//

        public void
        setDiffusivity(Variant v_)
        {
            d_diffusivityVar = v_;
            changedEvt();
        }

        //======================================================================//

        public boolean
        isDiffusivitySet()
        {
            return !d_diffusivityVar.isDefault();
        }

        //======================================================================//

        /**
         * Return the viscosity to use if one is explicitly set.
         *
         * @return the viscosity
         */
        public Variant
        getViscosity()
        {
            return d_viscosityVar;
        }

        //======================================================================//

        /**
         *
         * @param v_ the new value
         */
        public void
        setViscosity(Variant v_)
        {
            d_viscosityVar = v_;
            changedEvt();
        }

        //======================================================================//

        /**
         * {@code true} if the VISCOSITY parameter is set to some value
         * different than the default.
         *
         * @return {@code true} if the viscosity is not the default
         */
        public boolean
        isViscositySet()
        {
            return !d_viscosityVar.isDefault();
        }

        //======================================================================//

        public double
        getSigmaLJ()
        {
            return d_sigmaLJ;
        }

        //======================================================================//

        public void
        setSigmaLJ(double sigmaLJ_, boolean state_)
        {
            // The value is stored even when state_ is false, and equals then treats it as 0.
            d_sigmaLJ = sigmaLJ_;
            d_sigmaLJSet = state_;
            changedEvt();
        }

        //======================================================================//

        public boolean
        isSigmaLJSet()
        {
            return d_sigmaLJSet;
        }

        //======================================================================//

        public double
        getEpsilonKLJ()
        {
            return d_epsilonKLJ;
        }

        //======================================================================//

        public void
        setEpsilonKLJ(double eklj_, boolean state_)
        {
            d_epsilonKLJ = eklj_;
            d_epsilonKLJSet = state_;
            changedEvt();
        }

        //======================================================================//

        public boolean
        isEpsilonKLJSet()
        {
            return d_epsilonKLJSet;
        }

        //======================================================================//

        public String
        getRadCalSurrogate()
        {
            return d_radCalSurrogate;
        }

        //======================================================================//

        public void
        setRadCalSurrogate(String radCalSurrogate_)
        {
            d_radCalSurrogate = radCalSurrogate_;
            changedEvt();
        }

        //======================================================================//

        public boolean
        isAerosol()
        {
            return d_aerosol;
        }

        //======================================================================//

        /**
         * Sets the AEROSOL property.
         *
         * @param aerosol_ {@code true} to set the AEROSOL property or
         *      {@code false} to leave it unset
         */
        public void
        setAerosol(boolean aerosol_)
        {
            d_aerosol = aerosol_;
            changedEvt();
        }

        //======================================================================//

        /**
         * Returns the internal volumetric density to use if the AEROSOL
         * property set is {@code true}
         *
         * @return the volumetric density of this specie
         */
        public UnitDouble
        getDensitySolid()
        {
            return d_densitySolid;
        }

        //======================================================================//

        /**
         * Sets the given value to the DENSITY_SOLID parameter.
         *
         * @param densitySolid_ the new density to associate
         */
        public void
        setDensitySolid(UnitDouble densitySolid_)
        {
            d_densitySolid = densitySolid_;
            changedEvt();
        }

        //======================================================================//

        /**
         * Returns the internal heat conductivity to use if the
         * AEROSOL property set is {@code true}
         *
         * @return the conductivity
         */
        public UnitDouble
        getConductivitySolid()
        {
            return d_conductivitySolid;
        }

        //======================================================================//

        public void
        setConductivitySolid(UnitDouble conductivitySolid_)
        {
            d_conductivitySolid = conductivitySolid_;
            changedEvt();
        }

        //======================================================================//

        public UnitDouble
        getMeanDiameter()
        {
            return d_meanDiameter;
        }

        //======================================================================//

        public void
        setMeanDiameter(UnitDouble meanDiameter_)
        {
            d_meanDiameter = meanDiameter_;
            changedEvt();
        }

        //======================================================================//

        /**
         * Returns the specific heat variant.
         *
         * @return the specific heat variant
         */
        public Variant
        getSpecHeat()
        {
            return d_specHeat;
        }

        //======================================================================//

        /**
         * Sets the specific heat variant.
         *
         * @param specHeat_ the new specific heat variant
         */
        public void
        setSpecHeat(Variant specHeat_)
        {
            d_specHeat = specHeat_;
            changedEvt();
        }

        //======================================================================//

        /**
         * @return {@code true} if the specific heat is not the default
         */
        public boolean
        isSpecHeatSet()
        {
            return !d_specHeat.isDefault();
        }

        //======================================================================//

        /**
         * Returns the reference temperature parameter value to use if one is
         * explicitly set.
         *
         * @return the reference temp
         */
        public UnitDouble
        getRefTemp()
        {
            return d_refTemp;
        }

        //======================================================================//

        public void
        setRefTemp(UnitDouble refTemp_, boolean state_)
        {
            // The temperature is stored even when state_ is false. Unlike sigmaLJ, equals still
            // compares it exactly.
            d_refTemp = refTemp_;
            d_refTempSet = state_;
            changedEvt();
        }

        //======================================================================//

        public boolean
        isRefTempSet()
        {
            return d_refTempSet;
        }

        //======================================================================//

        public Variant
        getRefEnthalpy()
        {
            return d_refEnthalpyVar;
        }

        //======================================================================//

        public void
        setRefEnthalpy(UnitDouble refEnthalpy_)
        {
            // A null argument resets the field to the default variant, so the matching isSet
            // method returns false. The other UnitDouble setters below follow the same rule.
            if(refEnthalpy_ != null)
                d_refEnthalpyVar = Variant.constant(refEnthalpy_);
            else
                d_refEnthalpyVar = Variant.DEFAULT;

            changedEvt();
        }

        //======================================================================//

        public boolean
        isRefEnthalpySet()
        {
            return !d_refEnthalpyVar.isDefault();
        }

        //======================================================================//

        public Variant
        getDensityLiquid()
        {
            return d_densityLiquidVar;
        }

        //======================================================================//

        public void
        setDensityLiquid(UnitDouble densityLiquid_)
        {
            if(densityLiquid_ != null)
                d_densityLiquidVar = Variant.constant(densityLiquid_);
            else
                d_densityLiquidVar = Variant.DEFAULT;

            changedEvt();
        }

        //======================================================================//

        public boolean
        isDensityLiquidSet()
        {
            return !d_densityLiquidVar.isDefault();
        }

        //======================================================================//

        public Variant
        getSpecHeatLiquid()
        {
            return d_specHeatLiquidVar;
        }

        //======================================================================//

        public void
        setSpecHeatLiquid(Variant specHeat_)
        {
            d_specHeatLiquidVar = specHeat_;
            changedEvt();
        }

        //======================================================================//

        public boolean
        isSpecHeatLiquidSet()
        {
            return !d_specHeatLiquidVar.isDefault();
        }

        //======================================================================//

        /**
         * Returns the Boiling Point parameter value to use if one is explicitly
         * set.
         *
         * @return the vapTemp
         */
        public Variant
        getVapTemp()
        {
            return d_vapTempVar;
        }

        //======================================================================//

        public void
        setVapTemp(UnitDouble vapTemp_)
        {
            if(vapTemp_ != null)
                d_vapTempVar = Variant.constant(vapTemp_);
            else
            {
                d_vapTempVar = Variant.DEFAULT;
            }

            changedEvt();
        }

        //======================================================================//

        public boolean
        isVapTempSet()
        {
            return !d_vapTempVar.isDefault();
        }

        //======================================================================//

        /**
         * Returns the Melting Point parameter value to use if one is explicitly
         * set.
         *
         * @return the melting point
         */
        public Variant
        getMeltTemp()
        {
            return d_meltTempVar;
        }

        //======================================================================//

        public void
        setMeltingTemp(UnitDouble meltingTemp_)
        {
            if(meltingTemp_ != null)
                d_meltTempVar = Variant.constant(meltingTemp_);
            else
                d_meltTempVar = Variant.DEFAULT;
            changedEvt();
        }

        //======================================================================//

        public boolean
        isMeltingTempSet()
        {
            return !d_meltTempVar.isDefault();
        }

        //======================================================================//

        public Variant
        getHoVaporization()
        {
            return d_HoVaporizationVar;
        }

        //======================================================================//

        public void
        setHoVaporization(UnitDouble HoVaporization_)
        {
            if(HoVaporization_ != null)
                d_HoVaporizationVar = Variant.constant(HoVaporization_);
            else
                d_HoVaporizationVar = Variant.DEFAULT;

            changedEvt();
        }

        //======================================================================//

        public boolean
        isHoVaporizationSet()
        {
            return !d_HoVaporizationVar.isDefault();
        }

        //======================================================================//

        public Variant
        getEoFormation()
        {
            return d_EoFormationVar;
        }

        //======================================================================//

        public void
        setEoFormation(UnitDouble eoFormation_)
        {
            if(eoFormation_ != null)
            {
                d_EoFormationVar = Variant.constant(eoFormation_);
            }
            else
            {
                d_EoFormationVar = Variant.DEFAULT;
            }

            changedEvt();
        }

        //======================================================================//

        public boolean
        isEoFormationSet()
        {
            return !d_EoFormationVar.isDefault();
        }

        //======================================================================//

        public Variant
        getHVRefTemp()
        {
            return d_hvRefTempVar;
        }

        //======================================================================//

        public void
        setHVRefTemp(UnitDouble hvRefTemp_)
        {
            if(hvRefTemp_ != null)
                d_hvRefTempVar = Variant.constant(hvRefTemp_);
            else
                d_hvRefTempVar = Variant.DEFAULT;

            changedEvt();
        }

        //======================================================================//

        public boolean
        isHVRefTempSet()
        {
            return !d_hvRefTempVar.isDefault();
        }

        //======================================================================//

    }

    //========================================================================//

    public int
    compareTo(ExSpec that_)
    {
        // Sort order by group: background predefined or primitive first, then predefined, then
        // primitive, then the background lumped species, then everything else.
        // TYPE_PREDEFINED_LUMPED and TYPE_REAC_FUEL are not TYPE_PREDEFINED or TYPE_PRIMITIVE, so
        // they fall into the lumped groups.
        if(isFirstPrimitive() && that_.isFirstPrimitive())
            return defaultCompare(this, that_);

        // if just one is a first primitive it comes first
        if(isFirstPrimitive())
            return -1;
        if(that_.isFirstPrimitive())
            return 1;

        // if two predefined be specific in the order
        if(getType() == TYPE_PREDEFINED && that_.getType() == TYPE_PREDEFINED)
            return defaultCompare(this, that_);

        // if just one is a predefined it comes second
        if(getType() == TYPE_PREDEFINED)
            return -1;
        if(that_.getType() == TYPE_PREDEFINED)
            return 1;

        // if two primitive (they cannot both be first in the list) then
        // be specific in the order
        if(getType() == TYPE_PRIMITIVE && that_.getType() == TYPE_PRIMITIVE)
            return defaultCompare(this, that_);

        // if just one is a primitive it comes third
        if(getType() == TYPE_PRIMITIVE)
            return -1;
        if(that_.getType() == TYPE_PRIMITIVE)
            return 1;

        // The background test only runs once neither side is predefined or primitive.
        if(isFirstLumped())
            return -1;
        if(that_.isFirstLumped())
            return 1;

        // if we get here we have two non-special lumped species and the
        // order should be deterministic
        return defaultCompare(this, that_);
    }

    //========================================================================//

    /**
     * Compare two non-special species in a deterministic way.
     *
     * @param o1 the first object to compare, cannot be {@code null}
     * @param o2 the second object to compare, cannot be {@code null}
     */
    private static int
    defaultCompare(ExSpec o1, ExSpec o2)
    {
        // the two may be two distinct objects with the same name so compare
        // the id hash codes to uniquely sort them
        return Integer.compare(
            System.identityHashCode(o1),
            System.identityHashCode(o2));
    }

    //========================================================================//

    /**
     * Return {@code true} if this is a Predefined or Predefined Lumped species type.
     * @return True if Predefined or Predefined Lumped species, else False.
     */
    public boolean
    isPredefined()
    {
        return (d_type == TYPE_PREDEFINED || d_type == TYPE_PREDEFINED_LUMPED);
    }

    //========================================================================//

    /**
     * Return {@code true} if this is a fuel for a reaction.
     *
     * @return {@code true} if the type is {@link #TYPE_REAC_FUEL}
     */
    public boolean
    isReacFuel()
    {
        return d_type == TYPE_REAC_FUEL;
    }

    //========================================================================//

    public boolean
    isPrimitive()
    {
        return d_type == TYPE_PRIMITIVE;
    }

    //========================================================================//

    public boolean
    isLumped()
    {
        // TYPE_PREDEFINED_LUMPED counts as both lumped and predefined.
        return d_type == TYPE_LUMPED_MASS || d_type == TYPE_LUMPED_VOLUME || d_type == TYPE_PREDEFINED_LUMPED;
    }

    //========================================================================//

    private boolean
    isFirstPrimitive()
    {
        // Either the background flag or a BACKGROUND advanced property marks the background
        // species.
        return (d_type == TYPE_PREDEFINED || d_type == TYPE_PRIMITIVE)
            && (isBackgroundSpec() || isAdvancedRecBackgroundSpec());
    }

    //========================================================================//

    private boolean
    isFirstLumped()
    {
        return isLumped() && (isBackgroundSpec() || isAdvancedRecBackgroundSpec());
    }

    //========================================================================//

    @Override
    public void
    takeDepSnapshot(DepList deps_)
    {
        // Add all the elements that make up a lumped specie.  These are
        // sensitive to having their names changed but don't consider them
        // strong dependencies.
        for(ExSpec es : d_composition.keySet())
            deps_.add(DLink.WEAK, es);

        // The composition keys are recorded as weak dependencies. Renaming them matters, but they
        // are not strong dependencies.
        ITaggable.addTagsToDepSnapshot(this, deps_);
    }

    //========================================================================//

    @Override
    public <T extends IPyroObject> void
    removeInvalidReplacements(T old_, Set<T> nuSet_)
    {
        ITaggable.removeInvalidTagReplacements(old_, nuSet_);

        // A species may only be replaced by a non-lumped species.
        if(old_ instanceof ExSpec)
        {
            // A species can only stand in for another species if it is not lumped.
            Util.keepIfNullOr(nuSet_, o_ ->
                o_ instanceof ExSpec && !((ExSpec)o_).isLumped());
        }
        else
        {
            // For an old object that is not a species, the predicate never holds.
            Util.keepIfNullOr(nuSet_, Predicates.alwaysFalse());
        }
    }

    //========================================================================//

    @Override
    public Task
    taskReplaceDep(IPyroObject oldObj_, IPyroObject replacementObj_)
    {
        // A tag replacement takes priority. When one applies, the composition is left untouched by
        // this call.
        Task tagTask =
            ITaggable.taskReplaceTagDep(oldObj_, replacementObj_, this);
        if(tagTask != EmptyTask.INSTANCE)
            return tagTask;

        if(oldObj_ instanceof ExSpec)
        {
            // The task edits d_composition directly and does not call changedEvt.
            return new AReplaceRefTask<ExSpec>(oldObj_, replacementObj_)
            {
                /** Record the value associated with the original. */
                private double oldVal = d_composition.get(oldObj_);
                // NaN marks that the replacement's prior value has not been captured yet. It is
                // filled on the first forward step only, so a later redo does not overwrite it
                // with the already merged sum.
                private double replacementValOld = Double.NaN;

                @Override
                protected void set(ExSpec toAdd_)
                {
                    // Note, it is important that this is an else structure and
                    // that the branches are mutually exclusive for the case
                    // that we are replacing a specie by itself.

                    if(toAdd_ == replacementObj_) // forward
                    {
                        // get the original composition value only for the
                        // first iteration.  A subsequent replacement of X
                        // with Y when we previously replace Y with X would
                        // lose the old value of X.
                        if(Double.isNaN(replacementValOld))
                            replacementValOld =
                                d_composition.getOrDefault(
                                    replacementObj_, 0.);

                        // The old key is removed before the merged value is put, so when old and
                        // replacement differ the map never holds both.
                        d_composition.remove(oldObj_);

                        // When X is replaced with Y we add the old value of X
                        // plus the old value of Y because the new specie
                        // includes X's value for its composition.
                        if(replacementObj_ != null)
                        {
                            d_composition.put((ExSpec)toAdd_,
                                oldVal + replacementValOld);
                        }
                    }
                    else if(toAdd_ == oldObj_) // reverse
                    {
                        // A replacement that had no entry before, or whose entry was 0, is removed
                        // again rather than left at 0. Worked example: with {X=0.3} and Y absent,
                        // the forward step gives {Y=0.3} and the reverse step gives {X=0.3}. With
                        // a null replacement the forward step only drops X, and the reverse step
                        // puts X back.
                        if(replacementValOld > 0)
                        {
                            d_composition.put(
                                (ExSpec)replacementObj_,
                                replacementValOld);
                        }
                        else
                        {
                            d_composition.remove(replacementObj_);
                        }
                        d_composition.put((ExSpec)oldObj_, oldVal);
                    }
                }
            };
        }
        return EmptyTask.INSTANCE;
    }

    //========================================================================//

    @Override
    public Task
    taskUpdateDep(IPyroObject dep_, Collection<Object> changes_)
    {
        // Changes in dependencies never trigger an update of this species.
        return EmptyTask.INSTANCE;
    }

    //========================================================================//

    @Override
    public String
    toString()
    {
        // The type is printed as its raw int code.
        return String.format("ExSpec[name=%s, type=%s, isStatic=%s]",
            getName(), d_type, d_isStatic);
    }

    //========================================================================//

}

//============================================================================//
