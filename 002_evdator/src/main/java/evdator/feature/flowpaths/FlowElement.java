/*
 * Holds one flow-path element's settings in a PropertySet and turns them into turbulent and
 * laminar flow coefficients. Every read and write goes through the PROP_TYPES registry, which
 * either touches the property set or calls the getter or setter bound to a property. The
 * coefficient methods pick a branch from the powerlaw model, convert the needed values to SI
 * doubles and pass them to FlowPathMathUtil. Deserialization rebuilds the transient observer set
 * and moves older files' leakage and default-element data into the current properties. clone,
 * getRestoreObj and restoreFrom together copy state out and back, while changedEvt tells local
 * observers before the superclass.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepList;
import melvotra.dependencies.IDirectDependent;
import melvotra.units.UnitDouble;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.IPropertySet;
import melvotra.util.ISurrogate;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Nullable;
import melvotra.util.PropertySet;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.data.ICompElement;
import evdator.data.IRestorable;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.TypedPropSet;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

/**
 * Serializable state is the name kept by the superclass plus d_properties; observers are rebuilt
 * rather than stored.
 */
public class FlowElement extends NamedMerlinObj implements Serializable, ICompElement, IRestorable, ISurrogate,  IObservable, IDirectDependent<EvdatorData> {


    private static final long serialVersionUID = 1L;

    /**
     * Each model carries a display name, a type code returned by getPowerlawModelType, and a
     * property set that the constructor merges into new elements.
     */
    public static enum PowerlawModel{
        ORIFICE_AREA(Intl.intl("Orifice Area"), "plr_orfc"),
        LEAKAGE_AREA(Intl.intl("Leakage Area"), "plr_leak"),
        STAIRWELL(Intl.intl("Stairwell"), "plr_stair"),
        SHAFT(Intl.intl("Shaft"), "plr_shaft"),
        SELF_REG_VENT(Intl.intl("Self-regulating Vent"), "srv_jwa");

        public final String name;
        public final String type;

        public final PropertySet defaultProps;

        PowerlawModel(String name, String type) {
            // All five constants use this constructor, so each defaultProps is empty and the merge
            // in the element constructor adds nothing.
            this(name, type, Collections.EMPTY_LIST);
        }

