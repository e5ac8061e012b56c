/*
 * A named wind profile: a property bag holding a name, a description, an angle-to-coefficient
 * function, a default flag and a curve type. All state sits in one PropertySet, and writes go
 * through set, which accepts only keys in PROP_TYPES. Undo pairs getRestoreObj, which returns a
 * clone with its own property set, with restoreFrom, which adopts that set back. Tags are reported
 * as weak dependencies and are swapped through TagsUtil, and deserialization moves a legacy name
 * key onto NAME.
 */
package evdator.feature.windprofiles;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepList;
import melvotra.dependencies.IDirectDependent;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.IPropertySet;
import melvotra.util.ISurrogate;
import melvotra.util.PlotData;
import melvotra.util.PropertySet;
import melvotra.util.TypedProp;

import evdator.Intl;
import evdator.data.ICompElement;
import evdator.data.IRestorable;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.property.Function1dProp;
import evdator.data.value.IFunction1d;
import evdator.data.value.PiecewiseFunction1d;
import evdator.feature.tags.TagsUtil;
import evdator.unitsystem.UnitSystem;

public class WindProfile extends NamedMerlinObj implements Serializable, ICompElement, IRestorable, ISurrogate, IDirectDependent<EvdatorData> {
   static final long serialVersionUID = 1L;
   public static final TypedProp<String> DESC = new TypedProp("WindProfile.DESC", "");
   /**
    * This is initialized before the static block that builds WIND_PROFILE_FUNCTION from it,
    * because Java runs static initializers in source order; moved below that block, it would still
    * be null there.
    */
   public static final PlotData EMPTY_PROFILE = getEmptyProfile();
   public static final IFunction1d WIND_PROFILE_FUNCTION;
   public static final TypedProp<IFunction1d> FUNC;
   public static final TypedProp<Boolean> IS_DEFAULT;
   public static final TypedProp<CurveType> GRAPH_TYPE;

   /**
    * Builds the curve's editor property with x as an angle from 0 to 360 inclusive and y as a
    * coefficient from -1 to 1 inclusive. The four values restate those bounds as 0, -1, 360, 1.
    * The single predefined loader ignores its component argument and returns defFunction.
    */
   private static Function1dProp newFundamentalProp(String name, String desc, String longDesc, String displayName, IFunction1d defFunction) {
      Function<Component, IFunction1d> f = comp -> defFunction;
      Function1dProp.PredefFunction[] predef = (new Function1dProp.PredefFunction[]{new Function1dProp.PredefFunction(Intl.intl("wind profiles"), Intl.intl("Load default profile..."), f)});
      return new Function1dProp(name, defFunction, desc, longDesc, displayName, new Function1dProp.Var(Intl.intl("Angle [deg]"), UnitSystem.NONE, UnitDoubleVR.between(0.0, 360.0, Unit.ONE, true, true)), new Function1dProp.Var(Intl.intl("Coefficient"), UnitSystem.NONE, UnitDoubleVR.between(-1.0, 1.0, Unit.ONE, true, true)), new UnitDouble[]{new UnitDouble(0.0, Unit.ONE), new UnitDouble(-1.0, Unit.ONE), new UnitDouble(360.0, Unit.ONE), new UnitDouble(1.0, Unit.ONE)}, predef);
   }

   public static final Function1dProp PROP_FUNDAMENTAL;
   public static final Set<Object> PROP_TYPES;
   private PropertySet d_properties;

   /**
    * Marks the profile as default, and WindProfileEditor disables editing for such profiles;
    * GRAPH_TYPE is left unset here.
    */
   public WindProfile(String name, String desc, IFunction1d func) {
      this.d_properties = new PropertySet();
      this.d_properties.set(NAME, name);
      this.d_properties.set(DESC, desc);
      this.d_properties.set(FUNC, func);
      this.d_properties.set(IS_DEFAULT, true);
   }

