/*
 * A named control that acts as a wire: whatever reaches its adapter input pin is offered on both a
 * logic and a double output pin. The adapter holds at most one logic and one double signal, both
 * from the same source, and which slots are filled decides whether the bridge counts as a math
 * control, logic wire, activation or detector. Cloning re-creates each pin for the new bridge, and
 * readObject upgrades older serialized bridges. Static helpers build bridges fed by a clock-driven
 * custom control or by a sum operation, and detach logic dependents.
 */
package eltabex.domain.controls;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.MathOps.SumOp;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.AInPin;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.unitsystem.UnitSystem;

import melvotra.util.EmptyTask;
import melvotra.util.ListSet;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * Named control that acts as a wire: it passes on whatever is connected to its adapter input pin, exposing both a logic and a double
 * output pin.
 */
public class ControlBridge extends AControl implements INamed, ILatchable, ITaggable {
	static final long serialVersionUID = 1L;

	/**
	 * Adapter input; accepts a logic signal, a double signal, or both from the same source.
	 */
	private IInPin d_inPin = new ControlBridgeAdapterInPin(this);

	/** Output pin for when we are in logic mode **/
	private IOutPin d_outPin = new LogicOutPin(this);

	/** Double output pin **/
	private IDoubleOutPin d_doubleOutPin;
	
	/**
	 * Starts as the immutable empty set; setTags swaps the whole reference, and readObject
	 * restores the empty set when the stream had none.
	 */
	private Set<Tag> d_tags = Collections.emptySet();

	public ControlBridge(String name) {
		super(name);
		// The double output is labelled through Intl and measures in fractions.
		d_doubleOutPin = new DoubleOutPin(this, Intl.intl("FLOAT"), UnitSystem.FRACTION);
	}

	@Override
	protected String getDefaultName() {
		return Intl.intl("bridge");
	}

	/**
	 * It will latch iff it's input latches
	 */
	@Override
	public boolean latches(ILogicOutPin pin) {
		// Delegates to the input whichever output pin is asked about.
		return Util.inputLatches(d_inPin);
	}

	/**
	 * Return the logic and double output pins as a list
	 */
	@Override
	public List<? extends IOutPin> getOutputPins() {
		// Logic pin first, then double; the list from Arrays.asList has a fixed size.
		return Arrays.asList(d_outPin, d_doubleOutPin);
	}
	
	
	public IDoubleOutPin getDoubleOutPin() {
		return d_doubleOutPin;
	}
	
	public ILogicOutPin getLogicOutPin() {
		// The cast relies on d_outPin being created as a LogicOutPin.
		return (ILogicOutPin)d_outPin;
	}
	
	public ControlBridgeAdapterInPin getAdapterInPin() {
		// The cast relies on readObject replacing any OneLogicInPin with an adapter.
		return (ControlBridgeAdapterInPin)d_inPin;
	}

	@Override
	public IInPin getInputPin() {
		return d_inPin;
	}

