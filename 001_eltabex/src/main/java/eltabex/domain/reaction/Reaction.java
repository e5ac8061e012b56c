/*
 * Holds one reaction's chemistry settings: a fuel species or a stoichiometry map, yields,
 * temperatures, an energy-release mode, and Variant values that are either a profile default or a
 * constant. The constructor seeds every field through the setters and the profile defaults, and
 * imprint copies another reaction's settings across. The dependency methods report the fuel
 * (simple type) or the stoichiometry species (complex type) as dependencies, and they build tasks
 * that swap one species reference for another. Only a few setters raise changedEvt, so a change
 * made through the plain field setters alone raises no event, while imprint raises one at the end.
 */
package eltabex.domain.reaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * Represents a reaction (a.k.a - "generic fuel").
 */
public class Reaction extends NamedPyroObject implements Serializable, ICustomFDSPropsContainer,
												   		 IDirectDependent, ITaggable {
	static final long serialVersionUID = 1L;
	
	/**
	 * Selects whether the energy-per-unit-mass-of-O2 value or the heat of combustion governs
	 * energy release; clearing the heat of combustion with null forces this back to EPUMO2.
	 */
	public static enum EnergyRelease {
		EPUMO2,
		HEAT_OF_COMBUSTION
	}
	
	/** The type of chem reaction */
	public enum ReacType {
		SIMPLE (Intl.intl("Simple Chemistry")), 
		COMPLEX (Intl.intl("Complex Stoichiometry"));
		
		/**
		 * Localized display label, resolved through Intl once when the enum constants are
		 * initialized.
		 */
		public final String id;
		
		ReacType (String id) {
			this.id = id;
		}
	}
	
	/* =================================================================================================
	 * Profiles
	 * =================================================================================================*/
	
	public static final VariantProfile AUTO_IGNIT_PROF = new VariantProfile (
		new DefaultProfile (Intl.intl("Default")),
		new ConstProfile (Intl.intl("Constant"), UnitSystem.TEMPERATURE, new UnitDouble(-273, SI.CELSIUS))
	);
	/**
	 * Each profile offers a Default choice and a Constant choice in its unit type; the constructor
	 * takes getDefault() from a profile as a field's starting Variant, and a null constant value
	 * here means no preset number.
	 */
	public static final VariantProfile HEAT_OF_COMB_PROF = new VariantProfile (
		new DefaultProfile (Intl.intl("Default")),
		new ConstProfile (Intl.intl("Constant"), UnitSystem.ENERGY_PER_MASS, null)
	);
	public static final VariantProfile HRRPUA_PROF = new VariantProfile (
		new DefaultProfile (Intl.intl("Default")),
		new ConstProfile (Intl.intl("Constant"), UnitSystem.HRRPUA, null)
	);
	public static final VariantProfile HRRPUV_PROF = new VariantProfile (
		new DefaultProfile (Intl.intl("Default")),
		new ConstProfile (Intl.intl("Constant"), UnitSystem.HRRPUV, null)
	);
	/**
	 * The constant choice is preset to 0.35; setRadiativeFraction(null) goes back to this
	 * profile's default rather than to a constant.
	 */
	public static final VariantProfile RADIATIVE_FRAC_PROF = new VariantProfile (
		new DefaultProfile (Intl.intl("Default")),
		new ConstProfile (Intl.intl("Constant"), UnitSystem.FRACTION, SIUS.newud(0.35, UnitSystem.FRACTION))
	);
	
	/* =================================================================================================
	 * Member Variables
	 * =================================================================================================*/
	
	/** FYI */
	private String d_fyi;
	/** Tags */
	private Set<Tag> d_tags;
	
	/** Whether this reaction is active */
	private boolean d_active;
	
	/** The type of chem reaction */
	private ReacType d_type;

	/** The fuel */
	private ExSpec d_fuel;
	
	/** The fuel composition. */
	@Deprecated
	private double d_H, d_C, d_O, d_N;

	/** Mass fraction of oxygen in the ambient atmosphere */
	private UnitDouble d_ambMassFracO2;
	/** Mass fraction of carbon dioxide in the ambient atmosphere. */
	private UnitDouble d_ambMassFracCO2;

	/** Can the fire be suppressed? */
	private boolean d_suppression;
	
	/** The autoignition temperature. */
	private Variant d_autoIgnitionTemp;
	
	/** The critical flame temperature. */
	private UnitDouble d_critFlameTemp;
	
	/** HRRPUA for a smoldering sheet. */
	@Deprecated
	private UnitDouble d_hrrpuaSheet;
	/** Average HRRPUV. */
	@Deprecated
	private UnitDouble d_hrrpuvAvg;

	/** Yield of CO. */
	private double d_coYield;
	/** Soot yield. */
	private double d_sootYield;
	/** Yield of HCN */
	private double d_hcnYield;
	
	/** The type of energy release governing this fuel */
	private EnergyRelease d_energyType;
	
	/** The energy released per unit mass of oxygen consumed */
	private UnitDouble d_epumo2;
	/** The heat of combustion for this fuel */
	private Variant d_heatOfCombustion;

	/** Ideal fuel chemistry? */
	private boolean d_ideal;
	
	/** Radiative fraction of the chemistry. */
	private Variant d_radiativeFraction;
	
	/** Soot H Fraction produced by this fuel */
	@Deprecated
	private double d_sootHFraction;
	
	/** The stoicheometry of the chemical reaction. Maps
	 * fuel species to their stoicheometric coefficients. */
	private Map<ExSpec, Double> d_stoichiometryMap;
	
	/** FDS Props */
	private CustomFDSProps d_customFDSProps;
	
	/** Whether this is a predefined chemistry */
	private boolean d_isPredefined;
	
	/* =================================================================================================
	 * Constructors
	 * =================================================================================================*/
	
	/** Create a new chemistry */
	public Reaction (String name, ReacType type) {
		// Delegates with predefined set to false.
		this(name, false, type);
	}
	
	/** Create a new chemistry */
	public Reaction (String name, boolean predefined, ReacType type) {
		super(name);
		d_type = type;
		d_isPredefined = predefined;
		
		// Defaults go through the setters; the fuel starts null, so toString prints fuel=null
		// until one is set, and d_active is left false because it is never assigned here.
		setFuel(null);
		setFuelComp(0,0,0,0);
		setSuppression(true);
		setCritFlameTemp(new UnitDouble(1427, SI.CELSIUS));
		// Auto-ignition, heat of combustion and radiative fraction start as profile defaults, not
		// constants, which matters to imprint because it copies only constants.
		d_autoIgnitionTemp = AUTO_IGNIT_PROF.getDefault();
		setHrrpuaSheet(new UnitDouble(200, SI.KILO(SI.WATT).divide(SI.METER.pow(2))));
		setHrrpuvAvg(new UnitDouble(2500, SI.KILO(SI.WATT).divide(SI.METER.pow(3))));
		setCOYield(0);
		setSootYield(0);
		setHCNYield(0);
		// 13100 kJ/kg is the same value that setHeatOfCombustion(null) restores.
		setEpumo2(new UnitDouble(13100, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));
		d_heatOfCombustion = HEAT_OF_COMB_PROF.getDefault();
		setEnergyType(EnergyRelease.EPUMO2);
		setIdeal(false);
		setSootHFraction(0.1);
		d_radiativeFraction = RADIATIVE_FRAC_PROF.getDefault();

		d_customFDSProps = CustomFDSProps.EMPTY;
		// An immutable empty set, so tags are replaced through setTags rather than added in place.
		d_tags = Collections.emptySet();
		// A LinkedHashMap keeps species in insertion order.
		d_stoichiometryMap = new LinkedHashMap<ExSpec, Double>();
	}
	
	/* =================================================================================================
	 * Public Methods
	 * =================================================================================================*/
	
	/** Whether the list is empty or holds only this reaction */
	public boolean isFirst (ReactionList chems) {
		// True for an empty list, or for a list whose single element is this very object by
		// identity; for example, a list holding this reaction and one other gives false.
		return chems.flatten().isEmpty() || 
				(chems.flatten().size() == 1 && chems.flatten().iterator().next() == this);
	}
	
	/* =================================================================================================
	 * ICustomFDSPropsContainer
	 * =================================================================================================*/

	public void getCustomFDSTypes (Collection<String> recTypes) {
		// Only the "REAC" record type is offered, and getCustomFDSProps ignores recType, returning
		// the one stored props object for any type.
		recTypes.add("REAC");
	}
	
	public CustomFDSProps getCustomFDSProps (String recType) {
		return d_customFDSProps;
	}
	
	public void setCustomFDSProps (String recType, CustomFDSProps props) {
		d_customFDSProps = props;
		changedEvt();
	}
	
	/* =================================================================================================
	 * ITaggable
	 * =================================================================================================*/

	public Set<Tag> getTags () {
		return d_tags;
	}

	public void setTags (Set<Tag> tags) {
		d_tags = tags;
		changedEvt();
	}
	
	public String getFYI () {
		// A null FYI is returned as an empty string.
		return d_fyi == null ? "" : d_fyi;
	}

	public void setFYI (String fyi) {
		d_fyi = fyi;
		changedEvt();
	}
	
	/* =================================================================================================
	 * equals
	 * =================================================================================================*/
	
	@Override
	public boolean equals (Object obj) {
		if (!(obj instanceof Reaction)) return false;
		Reaction r = (Reaction) obj;
		
		// Equality covers the inherited state, the custom props and the tags compared by identity;
		// the fuel, yields, temperatures and stoichiometry play no part in this method.
		return  super.equals(obj) &&
				d_customFDSProps.equals(r.d_customFDSProps) &&
				Util.identitySetsEqual(getTags(), r.getTags());
	}
	
	/* =================================================================================================
	 * imprint
	 * =================================================================================================*/
	
	/** Imprint the specified reaction onto this one 
	 * @param reac (not null) */
	public void imprint (Reaction reac) {
		// Most setters called here raise no event, so the single changedEvt at the end reports the
		// whole copy; the active flag, predefined flag and name are not copied.
		setFYI(reac.getFYI());
		setReacType(reac.getReacType());
		setCOYield(reac.getCOYield());
		setSootYield(reac.getSootYield());
		setHCNYield(reac.getHCNYield());
		setFuelComp(reac.getH(), reac.getC(), reac.getO(), reac.getN());
		// Variant fields are copied only when the source holds a constant; if the source is at its
		// default, this reaction keeps its current value, so a constant 400 °C here survives
		// imprinting from a default source.
		if (reac.getAutoIgnitionTemp().isConstant()) {
			setAutoIgnitionTemp((UnitDouble) reac.getAutoIgnitionTemp().val);
		}
		setCritFlameTemp(reac.getCritFlameTemp());
		setEpumo2(reac.getEpumo2());
		setEnergyType(reac.getEnergyType());
		setFuel(reac.getFuel());
		// If the source's constant value is null, setHeatOfCombustion resets the energy type to
		// EPUMO2 and epumo2 to 13100 kJ/kg, overwriting the values copied just above.
		if (reac.getHeatOfCombustion().isConstant()) {
			setHeatOfCombustion((UnitDouble) reac.getHeatOfCombustion().val);
		}
		setHrrpuaSheet(reac.getHrrpuaSheet());
		setHrrpuvAvg(reac.getHrrpuvAvg());
		setIdeal(reac.isIdeal());
		if (reac.getRadiativeFraction().isConstant()) {
			setRadiativeFraction((UnitDouble) reac.getRadiativeFraction().val);
		}
		setSootHFraction(reac.getSootHFraction());
		setSuppression(reac.allowSuppression());
		// The map is copied so that later edits to either reaction's stoichiometry stay separate,
		// though the species keys themselves are shared; the tags set and the custom props are
		// stored by reference.
		setComplexStoichiometry(new LinkedHashMap<ExSpec, Double>(reac.getComplexStoichiometry()));
		
		setCustomFDSProps(reac.getCustomFDSProps());
		setTags(reac.getTags());

		changedEvt();
	}
	
	/* =================================================================================================
	 * Active state
	 * =================================================================================================*/
	
	public boolean isActive () {
		return d_active;
	}
	
	public void setActive (boolean active) {
		d_active = active;
		changedEvt();
	}
	
	/* =================================================================================================
	 * Reaction
	 * =================================================================================================*/
	
	/** Whether this is a predefined chemistry */
	public boolean isPredefined () {
		return d_isPredefined;
	}
	
	public ExSpec getFuel () {
		return d_fuel;
	}
	
	public String getGenericFuelName () {
		// The name with a localized suffix appended.
		return getName() + Intl.intl("_fuel");
	}
	
	public void setFuel (ExSpec spec) {
		d_fuel = spec;
	}
	
	/** Set the fuel composition */
	public void setFuelComp (double H, double C, double O, double N) {
		setH(H);
		setC(C);
		setO(O);
		setN(N);
	}
	
	public double getH () {
		return d_H;
	}
	
	public void setH (double h) {
		d_H = h;
	}

	public double getC () {
		return d_C;
	}
	
	public void setC (double c) {
		d_C = c;
	}
	
	public double getO () {
		return d_O;
	}
	
	public void setO (double o) {
		d_O = o;
	}
	
	public double getN () {
		return d_N;
	}
	
	public void setN (double n) {
		d_N = n;
	}
	
	/** Can the fire be suppressed? */
	public boolean allowSuppression () {
		return d_suppression;
	}
	
	public void setSuppression (boolean suppression) {
		d_suppression = suppression;
	}
	
	/** The variant of auto ignition temperatures */
	public Variant getAutoIgnitionTemp () {
		return d_autoIgnitionTemp;
	}
	
	public void setAutoIgnitionTemp (UnitDouble autoIgnitionTemp) {
		// Always stores a constant; unlike the radiative-fraction and heat-of-combustion setters,
		// null is not mapped back to a default.
		d_autoIgnitionTemp = Variant.constant(autoIgnitionTemp);
	}
	
	public UnitDouble getCritFlameTemp () {
		return d_critFlameTemp;
	}
	
	public void setCritFlameTemp (UnitDouble critFlameTemp) {
		d_critFlameTemp = critFlameTemp;
	}
	
	public UnitDouble getHrrpuaSheet () {
		return d_hrrpuaSheet;
	}
	
	public void setHrrpuaSheet (UnitDouble hrrpuaSheet) {
		d_hrrpuaSheet = hrrpuaSheet;
	}
	
	public UnitDouble getHrrpuvAvg () {
		return d_hrrpuvAvg;
	}
	
	public void setHrrpuvAvg (UnitDouble hrrpuaAvg) {
		d_hrrpuvAvg = hrrpuaAvg;
	}

	public Variant getRadiativeFraction () {
		return d_radiativeFraction;
	}

	public void setRadiativeFraction (UnitDouble radFrac) {
		// Null restores a fresh profile default; any other value becomes a constant Variant.
		if (radFrac == null) {
			d_radiativeFraction = RADIATIVE_FRAC_PROF.getDefault();
		} else {
			d_radiativeFraction = Variant.constant(radFrac);
		}
	}
	
	public double getCOYield () {
		return d_coYield;
	}
	
	public void setCOYield (double coYield) {
		d_coYield = coYield;
	}
	
	public double getSootYield () {
		return d_sootYield;
	}
	
	public void setSootYield (double sootYield) {
		d_sootYield = sootYield;
	}
	
	public double getHCNYield () {
		return d_hcnYield;
	}
	
	public void setHCNYield (double hcnYield) {
		d_hcnYield = hcnYield;
	}
	
	@Deprecated
	public double getSootHFraction () {
		return d_sootHFraction;
	}
	
	@Deprecated
	public void setSootHFraction (double sootHFraction) {
		d_sootHFraction = sootHFraction;
	}
	
	public EnergyRelease getEnergyType () {
		return d_energyType;
	}
	
	public void setEnergyType (EnergyRelease type) {
		d_energyType = type;
	}
	
	public UnitDouble getEpumo2 () {
		return d_epumo2;
	}
	
	public void setEpumo2 (UnitDouble epumo2) {
		d_epumo2 = epumo2;
	}
	
	public Variant getHeatOfCombustion () {
		return d_heatOfCombustion;
	}
	
	public void setHeatOfCombustion (UnitDouble heatOfCombustion) {
		// Null resets three fields, not one: the heat of combustion becomes Variant.DEFAULT, the
		// energy type becomes EPUMO2 and epumo2 returns to 13100 kJ/kg, discarding any custom
		// epumo2. A non-null value leaves the energy type unchanged.
		if (heatOfCombustion == null) {
			d_heatOfCombustion = Variant.DEFAULT;
			d_energyType = EnergyRelease.EPUMO2;
			setEpumo2(new UnitDouble(13100, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));
		} else {
			d_heatOfCombustion = Variant.constant(heatOfCombustion);
		}
	}
	
	public boolean isIdeal () {
		return d_ideal;
	}
	
	public void setIdeal (boolean ideal) {
		d_ideal = ideal;
	}
	
	public ReacType getReacType () {
		return d_type;
	}
	
	public void setReacType (ReacType type) {
		d_type = type;
	}
	
	public boolean isSimpleChemReaction () {
		// Relies on d_type being non-null; readObject fills in SIMPLE when a deserialized reaction
		// has none.
		return d_type.equals(ReacType.SIMPLE);
	}
	
	public boolean isComplexChemReaction () {
		return d_type.equals(ReacType.COMPLEX);
	}
	
	public Map<ExSpec, Double> getComplexStoichiometry () {
		// Returns the live map, which the replacement task mutates directly.
		return d_stoichiometryMap;
	}
	
	public void setComplexStoichiometry (Map<ExSpec, Double> chem) {
		// Stores the given map itself, not a copy, and raises a change event.
		d_stoichiometryMap = chem;
		changedEvt();
	}

	/* =================================================================================================
	 * Life Cycle
	 * =================================================================================================*/

	public void takeDepSnapshot (DepList deps) {
		// Tags come first; a simple reaction then requires its fuel, a complex one depends weakly
		// on each stoichiometry species, and any other type adds nothing more.
		ITaggable.addTagsToDepSnapshot(this, deps);
		
		if (getReacType().equals(ReacType.SIMPLE)) {
			deps.add(DLink.REQUIRED, d_fuel);
		} else if (getReacType().equals(ReacType.COMPLEX)) {
			for (ExSpec spec : d_stoichiometryMap.keySet()) {
				deps.add(DLink.WEAK, spec);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends IPyroObject> void removeInvalidReplacements (T old, Set<T> objs) {
		ITaggable.removeInvalidTagReplacements (old, objs);
		
		// Narrows the candidate set in place for species replacements only; in the complex case, a
		// species already present would collide on put and overwrite that entry's coefficient.
		if (old instanceof ExSpec) {
			if (getReacType().equals(ReacType.SIMPLE)) {
				// For a simple reaction, the set is filtered with Util.keepIfNullOr using
				// ExSpec.class.
				Util.keepIfNullOr((Set<ExSpec>) objs, ExSpec.class);
			} else if (getReacType().equals(ReacType.COMPLEX)) {
				// only species not already in the stoichiometry are valid replacements
				Util.keepIf(objs, candidate -> candidate instanceof ExSpec && !d_stoichiometryMap.containsKey(candidate));
			}
		}
	}
	
	public Task taskReplaceDep (IPyroObject old, IPyroObject replacement) {
		// A real tag-replacement task takes priority, and species handling is skipped in that
		// case.
		Task tagReplace = ITaggable.taskReplaceTagDep (old, replacement, this);
		if (tagReplace != EmptyTask.INSTANCE) return tagReplace;
		
		if (old instanceof ExSpec) {
			return new AReplaceRefTask<ExSpec>(old, replacement) {
				// Both roles are captured once, when the task is built, so every later set() call
				// applies to the same roles even after the map's keys have changed.
				private boolean isFuel = theUtil.equal(getFuel(), old);
				private boolean isChem = getComplexStoichiometry().containsKey(old);
				
				@Override
				protected void set(ExSpec obj) {
					// Null maps to the default fuel, so this task never leaves the fuel null and
					// never puts a null key in the map.
					ExSpec setSpec = obj == null ? ExSpecList.getDefaultFuel(true) : obj;
					
					if (isFuel) {
						setFuel(setSpec);
					}
					
					if (isChem) {
						ExSpec replaceKey;
			
						// when restoring the old species, the key currently in the map is the replacement (the default fuel for none)
						if (theUtil.equal(old, obj)) {
							// Trace with old A and replacement B: a set(B) call removes A and puts
							// B; a later set(A) finds old equal to obj, removes B and puts A. With
							// a null replacement, the default fuel D stands in for B on both
							// calls.
							replaceKey = replacement == null ? ExSpecList.getDefaultFuel(true) : (ExSpec) replacement;
						} else {
							replaceKey = (ExSpec) old;
						}
				
						Double value = getComplexStoichiometry().get(replaceKey);
						// If the expected key is absent, for example because it was already
						// swapped, nothing changes.
						if (value == null) return;
				
						// Removing and then re-putting moves the species to the end of the
						// LinkedHashMap's order, and the change raises no event from this class.
						getComplexStoichiometry().remove(replaceKey);
						getComplexStoichiometry().put(setSpec, value);
					}
				}
			};
		}
		
		return EmptyTask.INSTANCE;
	}
	
	@Override
	public Task taskUpdateDep (IPyroObject dep, Collection<Object> changes) {
		// Changes to a dependency need no follow-up task here.
		return EmptyTask.INSTANCE;
	}
	
	/* =================================================================================================
	 * Object
	 * =================================================================================================*/
	
	/** The class name, name, active and predefined flags, and fuel name */
	public String toString () {
		// A new reaction prints as "Reaction[name=…,active=false,predefined=false,fuel=null]", and
		// a subclass prints its own simple class name.
		String fuel = d_fuel != null ? d_fuel.getName() : "null";
		return String.format("%s[name=%s,active=%s,predefined=%s,fuel=%s]", 
			getClass().getSimpleName(),
			getName(),
			isActive(),
			isPredefined(),
			fuel
		);
	}
	
	/* =================================================================================================
	 * Auxiliary
	 * =================================================================================================*/
	
	private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
		// After default reading, type, stoichiometry map and tags are filled in when null (SIMPLE,
		// an empty LinkedHashMap, an empty set), so code such as isSimpleChemReaction and
		// takeDepSnapshot can dereference them; a null FYI is handled by getFYI.
		in.defaultReadObject();
		
		if (d_type == null) {
			d_type = ReacType.SIMPLE;
		}
		if (d_stoichiometryMap == null) {
			d_stoichiometryMap = new LinkedHashMap<ExSpec, Double>();
		}
		if (d_tags == null) {
			d_tags = Collections.emptySet();
		}
	}
}