   /**
    * A user-created profile starts from the shared default function, is not marked default and
    * uses a linear curve; DESC is left unset.
    */
   public WindProfile(String name) {
      this.d_properties = new PropertySet();
      this.d_properties.set(NAME, name);
      this.d_properties.set(FUNC, WIND_PROFILE_FUNCTION);
      this.d_properties.set(IS_DEFAULT, false);
      this.d_properties.set(GRAPH_TYPE, CurveType.LINEAR);
   }

   public <T> T get(TypedProp<T> prop) {
      return (T) this.d_properties.get(prop);
   }

   /**
    * Keys outside PROP_TYPES are silently ignored, so a new property must also be added in the
    * static block or writes to it are lost. The change event is raised between pauseUpdates and
    * resumeUpdates.
    */
   public <T> void set(TypedProp<T> prop, T value) {
      if (PROP_TYPES.contains(prop)) {
         this.pauseUpdates();
         this.d_properties.set(prop, value);
         this.changedEvt(prop);
         this.resumeUpdates();
      }
   }

   public String getName() {
      return (String)this.get(NamedMerlinObj.NAME);
   }

   public void setName(String name) {
      this.set(NamedMerlinObj.NAME, name);
   }

   /**
    * Two distinct profiles count as the same surrogate when their NAME values are equal, whatever
    * their other properties are.
    */
   public boolean surrogateEquals(Object comparable) {
      if (!(comparable instanceof WindProfile)) {
         return false;
      } else if (this == comparable) {
         return true;
      } else {
         WindProfile other = (WindProfile)comparable;
         return other.getProperty(NamedMerlinObj.NAME).equals(this.getProperty(NamedMerlinObj.NAME));
      }
   }

   /**
    * Properties the filter rejects count as matching, and accepted ones are compared with
    * Objects.equals, so two nulls match. For example, a filter that accepts only DESC makes
    * profiles with equal descriptions match even when their names differ. TAGS is never compared.
    */
   public boolean isMatch(WindProfile other, Predicate<? super IPropertySet.Prop<?>> propFilter) {
      Predicate<IPropertySet.Prop<?>> test = prop -> !propFilter.test(prop) ? true : Objects.equals(other.getProperty(prop), this.getProperty(prop));
      return test.test(NamedMerlinObj.NAME) && test.test(DESC) && test.test(FUNC) && test.test(IS_DEFAULT) && test.test(GRAPH_TYPE);
   }

   /**
    * The options argument is ignored, and the shared static set itself is returned.
    */
   public Set<Object> getPropTypes(int options) {
      return PROP_TYPES;
   }

   /**
    * Takes the other profile's property set by reference rather than copying it; getRestoreObj
    * hands out clones whose set was cloned separately. Arguments that are not WindProfile are
    * ignored.
    */
   public void restoreFrom(Object obj) {
      if (obj instanceof WindProfile) {
         WindProfile element = (WindProfile)obj;
         this.d_properties = element.d_properties;
         this.changedEvt();
      }
   }

   /**
    * super.clone copies fields shallowly, so the property set is cloned separately to keep the
    * copy from holding the same PropertySet instance.
    */
   public Object clone() {
      WindProfile element = (WindProfile)super.clone();
      element.d_properties = this.d_properties.clone();
      return element;
   }

   public Object getRestoreObj() {
      return this.clone();
   }

   public String toString() {
      return this.getName();
   }

   /**
    * Keys that are not TypedProp are ignored, and TypedProp keys go through set, so the PROP_TYPES
    * filter still applies.
    */
   public <T> void setProperty(Object property, T value) {
      if (property instanceof TypedProp) {
         TypedProp<T> typedProperty = (TypedProp)property;
         this.set(typedProperty, value);
      }
   }

   /**
    * Keys that are not TypedProp return the ISurrogate.NOT_SUPPORTED sentinel rather than null.
    */
   public Object getProperty(Object property) {
      if (!(property instanceof TypedProp)) {
         return ISurrogate.NOT_SUPPORTED;
      } else {
         TypedProp<?> typedProperty = (TypedProp)property;
         return this.get(typedProperty);
      }
   }

