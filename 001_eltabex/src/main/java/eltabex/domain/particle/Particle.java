/*
 * Holds the editable settings of one particle definition: its type, size distribution, drag model,
 * output and coloring, an optional surface or species reference, custom FDS record properties,
 * notes and tags. Distribution and drag setters only store values, while notes, tags, custom props
 * and the static flag always raise the inherited change event. The output, coloring, surface and
 * species setters raise it only when the value actually differs. Deserialization upgrades data
 * written by older program versions. The dependency methods report the surface, species and tags,
 * and build tasks that swap one of them through the normal setters.
 */
package eltabex.domain.particle;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.Variant;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.EmptyTask;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * Equality is layered: equals adds the inherited checks and the input pin on top of propEquals,
 * which compares only the user-editable settings.
 */
public class Particle extends NamedPyroObject implements ISignalSink, ICustomFDSPropsContainer,
	IDirectDependent, ITaggable
{
	static final long serialVersionUID = 1L;

	public enum Type
	{
		TRACER, LIQUID, SOLID
	}

	public enum Distribution
	{
		CONST, ROSIN, LOGNORMAL, ROSINLOGNORMAL
	}

	public enum Drag
	{
		SPHERE(Intl.intl("Sphere")),
		CYLINDER(Intl.intl("Cylinder")),
		DISK(Intl.intl("Disk")),
		POROUS_MEDIA(Intl.intl("Porous Media")),
		SCREEN(Intl.intl("Screen")),
		CUSTOM(Intl.intl("Custom")),
		@Deprecated COEF(Intl.intl("Coefficient"));

		private final String name;

		private Drag(String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return this.name;
		}
	}

	private Type d_type;
	private String d_fyi;
	private Output d_output;
	private IColoring d_coloring;
	private CustomFDSProps d_customFDSProps;
	private Set<Tag> d_tags;

	/**
	 * Created with this particle as owner; clone replaces it with a pin cloned for the copy, so
	 * the original and the copy never hold the same pin.
	 */
	private OneLogicInPin d_inPin;

	// excludes (delete when set):
	private Surface d_surf;
	private ExSpec d_species;

	private boolean d_isStatic;

	private Distribution d_distribution;
	private Variant d_medDiam;
	private UnitDouble d_minDiam;
	private UnitDouble d_maxDiam;
	/**
	 * Boxed so it can stay null until a value is set; setLognormal is the only combined
	 * distribution setter that sets it.
	 */
	private Double d_sigmaD;
	private double d_gammaD;
	private Drag d_dragType;
	private UnitPoint3D d_dragCoef3D;
	private UnitPoint3D d_perm;
	private UnitPoint3D d_orientation;
	private double d_porousVolumeFrac;
	private double d_denseVolumeFrac;
	private double d_freeAreaFraction;

	/**
	 * Read only by readObject, which moves it into the x component of d_dragCoef3D when upgrading
	 * older data.
	 */
	@Deprecated
	private double d_dragCoef;

	/**
	 * Construct a particle of the given type with default distribution and drag settings.
	 * 
	 * @param name - Name for this part.
	 * @param type - The type of particle this is.
	 * @param output - Output settings for this particle.
	 * @param coloring - Coloring info: how to plot the particle.  May be null.
	 */
	public Particle(String name, Type type, Output output, IColoring coloring)
	{
		super(name);

		d_type = type;
		d_distribution = Distribution.CONST;
		d_output = output;
		d_coloring = coloring;
		d_customFDSProps = CustomFDSProps.EMPTY;
		d_inPin = new OneLogicInPin(this);
		d_surf = null;
		d_species = null;
		d_isStatic = false;

		// Set to object not to null
		if (type == Type.LIQUID)
			setDiameter(new UnitDouble(500.0, SI.MICRO(SI.METER)));
		else
			d_medDiam = Variant.DEFAULT;
		// LIQUID particles start with a constant 500 micrometre median diameter and the other
		// types with Variant.DEFAULT; every type gets a 20 micrometre minimum and an unbounded
		// (positive infinity) maximum.
		d_minDiam = new UnitDouble(20.0, SI.MICRO(SI.METER));
		d_maxDiam = new UnitDouble(Double.POSITIVE_INFINITY, SI.MICRO(SI.METER));
		d_gammaD = 2.4;
		d_sigmaD = null;
		d_dragType = Drag.SPHERE;

		// Porous volume fraction and free area fraction are left at the Java default of 0.0.
		d_denseVolumeFrac = 1.0e-5;

		// Drag coefficients, permeability and orientation start as dimensionless zero vectors
		// rather than null.
		d_dragCoef3D = new UnitPoint3D(0.0, 0.0, 0.0, Unit.ONE);
		d_perm = new UnitPoint3D(0.0, 0.0, 0.0, Unit.ONE);
		d_orientation = new UnitPoint3D(0.0, 0.0, 0.0, Unit.ONE);
		// An immutable empty set; setTags replaces the whole set rather than adding to it.
		d_tags = Collections.emptySet();
	}

	private void readObject(ObjectInputStream in) throws IOException,
		ClassNotFoundException
	{
		// The upgrade steps below run only for an EltaBexObjectInputStream, which carries the
		// saved version; a plain ObjectInputStream keeps the fields exactly as read.
		in.defaultReadObject();

		// older versions default to a sphere drag type
		if (in instanceof EltaBexObjectInputStream
			&& ((EltaBexObjectInputStream) in).getVersion() < 66)
			d_dragType = Drag.SPHERE;

		// perms, porous, and custom drags
		if (in instanceof EltaBexObjectInputStream
			&& ((EltaBexObjectInputStream) in).getVersion() < 148)
		{
			// Before version 148 the 3D drag, permeability and orientation fields did not exist,
			// so they are rebuilt. A COEF drag becomes CUSTOM with its old scalar in x; for
			// example, a d_dragCoef of 0.47 gives (0.47, 0, 0). Data older than 66 was already
			// forced to SPHERE above, so it gets a zero vector here.
			if (d_dragType == Drag.COEF)
			{
				d_dragType = Drag.CUSTOM;
				d_dragCoef3D = new UnitPoint3D(d_dragCoef, 0, 0, Unit.ONE);
			}
			else
				d_dragCoef3D = new UnitPoint3D(0, 0, 0, Unit.ONE);

			d_perm = new UnitPoint3D(0, 0, 0, Unit.ONE);
			d_orientation = new UnitPoint3D(0, 0, 0, Unit.ONE);
		}

		// Data saved without tags leaves the field null; an empty set keeps getTags, propHash and
		// tag comparisons free of null.
		if (d_tags == null)
			d_tags = Collections.emptySet();
	}

	public void setType(Type type)
	{
		// After storing the type, the reference the new type cannot carry is dropped: SOLID clears
		// the species and LIQUID clears the surface, while TRACER keeps both. No change event is
		// fired here.
		d_type = type;

		// Exclusive/delete-on-set.
		if (isSolidPart())
			d_species = null;
		else if (isLiquidPart())
			d_surf = null;
	}

	public Type getType()
	{
		return d_type;
	}

	public boolean isSolidPart()
	{
		return isType(Type.SOLID);
	}

	public boolean isLiquidPart()
	{
		return isType(Type.LIQUID);
	}

	public boolean isType(Type type)
	{
		return d_type == type;
	}

	public Distribution getDistribution()
	{
		return d_distribution;
	}

	public void setDistribution(Distribution dist)
	{
		d_distribution = dist;
	}

	public boolean isDistributionType(Distribution dist)
	{
		return d_distribution == dist;
	}

	public Variant getDiameter()
	{
		return d_medDiam;
	}

	public void setDiameter(UnitDouble diameter)
	{
		// A null diameter maps to Variant.DEFAULT, so the median diameter is never null after this
		// call; a non-null diameter is wrapped as a constant variant.
		if (diameter != null)
			d_medDiam = Variant.constant(diameter);
		else
			d_medDiam = Variant.DEFAULT;
	}

	public UnitDouble getMinDiameter()
	{
		return d_minDiam;
	}

	public void setMinDiameter(UnitDouble diameter)
	{
		d_minDiam = diameter;
	}

	public UnitDouble getMaxDiameter()
	{
		return d_maxDiam;
	}

	public void setMaxDiameter(UnitDouble diameter)
	{
		d_maxDiam = diameter;
	}

	/** From previous call to {@link #setSigmaD}, or null if never set */
	public Double getSigmaD()
	{
		return d_sigmaD;
	}

	public void setSigmaD(double sigmaD)
	{
		d_sigmaD = sigmaD;
	}

	public double getGammaD()
	{
		return d_gammaD;
	}

	public void setGammaD(double gammaD)
	{
		d_gammaD = gammaD;
	}

	public void setConstDistribution(UnitDouble diameter)
	{
		setDiameter(diameter);
		setDistribution(Distribution.CONST);
	}

	/**
	 * Each combined setter stores every argument and then switches the distribution.
	 * setRosinRammler and setRosinRammlerLognormal take the same inputs and differ only in the
	 * resulting distribution. None of them fires a change event.
	 */
	public void setRosinRammler(UnitDouble diameter, UnitDouble minDiam,
		UnitDouble maxDiam, double gammaD)
	{
		setDiameter(diameter);
		setMinDiameter(minDiam);
		setMaxDiameter(maxDiam);
		setGammaD(gammaD);
		setDistribution(Distribution.ROSIN);
	}

	public void setLognormal(UnitDouble diameter, UnitDouble minDiam,
		UnitDouble maxDiam, double sigmaD)
	{
		setDiameter(diameter);
		setMinDiameter(minDiam);
		setMaxDiameter(maxDiam);
		setSigmaD(sigmaD);
		setDistribution(Distribution.LOGNORMAL);
	}

	public void setRosinRammlerLognormal(UnitDouble diameter,
		UnitDouble minDiam, UnitDouble maxDiam, double gammaD)
	{
		setDiameter(diameter);
		setMinDiameter(minDiam);
		setMaxDiameter(maxDiam);
		setGammaD(gammaD);
		setDistribution(Distribution.ROSINLOGNORMAL);
	}

	public Drag getDragType()
	{
		return d_dragType;
	}

	public void setDrag(Drag drag)
	{
		d_dragType = drag;
	}

	public UnitPoint3D getDragCoef3D()
	{
		return d_dragCoef3D;
	}

	public void setDragCoef3D(UnitPoint3D coeff)
	{
		d_dragCoef3D = coeff;
	}

	public void setPermeability(UnitPoint3D perm)
	{
		d_perm = perm;
	}

	public UnitPoint3D getPermeability()
	{
		return d_perm;
	}

	public void setOrientation(UnitPoint3D ori)
	{
		d_orientation = ori;
	}

	public UnitPoint3D getOrientation()
	{
		return d_orientation;
	}

	public double getPorousVolumeFraction()
	{
		return d_porousVolumeFrac;
	}

	public void setPorousVolumeFraction(double pvf)
	{
		d_porousVolumeFrac = pvf;
	}

	public double getDenseVolumeFraction()
	{
		return d_denseVolumeFrac;
	}

	public void setDenseVolumeFraction(double dvf)
	{
		d_denseVolumeFrac = dvf;
	}

	public double getFreeAreaFraction()
	{
		return d_freeAreaFraction;
	}

	public void setFreeAreaFraction(double faf)
	{
		d_freeAreaFraction = faf;
	}

	// ///////////////////////////////////////////////////////////////
	// ICustomFDSPropsContainer
	//

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes)
	{
		// Only the "PART" record type is offered; the get and set methods below ignore recType, so
		// one props object serves any type name.
		recTypes.add("PART");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String recType)
	{
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props)
	{
		d_customFDSProps = props;
		changedEvt();
	}

	//
	// ICustomFDSPropsContainer
	// ///////////////////////////////////////////////////////////////

	// ///////////////////////////////////////////////////////////////
	// FYI notes
	//

	public String getFYI()
	{
		// Unset notes read back as an empty string, never null.
		return d_fyi == null ? "" : d_fyi;
	}

	public void setFYI(String fyi)
	{
		d_fyi = fyi;
		changedEvt();
	}

	//
	// FYI notes
	// ///////////////////////////////////////////////////////////////
	// ITaggable
	//

	@Override
	public Set<Tag> getTags()
	{
		return d_tags;
	}

	@Override
	public void setTags(Set<Tag> tags)
	{
		d_tags = tags;
		changedEvt();
	}

	//
	// ITaggable
	// ///////////////////////////////////////////////////////////////
	// Object

	@Override
	public Object clone()
	{
		Particle clone = (Particle) super.clone();

		// Clone owned objects.
		clone.d_inPin = (OneLogicInPin) d_inPin.clone(clone);

		return clone;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		// The identity check short-circuits the rest; the pin comparison means two particles with
		// equal settings but differently wired inputs are not equal.
		return (obj instanceof Particle) && super.equals(obj)
			&& ((Particle) obj).d_inPin.equals(this.d_inPin) && propEquals(obj);
	}

	/** Does this object have the same property values as <code>obj</code>? */
	public boolean propEquals(Object obj)
	{
		if (obj == this)
			return true;
		if (obj instanceof Particle)
		{
			Particle asPart = (Particle) obj;
			// Surface and species are compared by identity and tags by Util.identitySetsEqual,
			// while output and custom props use equals on this object's partner. Doubles go
			// through Double.compare, so NaN matches NaN but 0.0 does not match -0.0.
			return (asPart.d_isStatic == this.d_isStatic)
				&& asPart.d_type == this.d_type
				&& asPart.d_distribution == this.d_distribution
				&& theUtil.equal(asPart.d_medDiam, this.d_medDiam)
				&& theUtil.equal(asPart.d_minDiam, this.d_minDiam)
				&& theUtil.equal(asPart.d_maxDiam, this.d_maxDiam)
				&& theUtil.equal(asPart.d_sigmaD, this.d_sigmaD)
				&& Double.compare(asPart.d_gammaD, this.d_gammaD) == 0
				&& asPart.d_dragType == this.d_dragType
				&& theUtil.equal(asPart.d_dragCoef3D, this.d_dragCoef3D)
				&& theUtil.equal(asPart.d_perm, this.d_perm)
				&& theUtil.equal(asPart.d_orientation, this.d_orientation)
				&& Double.compare(asPart.d_porousVolumeFrac, this.d_porousVolumeFrac) == 0
				&& Double.compare(asPart.d_denseVolumeFrac, this.d_denseVolumeFrac) == 0
				&& Double.compare(asPart.d_freeAreaFraction, this.d_freeAreaFraction) == 0
				&& asPart.d_surf == this.d_surf
				&& asPart.d_species == this.d_species
				&& asPart.d_output.equals(this.d_output)
				&& theUtil.equal(asPart.d_coloring, this.d_coloring)
				&& asPart.d_customFDSProps.equals(this.d_customFDSProps)
				&& Util.identitySetsEqual(getTags(), asPart.getTags());
		}
		return false;
	}

	/** Hash code with hashCodes that agree with {@link #propEquals(Object)}. */
	public int propHash()
	{
		// Mixes only output, the static flag, coloring, tags and custom props, all of which
		// propEquals also compares; fields left out just mean more collisions.
		return d_output.hashCode() + theUtil.hashCode(d_isStatic)
			+ (d_coloring != null ? d_coloring.hashCode() : 0) + d_tags.hashCode()
			+ d_customFDSProps.hashCode();
	}

	//
	// Object
	// ///////////////////////////////////////////////////////////////
	// ISignalSink
	//

	@Override
	public IInPin getInputPin()
	{
		return d_inPin;
	}

	//
	// ISignalSink
	// ///////////////////////////////////////////////////////////////

	private void fireEventIfChanged(Object before, Object after)
	{
		// Uses the same theUtil.equal test as propEquals, so assigning an equal value fires
		// nothing.
		if (!theUtil.equal(before, after))
			changedEvt();
	}

	/*
	 * Output
	 */
	public Output getOutput()
	{
		return d_output;
	}

	public void setOutput(Output output)
	{
		Object old = d_output;
		d_output = output;
		fireEventIfChanged(old, d_output);
	}

	/*
	 * Coloring
	 */
	public IColoring getColoring()
	{
		return d_coloring;
	}

	public void setColoring(IColoring coloring)
	{
		Object old = d_coloring;
		d_coloring = coloring;
		fireEventIfChanged(old, d_coloring);
	}

	public Color getDefaultColor()
	{
		// Maps each of the three types to a fixed color; setDefaultColor wraps it in a
		// ConstColoring and goes through setColoring, so it fires only on a real change.
		switch (d_type)
		{
		case TRACER:
			return Color.BLACK;
		case LIQUID:
			return Color.BLUE;
		case SOLID:
			return Color.ORANGE;
		default:
			throw new RuntimeException("Invalid particle type.");
		}
	}

	public void setDefaultColor()
	{
		setColoring(new ConstColoring(this.getDefaultColor()));
	}

	/*
	 * Surf
	 */
	public Surface getSurface()
	{
		return d_surf;
	}

	public void setSurface(Surface surf)
	{
		Object old = d_surf;
		d_surf = surf;
		fireEventIfChanged(old, d_surf);
	}

	/*
	 * Species
	 */
	public ExSpec getSpecies()
	{
		return d_species;
	}

	public void setSpecies(ExSpec species)
	{
		Object old = d_species;
		d_species = species;
		fireEventIfChanged(old, d_species);
	}

	/*
	 * Static
	 */
	public boolean isStatic()
	{
		return d_isStatic;
	}

	public void setStatic(boolean isStatic)
	{
		// Fires unconditionally, even when the flag keeps its value.
		d_isStatic = isStatic;
		changedEvt();
	}

	// ///////////////////////////////////////////////////////////////
	// IDirectDependent
	//

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		// Tags are added first; the surface and species are passed as required links whether or
		// not they are set.
		ITaggable.addTagsToDepSnapshot(this, deps);
		deps.add(DLink.REQUIRED, d_surf);
		deps.add(DLink.REQUIRED, d_species);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// Tag-related candidates are filtered first. When a species is being replaced, the
		// candidate set is further filtered by Util.keepIfNullOr with ExSpec.
		ITaggable.removeInvalidTagReplacements(old, objs);
		if (old instanceof ExSpec)
			Util.keepIfNullOr(objs, ExSpec.class);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		// A tag replacement takes precedence; EmptyTask.INSTANCE signals that old was not handled
		// as a tag. Species and surface replacements route through setSpecies and setSurface, so
		// they raise change events. Any other kind of object yields null.
		Task tagReplace = ITaggable.taskReplaceTagDep(old, replacement, this);
		if (tagReplace != EmptyTask.INSTANCE)
			return tagReplace;

		if (old instanceof ExSpec)
			return new AReplaceRefTask<ExSpec>(old, replacement)
			{
				@Override
				protected void set(ExSpec obj)
				{
					Particle.this.setSpecies(obj);
				}
			};

		if (old instanceof Surface)
			return new AReplaceRefTask<Surface>(old, replacement)
			{
				@Override
				protected void set(Surface obj)
				{
					Particle.this.setSurface(obj);
				}
			};

		return null;
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		// Changes inside a dependency need no work here, so the shared empty task is returned.
		return EmptyTask.INSTANCE;
	}

	//
	// IDirectDependent
	// ///////////////////////////////////////////////////////////////
}
