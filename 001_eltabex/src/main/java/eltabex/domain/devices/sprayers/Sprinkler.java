/*
 * Implements a sprayer that starts flowing according to a link model, which is either a
 * TraditionalModel around a SprinklerLinkModel or a QuantityModel comparing a quantity with a set
 * point; it also has an optional dry pipe, a link alarm output, a link quantity output and a
 * freeze input. The dependency methods report the link model's references and the dry pipe to the
 * domain. Replacing those references builds tasks, and the link-model tasks all end in
 * setLinkModel. When the model's output quantity changes, setLinkModel passes the new unit to the
 * dependent double input pins. readObject recreates pins that the stream left null.
 */
package eltabex.domain.devices.sprayers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.AOutPin;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class Sprinkler extends ASprayer implements IDirectDependent, IFreezable {

	/**
	 * The <code>Sprinkler</code> is a sprayer with a {@link LinkModel} and a
	 * link alarm {@link LogicOutPin}. It may also have a {@link DryPipe}.
	 * 
	 * </p>
	 * Input pins: <br/>
	 * * freeze signal input ({@link #getFreezePin()}) (LOGIC)
	 * 
	 * Output pins: {@link #getOutputPins() those of the spray pin supertype},
	 * plus {@link #getLinkAlarmPin() link alarm (LOGIC)} and
	 * {@link #getLinkQuantityPin() link quantity}
	 */

	static final long serialVersionUID = 1L;

	/**
	 * Must not be null, since setLinkModel, equals, taskSetLinkModel and takeDepSnapshot
	 * dereference it without a check.
	 */
	private LinkModel d_linkModel;
	/**
	 * May be null; equals uses Objects.equals and takeDepSnapshot registers it only as a WEAK
	 * dependency.
	 */
	private DryPipe d_dryPipe;
	private LogicOutPin d_linkAlarmPin;
	private IDoubleOutPin d_linkQuantityPin;
	private OneLogicInPin d_freezePin;

	/**
	 * Creates a new sprinkler.
	 * 
	 * @param name
	 *            - a name for the sprinkler
	 * @param sprayDesc
	 *            - the spray model to use
	 * @param linkModel
	 *            - the link model to use
	 * @param loc
	 *            - the location of this sprinkler
	 */
	public Sprinkler(String name, SprayModel sprayDesc, LinkModel linkModel,
			FreePointLoc loc) {
		super(name, sprayDesc, loc);
		d_linkModel = linkModel;
		// The freeze pin is created outside initPins because readObject restores it on its own,
		// separately from the two output pins.
		d_freezePin = new OneLogicInPin(this);

		initPins();
	}

	private void initPins() {
		d_linkAlarmPin = new LogicOutPin(this, Intl.intl("LINK"));
		d_linkQuantityPin = new LinkQuantOutPin(this);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();

		// Both output pins are created together in initPins, so a null alarm pin means the
		// quantity pin is also missing and both are rebuilt.
		if (d_linkAlarmPin == null) {
			assert d_linkQuantityPin == null;
			initPins();
		}

		if (d_freezePin == null) {
			d_freezePin = new OneLogicInPin(this);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Sprinkler)) {
			return false;
		}
		Sprinkler sprk = (Sprinkler) obj;
		// The output pins are not compared, only the link model, the dry pipe and the freeze pin.
		return super.equals(obj) && d_linkModel.equals(sprk.d_linkModel)
				&& Objects.equals(d_dryPipe, sprk.d_dryPipe)
				&& d_freezePin.equals(sprk.d_freezePin);
	}

	@Override
	public Sprinkler clone() {
		// Each pin is cloned with the new sprinkler as its owner, so the copy's pins never refer
		// back to this instance.
		Sprinkler sprk = (Sprinkler) super.clone();
		sprk.d_linkAlarmPin = (LogicOutPin) d_linkAlarmPin.clone(sprk);
		sprk.d_linkQuantityPin = (IDoubleOutPin) d_linkQuantityPin.clone(sprk);
		sprk.d_freezePin = (OneLogicInPin) d_freezePin.clone(sprk);
		return sprk;
	}

	@Override
	public List<? extends IOutPin> getOutputPins() {
		// Copies the supertype list before adding to it, giving the order supertype pins, then
		// link alarm, then link quantity.
		List<IOutPin> pins = new ArrayList<>(super.getOutputPins());
		pins.add(d_linkAlarmPin);
		pins.add(d_linkQuantityPin);
		return pins;
	}

	/**
	 * Returns the link alarm pin.
	 */
	public LogicOutPin getLinkAlarmPin() {
		return d_linkAlarmPin;
	}

	/**
	 * Returns the link quantity output pin
	 */
	public IDoubleOutPin getLinkQuantityPin() {
		return d_linkQuantityPin;
	}

	/**
	 * Returns the freeze signal input pin.
	 */
	@Override
	public OneLogicInPin getFreezePin() {
		return d_freezePin;
	}

	/**
	 * Returns the sprinkler's dry pipe detector, if any.
	 */
	public DryPipe getDryPipe() {
		return d_dryPipe;
	}

	/**
	 * Sets (or removes) the dry pipe detector to use to activate the sprinkler.
	 */
	public void setDryPipe(DryPipe pipe) {
		d_dryPipe = pipe;
		changedEvt();
	}

	/**
	 * Returns the model that governs the activation of this sprinkler.
	 */
	public LinkModel getLinkModel() {
		return d_linkModel;
	}

	/**
	 * Sets the model that activates this sprinkler.
	 * 
	 * @throws NullPointerException
	 *             if <code>linkModel</code> is <code>null</code>.
	 */
	public void setLinkModel(LinkModel linkModel, Unit newUnit) {
		// The check is by identity, so passing the current instance again fires no change event;
		// an equal but distinct model still goes through.
		if (d_linkModel == linkModel) {
			return;
		}
		// The old output quantity must be read before the field is overwritten so the two can be
		// compared.
		IQuantity oldQuant = d_linkModel.getOutputQuantity();
		d_linkModel = linkModel;
		IQuantity newQuant = d_linkModel.getOutputQuantity();
		// Only when the output quantity differs and the sprinkler belongs to a domain are the
		// dependents that are double input pins told the new unit. For example, switching from a
		// TraditionalModel (temperature) to a QuantityModel on another quantity retypes the pins
		// that read the link quantity output.
		if (!oldQuant.equals(newQuant) && getDomain() != null) {
			DepSnapshot ds = getDomain().getDependencies(this);
			Set<Dependency> deps = ds.getDependents(this);
			for (Dependency dep : deps) {
				if (dep.source instanceof IDoubleInPin) {
					IDoubleInPin pin = (IDoubleInPin) dep.source;
					pin.updateInputUnit(newUnit);
				}
			}
		}
		// The event fires for every change of instance, even when the output quantity stays equal.
		changedEvt();
	}

	/**
	 * Returns a task that will set this sprinkler's link model.
	 */
	public Task taskSetLinkModel(LinkModel linkModel, Unit newUnit) {
		// The current unit is captured when the task is built. When the task later restores the
		// original model, the unit is restored with it.
		Unit oldUnit = SIUS.unit(d_linkModel.getOutputQuantity().get().unitType);
		return new AReplaceRefTask<LinkModel>(d_linkModel, linkModel) {
			@Override
			protected void set(LinkModel obj) {
				// AReplaceRefTask passes either the new or the original model; the new model is
				// matched by identity and gets newUnit, while the original gets oldUnit.
				setLinkModel(obj, obj == linkModel ? newUnit : oldUnit);
			}
		};
	}

	// Domain interface

	@Override
	public void takeDepSnapshot(DepList deps) {
		super.takeDepSnapshot(deps);
		// Any model that is not a TraditionalModel is cast to QuantityModel, so those two are the
		// only subclasses this method handles.
		if (d_linkModel instanceof TraditionalModel) {
			deps.add(DLink.STRONG, ((TraditionalModel) d_linkModel).d_link);
		} else {
			QuantityUtil.takeDepSnapshot(deps, DLink.STRONG,
					((QuantityModel) d_linkModel).d_quantity);
		}
		deps.add(DLink.WEAK, d_dryPipe);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old,
			Set<T> objs) {
		super.removeInvalidReplacements(old, objs);
		// A link-model reference may only be replaced by another SprinklerLinkModel or null, and a
		// dry pipe only by a DryPipe or null; references inside the quantity model are checked by
		// QuantReplacer.
		if (old instanceof SprinklerLinkModel) {
			Util.keepIfNullOr(objs, SprinklerLinkModel.class);
		} else if (old instanceof DryPipe) {
			Util.keepIfNullOr(objs, DryPipe.class);
		} else if (d_linkModel instanceof QuantityModel
				&& QuantityUtil.isQuantityRef(old,
						((QuantityModel) d_linkModel).d_quantity)) {
			QuantReplacer replacer = new QuantReplacer();
			replacer.removeInvalidReplacements(old, objs,
					((QuantityModel) d_linkModel).d_quantity);
		}
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		// The replacement is wrapped with the short constructor, so initState becomes false and
		// latch becomes true whatever the old model held.
		if (old instanceof SprinklerLinkModel) {
			assert replacement != null;
			LinkModel newModel = new TraditionalModel(
					(SprinklerLinkModel) replacement);
			return taskSetLinkModel(newModel, SIUS
					.unit(newModel.getOutputQuantity().get().unitType));
		} else if (old instanceof DryPipe) {
			// Replacing the dry pipe goes through setDryPipe, so undo and redo both fire change
			// events.
			return new AReplaceRefTask<DryPipe>(old, replacement) {
				@Override
				protected void set(DryPipe obj) {
					setDryPipe(obj);
				}
			};
		} else if (d_linkModel instanceof QuantityModel
				&& QuantityUtil.isQuantityRef(old,
						((QuantityModel) d_linkModel).d_quantity)) {
			QuantReplacer replacer = new QuantReplacer();
			return replacer.taskReplaceDep(old, replacement,
					((QuantityModel) d_linkModel).d_quantity);
		} else {
			return super.taskReplaceDep(old, replacement);
		}
	}

	/**
	 * Bound to this sprinkler's domain; when a quantity referenced by the QuantityModel is
	 * replaced, it rebuilds the model around the new quantity.
	 */
	private class QuantReplacer extends QuantityReplacer {

		public QuantReplacer() {
			super(Sprinkler.this.getDomain());
		}

		@Override
		protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
			assert newMsr != null;
			QuantityModel oldMod = (QuantityModel) d_linkModel;
			Unit oldUnit = oldMod.d_setPoint.getUnit();
			Unit newUnit = SIUS.unit(newMsr.get().unitType);
			// keep the old set point if its unit still fits, otherwise carry its value over to the new unit
			UnitDouble newsp = eltabex.domain.signals.Util.areCompatible(oldUnit, newUnit) ? oldMod.d_setPoint
					: new UnitDouble(oldMod.d_setPoint.getValueNoUnit(),
							newUnit);
			// The short constructor resets initState to false and latch to true. The task then
			// passes the new quantity's unit on to dependent pins.
			LinkModel newModel = new QuantityModel(newMsr, newsp);
			return taskSetLinkModel(newModel, newUnit);
		}

	}

	/**
	 * Holds the two flags shared by both activation models; each subclass supplies the quantity
	 * whose unit the link quantity pin reports.
	 */
	public abstract static class LinkModel implements Serializable {

		/**
		 * A linkModel specifies what input determines if the pressurized water
		 * model allows water to flow from the sprinkler.
		 */

		static final long serialVersionUID = 1L;

		public final boolean d_initState;

		public final boolean d_latch;

		public LinkModel(boolean initState, boolean latch) {
			d_initState = initState;
			d_latch = latch;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof LinkModel)) {
				return false;
			}
			LinkModel model = (LinkModel) obj;
			// Only the two flags are compared here; subclasses override equals with their own
			// rules.
			return d_initState == model.d_initState
					&& d_latch == model.d_latch;
		}

		@Override
		public int hashCode() {
			// The constant is added to both flag hashes; subclasses add their own constants and
			// field hashes on top of this value.
			return 0x009283FA + theUtil.hashCode(d_initState)
					+ theUtil.hashCode(d_latch);
		}

		public abstract IQuantity getOutputQuantity();

	}

	/**
	 * Use a {@link SprinklerLinkModel}.
	 */
	public static class TraditionalModel extends LinkModel {

		static final long serialVersionUID = 1L;
		public final SprinklerLinkModel d_link;

		public TraditionalModel(SprinklerLinkModel link) {
			this(link, false, true);
		}

		public TraditionalModel(SprinklerLinkModel link, boolean initState,
				boolean latch) {
			super(initState, latch);
			d_link = link;
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this
					|| (obj instanceof TraditionalModel && d_link
							.equals(((TraditionalModel) obj).d_link));
		}

		@Override
		public int hashCode() {
			return super.hashCode() + 0x338472DF + d_link.hashCode();
		}

		@Override
		public IQuantity getOutputQuantity() {
			// Each call creates a new temperature quantity, so taskSetLinkModel and taskReplaceDep
			// derive a TraditionalModel's unit from the temperature unit type.
			return Quantity.TEMPERATURE.create();
		}

	}

	/**
	 * Use an arbitrary quantity reading as the water flow model.
	 */
	public static class QuantityModel extends LinkModel {

		static final long serialVersionUID = 1L;
		public final IQuantity d_quantity;
		public final UnitDouble d_setPoint;

		public QuantityModel(IQuantity quantity, UnitDouble setPoint) {
			this(quantity, setPoint, false, true);
		}

		public QuantityModel(IQuantity quantity, UnitDouble setPoint,
				boolean initState, boolean latch) {
			super(initState, latch);
			d_quantity = quantity;
			d_setPoint = setPoint;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof QuantityModel)) {
				return false;
			}
			QuantityModel mod = (QuantityModel) obj;
			return d_quantity.equals(mod.d_quantity)
					&& d_setPoint.equals(mod.d_setPoint);
		}

		@Override
		public int hashCode() {
			return super.hashCode() + 0x62347FA3 + d_quantity.hashCode()
					+ d_setPoint.hashCode();
		}

		public static long getOutputType() {
			return 1L;
		}

		public static QuantityType getQuantityType() {
			return QuantityType.GAS;
		}

		/**
		 * The filter accepts what TypeFilter accepts for getOutputType() and getQuantityType(),
		 * and also always accepts Quantity.TIME.
		 */
		public static Predicate<Quantity> getQuantityFilter() {
			return new QuantityUtil.TypeFilter(getOutputType(), getQuantityType()) {
				@Override
				public boolean test(Quantity o) {
					return o == Quantity.TIME || super.test(o);
				}
			};
		}

		@Override
		public IQuantity getOutputQuantity() {
			return d_quantity;
		}

	}

	/**
	 * Output pin whose unit type is read from the owning sprinkler's current link model on each
	 * call, so it follows setLinkModel without being rebuilt.
	 */
	public static class LinkQuantOutPin extends AOutPin implements
			IDoubleOutPin {

		static final long serialVersionUID = 1L;
		
		public LinkQuantOutPin(Sprinkler sprinkler) {
			super(sprinkler, Intl.intl("LINK"));
		}
		
		@Override
		public boolean equals(Object obj) {
			// Two pins are equal only if the supertype finds them equal and the other object is
			// also a LinkQuantOutPin.
			return super.equals(obj) && obj instanceof LinkQuantOutPin;
		}

		@Override
		public void setSource(ISignalSource source) {
			// getSprinkler casts the attached source, so only a Sprinkler may be attached.
			assert source instanceof Sprinkler;
			super.setSource(source);
		}

		public Sprinkler getSprinkler() {
			return (Sprinkler) getAttachedSource();
		}
		
		@Override
		public int getUnitType() {
			// With a TraditionalModel this is the temperature unit type; with a QuantityModel it
			// is the unit type of the measured quantity.
			return getSprinkler().getLinkModel().getOutputQuantity().get().unitType;
		}
		
	}
}