   /**
    * If both the legacy key and NAME are defined, the legacy value overwrites NAME.
    */
   private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
      is.defaultReadObject();
      // Move a name stored under the legacy property key to NAME
      TypedProp<String> oldName = new TypedProp("WindProfile.NAME", "");
      if (this.d_properties.isDefined(oldName)) {
         this.d_properties.set(NAME, (String)this.d_properties.get(oldName));
         this.d_properties.remove(oldName);
      }

   }

   /**
    * Records the profile's TAGS value as a WEAK dependency; replaceDependency passes tag
    * substitution to TagsUtil.
    */
   public void takeDepSnapshot(DepList deps) {
      deps.add(DLink.WEAK, this.get(EvdatorData.TAGS));
   }

   public void replaceDependency(EvdatorData md, Object old, Object replacement) {
      TagsUtil.replaceDependency(this, old, replacement);
   }

   private static PlotData getEmptyProfile() {
      // The values are angle/coefficient pairs: (0, 0.7), (90, -0.7), (180, -0.4), (270, -0.7),
      // (360, 0.7). The first and last coefficients are equal, which the editor's periodic check
      // requires.
      double[] dataPoints = new double[]{0.0, 0.7, 90.0, -0.7, 180.0, -0.4, 270.0, -0.7, 360.0, 0.7};
      return new PlotData(Unit.ONE, Unit.ONE, false, dataPoints);
   }

   static {
      WIND_PROFILE_FUNCTION = PiecewiseFunction1d.newFunction(EMPTY_PROFILE);
      FUNC = new TypedProp("WindProfile.FUNC", WIND_PROFILE_FUNCTION);
      IS_DEFAULT = new TypedProp("WindProfile.IS_DEFAULT", false);
      GRAPH_TYPE = new TypedProp("WindProfile.GRAPH_TYPE", CurveType.LINEAR);
      PROP_FUNDAMENTAL = newFundamentalProp("WindProfile.FUNDAMENTAL", Intl.intl("Wind Profile"), Intl.intl("Description"), Intl.intl("Wind Profiles"), WIND_PROFILE_FUNCTION);
      // LinkedHashSet keeps insertion order for callers that iterate getPropTypes. TAGS can be
      // written through set but is not part of isMatch.
      PROP_TYPES = new LinkedHashSet();
      PROP_TYPES.add(NamedMerlinObj.NAME);
      PROP_TYPES.add(DESC);
      PROP_TYPES.add(FUNC);
      PROP_TYPES.add(IS_DEFAULT);
      PROP_TYPES.add(GRAPH_TYPE);
      PROP_TYPES.add(EvdatorData.TAGS);
   }

   /**
    * WindProfileEditor checks minPointsReq against the table's row count before saving; for
    * example, TRIG needs at least 5 rows.
    */
   public static enum CurveType {
      LINEAR(Intl.intl("1-Linear"), Intl.intl("Linear"), 2, 1),
      CUBIC(Intl.intl("2-Cubic"), Intl.intl("Cubic Spline"), 3, 2),
      TRIG(Intl.intl("3-Trigonometric"), Intl.intl("Trigonometric"), 5, 3);

      public final String name;
      public final String desc;
      public final int minPointsReq;
      public final int prjLineType;

      private CurveType(String name, String desc, int p, int type) {
         this.name = name;
         this.desc = desc;
         this.minPointsReq = p;
         this.prjLineType = type;
      }
   }

   /**
    * Maps each constant to a CurveType through resolveAs.
    */
   enum Types {
      CURVE1(CurveType.LINEAR),
      CURVE2(CurveType.CUBIC),
      CURVE3(CurveType.TRIG);

      CurveType resolveAs;

      private Types(CurveType resolveAs) {
         this.resolveAs = resolveAs;
      }
   }
}