        PowerlawModel(String name, String type, List<TypedProp<?>> defaultProps) {
            this.name = name;
            this.type = type;

            this.defaultProps = new PropertySet();
            // Stores each property's declared default value, not a value supplied by the caller.
            for (TypedProp prop: defaultProps) this.defaultProps.set(prop, prop.defVal);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * sequence is appended to the leakage model's type code, so LENGTH gives "plr_leak" + 2 =
     * "plr_leak2".
     */
    public static enum LeakageAreaType{
        ITEM(1, Intl.intl("Per Item")),
        LENGTH(2, Intl.intl("Per Unit Length")),
        AREA(3, Intl.intl("Per Unit Area"))
        ;
        public final String name;
        public final int sequence;

        LeakageAreaType(int sequence, String name){
            this.sequence = sequence;
            this.name = name;
        }
        @Override public String toString() {return name;}
    }

    /**
     * Must be declared before the properties below, because static fields initialise in order and
     * each add call needs the registry to exist.
     */
    public static final TypedPropSet<FlowElement> PROP_TYPES = new TypedPropSet<>();
    public static final TypedProp<FlowElementRoot.Default> DEFAULT_TYPE = PROP_TYPES.add("FlowElement.DEFAULT_TYPE", FlowElementRoot.Default.class);
    /**
     * Bound to getName and setName, so the name lives in the superclass rather than in
     * d_properties.
     */
    public static final TypedProp<String> NAME  = PROP_TYPES.add(NamedMerlinObj.NAME, NamedMerlinObj::getName, NamedMerlinObj::setName);
    public static final TypedProp<String> DESC  = PROP_TYPES.add("FlowElement.DESC", "");
    public static final TypedProp<Color> COLOR  = PROP_TYPES.add("FlowElement.COLOR", Color.BLACK);
    /**
     * Bound to getTags and setTags and registered as a weak dependent, matching the weak link
     * added in takeDepSnapshot.
     */
    public static final TypedProp<Set<Tag>> TAGS  = PROP_TYPES.add(EvdatorData.TAGS, FlowElement::getTags, FlowElement::setTags, TypedPropSet.Options.WEAK_DEPENDENT);
    /**
     * Computed through isDefault from DEFAULT_TYPE and marked transient; readObject still finds
     * stored values of it in older files.
     */
    public static final TypedProp<Boolean> IS_DEFAULT = PROP_TYPES.add(new TypedProp<>("FlowElement.IS_DEFAULT", false), FlowElement::isDefault, TypedPropSet.Options.TRANSIENT);
    public static final TypedProp<PowerlawModel> POWERLAW_MODEL = PROP_TYPES.add("FlowElement.POWERLAW_MODEL", PowerlawModel.ORIFICE_AREA);
    public static final TypedProp<UnitDouble> CROSS_SECTIONAL_AREA = PROP_TYPES.add("FlowElement.CROSS_SECTIONAL_AREA", new UnitDouble(1.0, SI.METER.pow(2)));
    public static final TypedProp<Double> PRESSURE_EXPONENT = PROP_TYPES.add("FlowElement.PRESSURE_EXPONENT", 0.65);
    public static final TypedProp<Double> DISCHARGE_COEFFICIENT = PROP_TYPES.add("FlowElement.DISCHARGE_COEFFICIENT", 0.6);
    public static final TypedProp<Double> REYNOLDS_NUMBER = PROP_TYPES.add("FlowElement.REYNOLDS_NUMBER", 30.0);
    public static final TypedProp<UnitDouble> STAIR_SHAFT_DZ = PROP_TYPES.add("FlowElement.STAIR_SHAFT_DZ", new UnitDouble(3.0, SI.METER));
    public static final TypedProp<UnitDouble> PRESSURE_DIFFERENCE = PROP_TYPES.add("FlowElement.PRESSURE_DIFFERENCE", new UnitDouble(10.0, SI.PASCAL));
    public static final TypedProp<LeakageAreaType> LEAKAGE_AREA_TYPE = PROP_TYPES.add("FlowElement.LEAKAGE_AREA_TYPE", LeakageAreaType.ITEM);
    /**
     * Read only by readObject, which moves it into one of the three per-type leakage properties
     * and then removes it.
     */
    @Deprecated public static final TypedProp<UnitDouble> LEAKAGE_AREA = PROP_TYPES.add("FlowElement.LEAKAGE_AREA", new UnitDouble(1.0, SI.METER.pow(2)));
    public static final TypedProp<UnitDouble> LEAKAGE_AREA_PER_ITEM = PROP_TYPES.add("FlowElement.LEAKAGE_AREA_PER_ITEM", new UnitDouble(1.0, SI.METER.pow(2)));
    public static final TypedProp<UnitDouble> LEAKAGE_AREA_PER_LENGTH = PROP_TYPES.add("FlowElement.LEAKAGE_AREA_PER_LENGTH", new UnitDouble(1.0, SI.METER));
    public static final TypedProp<UnitDouble> LEAKAGE_AREA_PER_AREA = PROP_TYPES.add("FlowElement.LEAKAGE_AREA_PER_AREA", new UnitDouble(3.5e-4, Unit.ONE));
    /**
     * Value given to per-area leakage in pre-0202 files that never stored one, in place of the
     * 3.5e-4 default registered above.
     */
    @Deprecated public static final UnitDouble PRE_202_LEAKAGE_AREA_PER_AREA = new UnitDouble(1, Unit.ONE);
    public static final TypedProp<UnitDouble> PEOPLE_DENSITY = PROP_TYPES.add("FlowElement.PEOPLE_DENSITY", new UnitDouble(0.0, Unit.ONE.divide(SI.METER.pow(2))));
    public static final TypedProp<Boolean> STAIR_TREADS_OPEN = PROP_TYPES.add("FlowElement.STAIR_TREADS_OPEN", false);
    public static final TypedProp<UnitDouble> PERIMETER = PROP_TYPES.add("FlowElement.PERIMETER", new UnitDouble(10, SI.METER));
    public static final TypedProp<UnitDouble> ROUGHNESS = PROP_TYPES.add("FlowElement.ROUGHNESS", new UnitDouble(0.1, SI.METER));
    public static final TypedProp<UnitDouble> MAX_FLOW_RATE = PROP_TYPES.add("FlowElement.MAX_FLOW_RATE", new UnitDouble(0.02, SI.METER.pow(3).divide(SI.SECOND)));
    public static final TypedProp<UnitDouble> REGULATING_PRESSURE = PROP_TYPES.add("FlowElement.REGULATING_PRESSURE", new UnitDouble(0.5, SI.PASCAL));
    public static final TypedProp<UnitDouble> REVERSE_FLOW_FRACTION = PROP_TYPES.add("FlowElement.REVERSE_FLOW_FRACTION", new UnitDouble(0.0001, Unit.ONE));


    /**
     * The only field written by default serialization here; clone replaces it with a copy so
     * clones never share it.
     */
    private PropertySet d_properties = new PropertySet();


    /**
     * Transient, so it is null after defaultReadObject until readObject assigns a new set.
     */
    private transient LinkedIdentityHashSet<IObserver> d_observers = new LinkedIdentityHashSet<>();

    /**
     * Not a default element, random colour, and the registry default model ORIFICE_AREA.
     */
    public FlowElement(String name) {
        this(name, null, theUtil.newRandomColor(),  POWERLAW_MODEL.defVal);
    }

    public FlowElement(String name, FlowElementRoot.Default defaultType, Color color,  PowerlawModel law){
        super(name);
        d_properties.setIfNotDefault(DEFAULT_TYPE, defaultType);
        d_properties.set(COLOR, color);
        d_properties.set(POWERLAW_MODEL, law);
        // Runs after POWERLAW_MODEL is set, so the chosen model's defaults are added on top of the
        // colour and model.
        d_properties.merge(law.defaultProps);
    }

    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        // Must run first, since everything below reads the restored d_properties and name.
        is.defaultReadObject();
        d_observers = new LinkedIdentityHashSet<>();


        // Older files flag default elements with IS_DEFAULT; here the flag becomes a DEFAULT_TYPE
        // found by name.
        if (d_properties.isDefined(IS_DEFAULT) && d_properties.get(IS_DEFAULT)) {
            assert !d_properties.isDefined(DEFAULT_TYPE);
            d_properties.remove(IS_DEFAULT);

            String name = getName();
            // Each Default builds a sample element and the first one with the same name wins; with
            // no match DEFAULT_TYPE stays unset.
            for (FlowElementRoot.Default def: FlowElementRoot.Default.values()) {
                if (def.create.apply(def).getName().equals(name)) {
                    d_properties.set(DEFAULT_TYPE, def);
                    break;
                }
            }
        }

        // Older files store a single leakage area; move it to the property for its leakage area type
        int version = EvdatorOIS.getVersion(is);
        // Applies to leakage elements in files whose version VER_0201 is later than, i.e. files
        // that still hold one LEAKAGE_AREA.
        if (EvdatorIO.Version.VER_0201.isLater(version) && d_properties.get(POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA) {


            LeakageAreaType type = d_properties.get(LEAKAGE_AREA_TYPE);

            UnitDouble oldAreaM2 = d_properties.get(LEAKAGE_AREA).convert(SI.METER.pow(2));

            if (type == LeakageAreaType.ITEM) {
                // Dividing by one dimensionless unit keeps m², so an old 0.02 m² becomes 0.02 m²
                // per item.
                UnitDouble areaPerItem = oldAreaM2.divide(new UnitDouble(1, Unit.ONE));
                d_properties.set(LEAKAGE_AREA_PER_ITEM, areaPerItem);
            } else if (type == LeakageAreaType.LENGTH) {
                // Dividing by one metre turns 0.02 m² into 0.02 m, the per-length unit that
                // LEAKAGE_AREA_PER_LENGTH expects.
                UnitDouble areaPerLength = oldAreaM2.divide(new UnitDouble(1, SI.METER));
                d_properties.set(LEAKAGE_AREA_PER_LENGTH, areaPerLength);
            } else if (type == LeakageAreaType.AREA) {
                UnitDouble areaPerArea = oldAreaM2.divide(new UnitDouble(1, SI.METER.pow(2))); // no change
                d_properties.set(LEAKAGE_AREA_PER_AREA, areaPerArea);
            }

            // Dropping the old value means the migrated per-type property is the only leakage
            // value left.
            d_properties.remove(LEAKAGE_AREA);
        }

        // Runs after the block above, so it fills in per-area leakage only when neither the file
        // nor that migration stored one.
        if (EvdatorIO.Version.VER_0202.isLater(version) && d_properties.get(POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA &&
                d_properties.get(LEAKAGE_AREA_TYPE) == LeakageAreaType.AREA &&
                !d_properties.isDefined(LEAKAGE_AREA_PER_AREA))
        {
            d_properties.set(LEAKAGE_AREA_PER_AREA, PRE_202_LEAKAGE_AREA_PER_AREA);
        }

    }

    @Override
    public <T> Optional<Nullable<T>> getNullableProp(IPropertySet.Prop<T> prop) {
        // Props that are not TypedProps are not handled by this class and report empty.
        if (prop instanceof TypedProp) return PROP_TYPES.getValue(this, d_properties, null, (TypedProp<T>) prop);
        return Optional.empty();
    }

    public <T> T get(TypedProp<T> prop) {
        Optional<Nullable<T>> ret = PROP_TYPES.getValue(this, d_properties, null, prop);
        // An empty result and a stored null both come back as null.
        return ret.isPresent()? ret.get().val : null;
    }


    public <T> void set(TypedProp<T> prop, T value) {
        PROP_TYPES.setValue(this, d_properties, null, prop, value);
    }
    /**
     * Writes the property set without calling the bound setter; setTags relies on this because
     * TAGS is bound to setTags, so going through set would call it again.
     */
    protected <T> void setToPropertySet(TypedProp<T> prop, T value) {
        PROP_TYPES.compareAndSetDirect(this, d_properties, null, prop, value);
    }

    /**
     * IS_DEFAULT and isSetNameSupported both come from this test.
     */
    public boolean isDefault() {return get(DEFAULT_TYPE) != null;}



    public Set<Tag> getTags() {return d_properties.get(EvdatorData.TAGS);}
    public void setTags(Set<Tag> tags){setToPropertySet(EvdatorData.TAGS, tags);}


    /**
     * Leakage types add the sequence number, so AREA gives "plr_leak3"; every other model returns
     * its type code as is.
     */
    public String getPowerlawModelType(){
        if (d_properties.get(POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA){
            return PowerlawModel.LEAKAGE_AREA.type+ get(LEAKAGE_AREA_TYPE).sequence;
        } else {
            return d_properties.get(POWERLAW_MODEL).type;
        }
    }

    /**
     * Picks the formula from the stored model; SELF_REG_VENT reaches the last branch and gets 0.
     */
    public double getTurbulentFlow(){

        if (d_properties.get(POWERLAW_MODEL) == PowerlawModel.ORIFICE_AREA) {
            return FlowPathMathUtil.orificeAreaTurbulentFlow(
                    d_properties.get(CROSS_SECTIONAL_AREA).get(SI.METER.pow(2)),
                    d_properties.get(DISCHARGE_COEFFICIENT)
            );
        } else if (d_properties.get(POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA) {
            // Passes the leakage of one item, one metre or one square metre, as worked out by
            // getSingleUnitOfLeakArea.
            return FlowPathMathUtil.leakageAreaTurbulentFlow(
                    getSingleUnitOfLeakArea().get(SI.METER.pow(2)),
                    d_properties.get(DISCHARGE_COEFFICIENT),
                    d_properties.get(PRESSURE_DIFFERENCE).get(SI.PASCAL),
                    d_properties.get(PRESSURE_EXPONENT)
            );
        } else if (d_properties.get(POWERLAW_MODEL) == PowerlawModel.STAIRWELL) {
            return FlowPathMathUtil.stairwellTurbulentFlow(
                    d_properties.get(CROSS_SECTIONAL_AREA).get(SI.METER.pow(2)),
                    d_properties.get(STAIR_SHAFT_DZ).get(SI.METER),
                    d_properties.get(PEOPLE_DENSITY).get(Unit.ONE.divide(SI.METER.pow(2))),
                    d_properties.get(STAIR_TREADS_OPEN)
            );
        } else if (d_properties.get(POWERLAW_MODEL) == PowerlawModel.SHAFT) {
            // The shaft calculation returns both coefficients; this method takes the turbulent one
            // and getLaminarFlow the laminar one.
            FlowPathMathUtil.ShaftCalcOutput result = FlowPathMathUtil.getShaftData(
                    d_properties.get(STAIR_SHAFT_DZ).get(SI.METER),
                    d_properties.get(CROSS_SECTIONAL_AREA).get(SI.METER.pow(2)),
                    d_properties.get(PERIMETER).get(SI.METER),
                    d_properties.get(ROUGHNESS).get(SI.METER)
            );
            return result.coefTurbulent;
        } else {
            return 0;
        }

    }

    /**
     * Reads the property that belongs to the current leakage type and multiplies it by one unit of
     * that type, e.g. LENGTH 0.001 m × 1 m = 0.001 m².
     */
    private UnitDouble getSingleUnitOfLeakArea(){
        LeakageAreaType type = get(LEAKAGE_AREA_TYPE);
        LeakageAreaTypeInfo typeInfo = new LeakageAreaTypeInfo(type);
        UnitDouble baseValue = get(typeInfo.prop);
        return typeInfo.convertToAreaM2.apply(baseValue);
    }

    /**
     * Gives the diameter of a circular orifice.
     * @param area Contains units of m^2  (SI units)
     * @return Units of m  (SI units)
     * */
    public static UnitDouble areaToDiameter(UnitDouble area){
        // Uses d = 2·√(A/π), so 1 m² gives √0.3183 × 2 ≈ 1.128 m.
        return area.divide(new UnitDouble(Math.PI, Unit.ONE)).root(2).multiply(new UnitDouble(2.0, Unit.ONE));
    }

    public double getLaminarFlow(){
        if (d_properties.get(POWERLAW_MODEL) == PowerlawModel.ORIFICE_AREA) {
            // Besides the area itself, this passes the diameter of a circle with that area, about
            // 1.128 m for the 1 m² default.
            return FlowPathMathUtil.orificeAreaLaminarFlow(
                    d_properties.get(REYNOLDS_NUMBER),
                    d_properties.get(CROSS_SECTIONAL_AREA).get(SI.METER.pow(2)),
                    d_properties.get(DISCHARGE_COEFFICIENT),
                    areaToDiameter(d_properties.get(CROSS_SECTIONAL_AREA)).get(SI.METER),
                    d_properties.get(PRESSURE_EXPONENT)
            );
        } else if (d_properties.get(POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA) {
            return FlowPathMathUtil.leakageAreaLaminarFlow(
                    getSingleUnitOfLeakArea().get(SI.METER.pow(2)),
                    d_properties.get(DISCHARGE_COEFFICIENT),
                    d_properties.get(PRESSURE_DIFFERENCE).get(SI.PASCAL),
                    d_properties.get(PRESSURE_EXPONENT)
            );
        } else if (d_properties.get(POWERLAW_MODEL) == PowerlawModel.STAIRWELL) {
            return FlowPathMathUtil.stairwellLaminarFlow(
                    d_properties.get(CROSS_SECTIONAL_AREA).get(SI.METER.pow(2)),
                    d_properties.get(STAIR_SHAFT_DZ).get(SI.METER),
                    d_properties.get(PEOPLE_DENSITY).get(Unit.ONE.divide(SI.METER.pow(2))),
                    d_properties.get(PRESSURE_EXPONENT),
                    d_properties.get(STAIR_TREADS_OPEN)
            );
        } else if( d_properties.get(POWERLAW_MODEL) == PowerlawModel.SHAFT){
            FlowPathMathUtil.ShaftCalcOutput result = FlowPathMathUtil.getShaftData(
                    d_properties.get(STAIR_SHAFT_DZ).get(SI.METER),
                    d_properties.get(CROSS_SECTIONAL_AREA).get(SI.METER.pow(2)),
                    d_properties.get(PERIMETER).get(SI.METER),
                    d_properties.get(ROUGHNESS).get(SI.METER)
            );
            return result.coefLaminar;
        } else {
            return 0;
        }
    }


    /**
     * Uses get, so values are read through the registry like any other property read.
     */
    public boolean isLeakageAreaPerItem(){
        return get(POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA && get(LEAKAGE_AREA_TYPE) == LeakageAreaType.ITEM;
    }


    @Override
    public boolean surrogateEquals(Object comparable) {
        // The type check rejects null and other classes before the identity shortcut and cast.
        if (!(comparable instanceof FlowElement)) return false;
        if (this == comparable) return true;
        FlowElement other = (FlowElement)comparable;
        // Equality depends only on the property maps, compared with surrogateMapsEqual.
        return theUtil.surrogateMapsEqual(
                this.d_properties.getMap(),
                other.d_properties.getMap(),
                false);
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        // The options argument is not used; all registered keys are returned.
        return PROP_TYPES.keys();
    }

    @Override
    public <T> void setProperty(Object key, T value) {
        // Tags are set directly rather than through a typed property lookup.
        if (key.equals(EvdatorData.TAGS)) {
            setTags((Set<Tag>)value);
            return;
        }



        TypedProp<T> property = PROP_TYPES.getStrict(key, value);
        // A key for which getStrict yields no property is ignored without error.
        if (property == null) return;
        set(property, value);
    }

    @Override
    public Object getProperty(Object key) {
        TypedProp<?> prop = PROP_TYPES.get(key);
        // Unknown keys return the NOT_SUPPORTED marker, so a null return still means a supported
        // property whose value is null.
        if (prop == null) return NOT_SUPPORTED;
        return get(prop);
    }

    @Override
    public void restoreFrom(Object obj) {
        // Objects of other classes are ignored and leave this element unchanged.
        if (!(obj instanceof FlowElement)) return;
        FlowElement element = (FlowElement)obj;
        PROP_TYPES.restoreFrom(this, d_properties, element.d_properties, null, null);
    }

    @Override
    public FlowElement clone() {
        FlowElement clone = (FlowElement) super.clone();
        // The property set is copied so changes to the clone do not reach this element.
        clone.d_properties = d_properties.clone();
        // Observers are not carried over, so the clone starts with none.
        clone.d_observers = new LinkedIdentityHashSet<>();
        // Clearing DEFAULT_TYPE means a copy never counts as a default element, which also lets
        // its name be changed.
        clone.set(DEFAULT_TYPE, null);
        return clone;
    }
    @Override
    public Object getRestoreObj() {
        FlowElement element = clone();
        // Sets the map directly to put back the DEFAULT_TYPE that clone cleared, so restoring from
        // this copy keeps the default identity.
        element.d_properties.set(DEFAULT_TYPE, get(DEFAULT_TYPE));
        return element;
    }

    @Override
    public String toString() {return getName();}

    @Override
    public boolean changedEvt(Object... changes) {
        // Local observers are told first, then the superclass; the return value comes from the
        // superclass.
        d_observers.forEach(o -> o.update(this, changes));
        return super.changedEvt(changes);
    }

    @Override
    public void addObserver(IObserver observer, boolean weakRef) {
        // The weakRef flag is not used, so the set always holds a strong reference; adding the
        // same instance again does not add a second entry.
        d_observers.add(observer);
    }

    @Override
    public void deleteObserver(IObserver observer) {
        d_observers.remove(observer);
    }

    /**
     * Default elements, those with a DEFAULT_TYPE, cannot be renamed.
     */
    @Override public boolean isSetNameSupported() {return !get(IS_DEFAULT);}



    /**
     * Ties a leakage type to its value property, a display unit code and a conversion of one
     * unit's worth of leakage to m².
     */
    public static class LeakageAreaTypeInfo{
        public final LeakageAreaType type;
        public final TypedProp<UnitDouble> prop;
        /** Display unit code for the leakage value. */ public final int unit;
        public final Function<UnitDouble, UnitDouble> convertToAreaM2;

        public LeakageAreaTypeInfo(LeakageAreaType type){
            this.type = type;
            if (type == LeakageAreaType.ITEM){
                prop = LEAKAGE_AREA_PER_ITEM;
                unit = 2;
                // Multiplying by one dimensionless unit leaves m², so the per-item value passes
                // through unchanged.
                convertToAreaM2 = areaPerItem -> areaPerItem.multiply(new UnitDouble(1, Unit.ONE)).convert(SI.METER.pow(2));
            } else if (type == LeakageAreaType.LENGTH){
                prop = LEAKAGE_AREA_PER_LENGTH;
                unit = 0;
                // Multiplying by one metre turns the per-length value into m².
                convertToAreaM2 = areaPerLength -> areaPerLength.multiply(new UnitDouble(1, SI.METER)).convert(SI.METER.pow(2));
            } else if (type == LeakageAreaType.AREA){
                prop = LEAKAGE_AREA_PER_AREA;
                unit = 10;
                // Multiplying a dimensionless per-area value by one m² gives m², e.g. 3.5e-4
                // becomes 3.5e-4 m².
                convertToAreaM2 = areaPerArea -> areaPerArea.multiply(new UnitDouble(1, SI.METER.pow(2))).convert(SI.METER.pow(2));
            } else throw new IllegalArgumentException(type.name());
        }

        /**
         * Runs exactly one of the three actions, chosen by the type given to the constructor.
         */
        public void exec(Runnable perItem, Runnable perLength, Runnable perArea){
            if (type == LeakageAreaType.ITEM) perItem.run();
            else if (type == LeakageAreaType.LENGTH) perLength.run();
            else if (type == LeakageAreaType.AREA) perArea.run();
            else throw new IllegalArgumentException(type.name());
        }

        /**
         * Returns the value from exactly one of the three suppliers, chosen by the type given to
         * the constructor.
         */
        public <T> T get(Supplier<T> perItem, Supplier<T> perLength, Supplier<T> perArea){
            if (type == LeakageAreaType.ITEM) return perItem.get();
            else if (type == LeakageAreaType.LENGTH ) return perLength.get();
            else if (type == LeakageAreaType.AREA) return perArea.get();
            else throw new IllegalArgumentException(type.name());
        }
    }



    @Override
    public void takeDepSnapshot(DepList deps) {
        // Tags are added as a weak link here, before the registry records the dependencies of the
        // other properties.
        deps.add(DLink.WEAK, getTags());
        PROP_TYPES.takeDepSnapshot(this, d_properties, null, deps);
    }

    @Override
    public void replaceDependency(EvdatorData md, Object old, Object replacement) {
        // Tags are handled by TagsUtil first, then the registry replaces references held in the
        // property set.
        TagsUtil.replaceDependency(this, old, replacement);
        PROP_TYPES.replaceDependency(this, d_properties, null, old, replacement);
    }
}