	@Override
	public Object clone() {
		ControlBridge clone = (ControlBridge) super.clone();
		// Each pin is cloned against the new bridge, so the copy's pins do not belong to the
		// original.
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		clone.d_doubleOutPin = (IDoubleOutPin) d_doubleOutPin.clone(clone);
		return clone;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof ControlBridge)) return false;
		
		ControlBridge that = (ControlBridge)obj;
		// Output pins are not compared; tags are compared as identity sets.
		return super.equals(obj) && d_inPin.equals(that.d_inPin) &&
			eltabex.util.Util.identitySetsEqual(getTags(), that.getTags());
	}
	
	@Override
	public int hashCode() {
		return super.hashCode() + 153696506 + d_inPin.hashCode();
	}

	@Override
	public boolean isEquiv(Object obj) {
		return equals(obj);
	}

	@Override
	public boolean isWire() {
		return true;
	}
	
	@Override
	public void setName(String name) {
		// Both renames happen between pauseUpdates and resumeUpdates.
		pauseUpdates();
		super.setName(name);
		
		// propagate the name to the connected control, unless it is another bridge
		ISignalSource src = (d_inPin.getConnections().isEmpty() ? null : (ISignalSource)d_inPin.getConnectedSources().iterator().next());
		if(src instanceof IControl && !(src instanceof ControlBridge)) {
			((IControl)src).setName(name);
		}

		resumeUpdates();
	}

	
	/**
	 * True if the adapter input pin is fed by a double signal.
	 */
	public boolean isMathControl() {
		return ((ControlBridgeAdapterInPin)d_inPin).isDoubleInput();
	}


	public boolean isLogicWire() {
		return ((ControlBridgeAdapterInPin)d_inPin).isLogicInput();
	}


	/**
	 * Example: only a logic signal connected gives an activation; a logic and a double signal
	 * together give a detector, which is also a math control.
	 */
	public boolean isActivation() {
		return isLogicWire() && !isMathControl();
	}
	
	
	public boolean isDetector() {
		return isMathControl() && isLogicWire();
	}

	
	/** Read old objects after deserialization */
	private void readObject(ObjectInputStream in)
						throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Older streams lack this pin; the replacement gets the fraction unit but no label, unlike
		// the constructor.
		if (d_doubleOutPin == null) {
			d_doubleOutPin = new DoubleOutPin(this, UnitSystem.FRACTION);
		}
		// Older bridges used a logic-only input; each source pin is moved from it to a new adapter
		// before the adapter takes its place.
		if (d_inPin instanceof OneLogicInPin) {
			ControlBridgeAdapterInPin newInPin = new ControlBridgeAdapterInPin(this);

			for (IOutPin sourcePin : d_inPin.getConnections()) {
				d_inPin.disconnect(sourcePin);
				newInPin.connect(sourcePin);
			}
			
			d_inPin = newInPin;
		}
		
		if (d_tags == null) {
			d_tags = Collections.emptySet();
		}
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		// Only tags enter the dependency snapshot; signal connections do not.
		ITaggable.addTagsToDepSnapshot(this, deps);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		ITaggable.removeInvalidTagReplacements(old, objs);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		return ITaggable.taskReplaceTagDep(old, replacement, this);
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		// Changes in a dependency need no work here.
		return EmptyTask.INSTANCE;
	}

	@Override
	public Set<Tag> getTags() {
		return d_tags;
	}

	@Override
	public void setTags(Set<Tag> tags) {
		d_tags = tags;
		// Listeners are notified after the new set is stored.
		changedEvt();
	}


	/** Input pin that holds at most one logic signal and one double signal, both from the same source.
	 */
	public static class ControlBridgeAdapterInPin extends AInPin implements ILogicInPin, IDoubleInPin {
		static final long serialVersionUID = 1L;
		
		/**
		 * A null slot means no signal of that kind is connected.
		 */
		private IDoubleOutPin d_doubleSignal;
		private ILogicOutPin d_logicSignal; 

		public ControlBridgeAdapterInPin(ISignalSink sink) {
			super(sink);
		}

		@Override
		public Object clone() {
			ControlBridgeAdapterInPin clone = (ControlBridgeAdapterInPin) super.clone();
			// The copy points at the same source pins as the original.
			clone.d_doubleSignal = d_doubleSignal;
			clone.d_logicSignal = d_logicSignal;
			return clone;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ControlBridgeAdapterInPin)) { return false; }

			ControlBridgeAdapterInPin that = (ControlBridgeAdapterInPin) obj;
			return super.equals(obj) && 
						theUtil.equal(d_logicSignal, that.d_logicSignal) &&
						theUtil.equal(d_doubleSignal, that.d_doubleSignal);
		}

		@Override
		public int hashCode() {
			// Signal fields are left out, so objects equal under equals still get equal hashes.
			return super.hashCode() - 79136327;
		}

		/**
		 * Any pin can connect while nothing is connected. Once one kind of signal is connected, only a pin of the other kind from the
		 * same source can be added.
		 */
		@Override
		public boolean canConnect(IOutPin signalPin) {
			if (!super.canConnect(signalPin)) { return false; }

			// Example: with a logic pin from source A held, a double pin from A is accepted, a
			// double pin from B is refused, and a second logic pin is refused; once both slots are
			// full, everything is refused.
			if (d_logicSignal==null && d_doubleSignal==null)
				return true;
			else if (d_logicSignal!=null && d_doubleSignal==null) {
				if (signalPin instanceof ILogicOutPin)
					return false;  //already on
				return (signalPin.getAttachedSource().equals(d_logicSignal.getAttachedSource()));
			}
			else if (d_logicSignal==null && d_doubleSignal!=null) {
				if (signalPin instanceof IDoubleOutPin)
					return false;  //already on
				return (signalPin.getAttachedSource().equals(d_doubleSignal.getAttachedSource()));
			}
			else
				return false;
		}

		@Override
		public void connect(IOutPin signalPin) {
			// The assertion only runs with assertions enabled; the two checks are separate, so a
			// pin that is both logic and double fills both slots.
			assert canConnect(signalPin);
			
			if (signalPin instanceof ILogicOutPin)
				d_logicSignal = (ILogicOutPin)signalPin;
			if (signalPin instanceof IDoubleOutPin)
				d_doubleSignal = (IDoubleOutPin)signalPin;
		}

		@Override
		public boolean disconnect(IOutPin pin) {
			// The double slot is checked first, so a pin held in both slots is cleared from one
			// slot per call.
			if (pin!=null && pin.equals(d_doubleSignal)) {
				d_doubleSignal = null;
				return true;
			}
			
			if (pin!=null && pin.equals(d_logicSignal)) {
				d_logicSignal = null;
				return true;
			}
			
			return false;
		}

		@Override
		public boolean disconnectAll() {
			d_logicSignal = null;
			d_doubleSignal = null;
			// Reports true even when nothing was connected.
			return true;
		}

		@Override
		public Set<? extends IOutPin> getConnections() {
			HashSet<IOutPin> pins = new HashSet<IOutPin>();
			
			if (d_logicSignal!=null)
				pins.add(d_logicSignal);
			if (d_doubleSignal!=null)
				pins.add(d_doubleSignal);
			
			// Built anew from the two slots on every call, so it holds zero, one or two pins.
			return Collections.unmodifiableSet(new ListSet<IOutPin>(pins));
		}

		@Override
		public boolean isCompatible(IOutPin pin) {
			// Filtering by signal kind and source happens in canConnect instead.
			return true;  //Always, the adapter accepts either kind
		}
		
		public boolean isDoubleInput() {
			return d_doubleSignal != null;
		}

		public boolean isLogicInput() {
			return d_logicSignal != null;
		}

		@Override
		public void changeInputUnits(UnitSystem us) {
		}

		@Override
		public void updateInputUnit(Unit newUnit) {
		}
		
	} //end class ControlBridgeAdapterInPin
	
	public static void disconnectLogicOutPins(ControlBridge cb, PyroMod pyMod) {	
		// Looks up the model's dependents of the bridge and cuts only those fed through a logic
		// input pin, so numeric consumers of the double output stay connected.
		Set<Dependency> bridgeDeps = pyMod.getDependencies(cb).getDependents(cb);
		for (Dependency dep : bridgeDeps) {
			if (dep.source instanceof ILogicInPin) {
				IInPin inPin = ((IInPin) dep.source);
				inPin.disconnect(cb.getLogicOutPin());    //disconnect dep
			} //else the input is a numeric pin, so leave it
		}
	}
	
	public static ControlBridge initNewCustomCtrl(String name) {
		final CustomCtrl ccADT = new CustomCtrl();
		final Clock clk = Clock.INSTANCE;
		// The clock's first output pin drives the new custom control, whose first output pin then
		// feeds the bridge.
		final IOutPin clockOutPin = clk.getOutputPins().iterator().next();
		ccADT.getInputPin().connect(clockOutPin);
	
		//Now create the bridge fed by the custom control
		final ControlBridge controlBridge = new ControlBridge(name);
		controlBridge.getInputPin().connect(ccADT.getOutputPins().get(0));
		return controlBridge;
	}

	public static ControlBridge initNewMathCtrl(String name) {
		final ControlBridge controlBridge = new ControlBridge(name);
		SumOp mathADT = new SumOp();
		
		// Every output pin of a fresh SumOp is connected, so which adapter slots fill depends on
		// the pins SumOp exposes.
		for (IOutPin ccOutPin : mathADT.getOutputPins())
			controlBridge.getInputPin().connect(ccOutPin);
		
		return controlBridge;
	}

}  //end class ControlBridge
