package evdator.feature.props;

import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepList;
import melvotra.util.IPropertySet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Nullable;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

import evdator.data.IMerlinObj;

/**
 * Registry of typed properties for one object type. A value goes through the registered getter or
 * setter if there is one; otherwise it is stored in the serialized set, or in the transient set
 * when TRANSIENT is given.
 */
public class TypedPropSet<ObjT extends IMerlinObj>
{
    private static final Logger LOGGER = Logger.getLogger(TypedPropSet.class.getSimpleName());

    /**
     * An enumeration used to define the behavior of a typed property. This is used 
     * to map the type to an action.
     */
    public enum Options
    {
        /**
         * Kept in the transient property set instead of the serialized one.
         */
        TRANSIENT(null),
        /**
         * Skipped by restoreFrom.
         */
        NO_RESTORE(null),
        /**
         * The dependent options carry the DLink used by takeDepSnapshot and replaceDependency; the
         * others carry null.
         */
        REQUIRED_DEPENDENT(DLink.REQUIRED),
        STRONG_DEPENDENT(DLink.STRONG),
        WEAK_DEPENDENT(DLink.WEAK)
        ;

        /**
         * If this is a dependent link, the kind of dependency.
         */
        public final DLink link;

        /**
         * Construct from a link
         * @param link A dependency link, or null if this is not a link
         */
        private Options(DLink link) {
            this.link = link;
        }
    }

    /**
     * The registered properties and their descriptors, in insertion order.
     */
    private final Map<TypedProp<?>, PropInfo<ObjT, ?>> d_props = new LinkedIdentityHashMap<>();

    /**
     * Find and add all typed properties declared publicly in the given type. This DOES
     * not search for inherited properties using standard inheritance; it assumes that all 
     * included property classes are public, static, and fields.
     * @param owner The owner (static type)
     */
    public void addFrom(Class<?> owner) {
        // Only public static TypedProp members declared on owner are registered, with no getter,
        // setter or options.
        var props = theUtil.getAllDeclaredPublicStaticMembers(owner, TypedProp.class);

        props.forEach(prop -> add(prop));
    }

    /**
     * Add the property to this group
     * @param key The key, which must be unique
     * @param defVal The default value. This can be null.
     * @param options Additional options
     * @return The property object
     */
    public <T> TypedProp<T> add(Object key, T defVal, Options... options) {
        // Creates a new TypedProp on every call. The map compares by identity, so adding the same
        // key twice gives two separate entries.
        return add(new TypedProp<>(key, defVal), options);
    }

    /**
     * Add the property to this group
     * @param key The key
     * @param type The type
     * @param options Additional options
     * @return The property object
     */
    public <T> TypedProp<T> add(Object key, Class<T> type, Options... options) {
        return add(new TypedProp<>(key, type), options);
    }

    /**
     * Add an existing prop
     * @param prop The property to add
     * @param options Additional options
     * @return The prop
     */
    public <T> TypedProp<T> add(TypedProp<T> prop, Options... options) {
        return add(prop, null, null, options);
    }

    /**
     * Add an existing prop against a getter.
     * @param prop The property to add
     * @param getter The getter function
     * @param options Additional options
     * @return The prop
     */
    public <T> TypedProp<T> add(TypedProp<T> prop, Function<ObjT, T> getter, Options... options) {
        return add(prop, getter, null, options);
    }

    /**
     * Add an existing prop against a setter.
     * @param prop The property to add
     * @param setter The setter function
     * @param options Additional options
     * @return The prop
     */
    public <T> TypedProp<T> add(TypedProp<T> prop, BiConsumer<ObjT, T> setter, Options... options) {
        return add(prop, null, setter, options);
    }

    /**
     * Add an existing prop against a manually specified setter/getter
     * @param prop The property to add
     * @param getter The getter
     * @param setter The setter
     * @param options Additional options
     * @return The prop
     */
    public <T> TypedProp<T> add(TypedProp<T> prop, Function<ObjT, T> getter, BiConsumer<ObjT, T> setter, Options... options) {
        return add(prop, getter, setter, theUtil.toEnumSet(Options.class, options));
    }

    /**
     * Add an existing prop against a manually specified setter/getter
     * @param prop The property to add
     * @param getter The getter
     * @param setter The setter
     * @param options Additional options
     * @return The prop
     */
    public <T> TypedProp<T> add(TypedProp<T> prop, Function<ObjT, T> getter, BiConsumer<ObjT, T> setter, EnumSet<Options> options) {
        // Warns when a property holding a high-level object is stored in the property sets with no
        // dependency option. The property is still added.
        if (getter == null  &&  setter == null  &&  IMerlinObj.class.isAssignableFrom(prop.type)) {
            if (!options.stream().anyMatch(o -> o.link != null)) {
                LOGGER.log(Level.WARNING, () -> String.format(
                    "High-level object property added to %s without specifying a dependency option. Double-check options. Property: id=%s, type=%s",
                    getClass().getSimpleName(),
                    prop.key,
                    prop.type.getSimpleName()
                ));
            }
        }

        // Replaces any earlier descriptor registered for this same prop instance.
        d_props.put(prop, new PropInfo<>(getter, setter, options));

        return prop;
    }

    /**
     * Add an existing prop with a descriptor
     * @param key The key
     * @param defValue The default value
     * @param info The description
     * @return The prop
     */
    public <T> TypedProp<T> add(Object key, T defValue, PropInfo<ObjT, T> info) {
        return add(new TypedProp<>(key, defValue), info);
    }

    /**
     * Add an existing prop with a descriptor
     * @param key The key
     * @param valType The type
     * @param info The description
     * @return The prop
     */
    public <T> TypedProp<T> add(Object key, Class<T> valType, PropInfo<ObjT, T> info) {
        return add(new TypedProp<>(key, valType), info);
    }

    /**
     * Add an existing prop with a descriptor
     * @param prop The prop
     * @param info The description
     * @return The prop
     */
    public <T> TypedProp<T> add(TypedProp<T> prop, PropInfo<ObjT, T> info) {
        // Skips the dependency-option check done by the other add overloads. A null info registers
        // the prop, but getInfo, getValue and setValue then treat it as unknown.
        d_props.put(prop, info);
        return prop;
    }

    /**
     * Find the property if it exists
     * @param id The id
     * @return True if defined
     */
    public <T> boolean has(Object id) {
        // Identity lookup: only the registered TypedProp instance matches, not an equal prop or
        // the raw key.
        return d_props.containsKey(id);
    }

    /**
     * Get the given prop.
     * @param id The ID
     * @return The property, or null if it does not exist
     */
    public TypedProp<?> get(Object id) {
        if (!has(id)) {
            return null;
        } else {
            // A hit means id is itself the registered prop, so it is returned as is.
            return (TypedProp)id;
        }
    }

    /**
     * Get the given prop for a desired type.
     * @param id The ID
     * @param valueOrType An instance of the desired type (this can be null if necessary)
     * @return The property, or null if it does not exist
     */
    public <T> TypedProp<T> getStrict(Object id, T valueOrType) {
        TypedProp<?> val = get(id);
        if (val == null) {
            return null;
        } else if (valueOrType == null || val.type.isAssignableFrom(valueOrType.getClass())) {
            @SuppressWarnings("unchecked")
            var ret = (TypedProp<T>)val;
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Iterate the keys
     */
    public Set<Object> keys() {
        // Keys are the registered props themselves.
        return theUtil.map(d_props.keySet(), p -> p);
    }

    /**
     * Iterate the props
     */
    public Set<TypedProp<?>> props() {
        return d_props.keySet();
    }

    /**
     * Set the property value. This fires an event if a stored value changes.
     * @param obj The object whose property to update
     * @param serializedProps Any serialized properties. If this is null, the property may still
     * be saved -- just not in the serialized map.
     * @param transientProps Any transient properties. If null, transient properties can still 
     * be stored in a custom object
     * @param key The key
     * @param value The value. Null values are OK if the object supports them.
     * @return True if the property is known and the value could be applied
     */
    @SuppressWarnings("unchecked")
    public <T> boolean setValue(final ObjT obj, IPropertySet serializedProps, IPropertySet transientProps, TypedProp<T> key, T value) {
        var info = (PropInfo<ObjT, T>)d_props.get(key);

        if (info == null) {
            return false;
        } else if (info.setter != null) {
            info.setter.accept(obj, value);
            return true;
        }

        var props = !info.test(Options.TRANSIENT) ? serializedProps : transientProps;

        // With no matching set, nothing is stored and the call reports false.
        if (props == null) {
            return false;
        } else {
            // Reports true even when the value was unchanged and no event fired.
            compareAndSet(obj, props, key, value);
            return true;
        }
    }

    /**
     * Get the property value if it exists.
     * @param key The key
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<Nullable<T>> getValue(ObjT obj, IPropertySet serializedProps, IPropertySet transientProps, TypedProp<T> key) {
        var info = (PropInfo<ObjT, T>)d_props.get(key);

        if (info == null) {
            return Optional.empty();
        } else if (info.getter != null) {
            // A registered getter wins over any stored value.
            return Optional.of(Nullable.of(info.getter.apply(obj)));
        }

        // determine whether the value is stored in the serialized or transient properties
        var props = !info.test(Options.TRANSIENT) ? serializedProps : transientProps;

        // Outer empty means unknown prop or no set to read; a present Nullable may still hold
        // null.
        if (props == null) {
            return Optional.empty();
        } else {
            return Optional.of(Nullable.of(props.get(key)));
        }
    }

    /**
     * Find the associated setter
     * @param prop The property
     * @return The setter, for potentially assigning event actions
     */
    public <T> Optional<BiConsumer<ObjT, T>> setter(Object prop) {
        var info = this.<T>getInfo(prop);

        if (info.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.ofNullable(info.get().setter);
        }
    }

    /**
     * Find the associated getter
     * @param prop The property
     * @return The getter, if any
     */
    public <T> Optional<Function<ObjT, T>> getter(Object prop) {
        var info = this.<T>getInfo(prop);

        if (info.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.ofNullable(info.get().getter);
        }
    }

    /**
     * Is the value stored in serialized props?
     * @param prop The property
     * @return True if transient is not set; 
     * false if transient is set; empty if the property is not found
     */
    public <T> Optional<Boolean> isSerialized(Object prop) {
        var info = this.<T>getInfo(prop);

        // Maps to true unless TRANSIENT is set; empty for unregistered props.
        return info.map(pi -> !pi.test(Options.TRANSIENT));
    }

    /**
     * Find the description of this property
     * @param prop The property ID
     * @return The info, or empty otherwise
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<PropInfo<ObjT, T>> getInfo(Object prop) {
        var typed = get(prop);

        if (typed == null) {
            return Optional.empty();
        } else {
            var info = (PropInfo<ObjT, T>)(d_props.get(typed));

            return Optional.ofNullable(info);
        }
    }

    /**
     * Iterate the prop definitions
     */
    public void forEach(Consumer<? super TypedProp<?>> consumer) {
        d_props.keySet().forEach(consumer);
    }

    /**
     * Attempt to modify the value of the given property. Compare existing values 
     * and set to ensure that events changes bubble out.
     * @param obj The object whose property to update
     * @param props The property set to update
     * @param key The key
     * @param value The value. Null values are OK if the object supports them.
     * @return True if the value changed
     */
    @SuppressWarnings("unchecked")
    private static <T> boolean compareAndSet(IMerlinObj obj, IPropertySet props, TypedProp<T> key, T value) {
        T existing = (T)props.get(key);

        // Objects.equals treats two nulls as equal, so setting null over null fires nothing.
        if (!Objects.equals(existing, value)) {
            props.setIfNotDefault(key, value);

            // The change event fires only when the value differs.
            obj.changedEvt(key);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Attempt to modify the value of the given property, only if that property is
     * directly modifiable and has an entry. Compare existing values 
     * and set to ensure that events changes bubble out.
     * @param obj The object whose property to update
     * @param serializedProps The object's serialized properties
     * @param transientProps The object's transient properties
     * @param key The key
     * @param value The value. Null values are OK if the object supports them
     * @return True if the value changed
     */
    @SuppressWarnings("unchecked")
    public <T> boolean compareAndSetDirect(IMerlinObj obj, IPropertySet serializedProps, IPropertySet transientProps, TypedProp<T> key, T value) {
        // Ignores any getter or setter and writes straight into the chosen property set.
        var info = (PropInfo<ObjT, T>)d_props.get(key);

        if (info == null) {
            return false;
        }

        // transient check
        var props = !info.test(Options.TRANSIENT) ? serializedProps : transientProps;

        // The set matching the prop's TRANSIENT option must be non-null; this is checked only when
        // assertions are enabled.
        assert props != null;
        
        return compareAndSet(obj, props, key, value);
    }


    /**
     * Update this object to reflect the values of the other object. Every restorable property
     * defined in either set is copied.
     * @param obj The altered object
     * @param serializedTo The serialized parameters of obj
     * @param serializedFrom The object from which properties will be copied
     * @param transientTo The transient parameters of obj. If this is null, transient
     * properties are not restored.
     * @param transientFrom The object from which transient properties will be copied. If
     * this is null, transient properties are not restored.
     */
    public void restoreFrom(IMerlinObj obj, IPropertySet serializedTo, IPropertySet serializedFrom, IPropertySet transientTo, IPropertySet transientFrom) {
        // Copies every restorable prop defined in either set. A prop defined only in the target is
        // overwritten with the source's value for it. Getter and setter props are also written
        // through the sets, not the setter.
        var restore = (BiConsumer<IPropertySet, IPropertySet>)((to, from) -> {
            d_props.entrySet().stream()
                .filter(e -> !e.getValue().test(Options.NO_RESTORE))
                .map(e -> e.getKey())
                .filter(e -> to.isDefined(e) || from.isDefined(e))
                .forEach(e -> compareAndSet(obj, to, e, from.get(e)));
        });

        // Updates are paused around the copies, so the per-property change events fire inside one
        // paused span.
        obj.pauseUpdates();

        // serialized
        restore.accept(serializedTo, serializedFrom);

        //transient
        if (transientTo != null  &&  transientFrom != null) {
            // Transient values are restored only when both transient sets are supplied.
            restore.accept(transientTo, transientFrom);
        }

        obj.resumeUpdates();
    }

    /**
     * Add any links found in this property list to the dependencies
     * @param obj The object
     * @param serializedProps The object's props
     * @param transientProps The objects props
     * @param deps The list to update
     */
    public void takeDepSnapshot(ObjT obj, IPropertySet serializedProps, IPropertySet transientProps, DepList deps) {
        // Only props with a dependency option contribute. Unknown or unreadable values are
        // skipped, but a present null is still passed to deps.add.
        d_props.entrySet().stream()
            .filter(e -> e.getValue().getLink().isPresent())
            .forEach(e -> {
                var link = e.getValue().getLink().get();
                var val = getValue(obj, serializedProps, transientProps, e.getKey());

                if (!val.isEmpty()) {
                    deps.add(link, val.get().val);
                }
            });
    }

    /**
     * Replace a dependency
     * @param obj The object to change
     * @param old The old dependency
     * @param replacement The replacement dependency
     */
    public void replaceDependency(ObjT obj, IPropertySet serializedProps, IPropertySet transientProps, Object old, Object replacement) {
        // Matches old by reference, not equals. A null replacement clears every matching link
        // whatever its type; otherwise only props whose type accepts the replacement are changed,
        // through setValue and so through any setter.
        var changeProps = d_props.entrySet().stream()
            .filter(e -> e.getValue().getLink().isPresent())
            .map(e -> e.getKey())

            .filter(prop -> {
                var oval = getValue(obj, serializedProps, transientProps, prop);
                return oval.isPresent() && oval.get().val == old && (replacement == null || prop.type.isInstance(replacement));
            });

        // since we've filtered for replacement type, we can safely cast
        changeProps.forEach(prop -> setValue(obj, serializedProps, transientProps, (TypedProp<Object>) prop, replacement));
    }

    /**
     * The information about an object: setters, getters, and options
     */
    public static class PropInfo<ParentType, ValType>
    {
        /**
         * This is used to override how this property should be saved the object.
         */
        public final BiConsumer<ParentType, ValType> setter;

        /**
         * This is used to override how this property is read from the object
         */
        public final Function<ParentType, ValType> getter;

         /**
         * Any options assigned to this property
         */
        public final EnumSet<Options> options;

        /**
         * Construct from a getter, setter, and options
         * @param getter The getter
         * @param setter The setter
         * @param options Any options
         */
        public PropInfo(Function<ParentType, ValType> getter, BiConsumer<ParentType, ValType> setter, EnumSet<Options> options) {
            this.setter = setter;
            this.getter = getter;
            this.options = options;
        }

        /**
         * Get the link associated with this property
         * @return The link, or empty if it does not exist
         */
        public Optional<DLink> getLink() {
            // EnumSet iterates in declaration order, so with several link options REQUIRED wins
            // over STRONG, and STRONG over WEAK.
            return options.stream()
                .filter(o -> o.link != null)
                .findFirst()
                .map(o -> o.link);
        }
        
        /**
         * Test for the presence of an option
         * @return True if defined
         */
        public boolean test(Options option) {
            return options.contains(option);
        }

        /**
         * Get a printable version
         */
        @Override
        public String toString() {
            var sb = new StringBuilder();

            if (getter != null) {
                sb.append("getter");
            }

            if (setter != null) {
                // The escaped literal appends a single backslash, giving "getter\setter" when both
                // are set and "none" when neither is.
                if (!sb.isEmpty()) sb.append("\\");
                sb.append("setter");
            }

            if (sb.isEmpty()) {
                return "none"; 
            } else {
                return sb.toString();
            }
        }
    }
}
