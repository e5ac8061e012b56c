package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.AOutPin;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;

import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * A device that measures one quantity (an FDS <tt>DEVC</tt> with a <tt>QUANTITY</tt>). Its value is a double
 * signal (output pin {@link #getValuePin()}); with an alarm set point it also gives a logic signal that turns on
 * when the set point is crossed ({@link #getAlarmPin()}).
 */
public abstract class AMeasuringDevc extends ADevice implements ISignalSource
{
	private static final long serialVersionUID = 1L;

	private IQuantity d_quantity;
	private AlarmInfo d_alarm;
	private IDoubleOutPin d_valuePin;
	private LogicOutPin d_alarmPin;

	public AMeasuringDevc(String name, IQuantity quantity)
	{
		super(name);
		d_quantity = quantity;
		d_valuePin = new ValuePin(this);
		d_alarmPin = new LogicOutPin(this, Intl.intl("ALARM"));
	}

	/** The measured quantity. */
	public IQuantity getQuantity()
	{
		return d_quantity;
	}

	/**
	 * Measures another quantity. The double inputs fed by this device take the new unit, and an alarm set
	 * point whose unit does not fit the new quantity keeps its value in the new unit.
	 */
	public void setQuantity(IQuantity quantity, Unit newUnit)
	{
		if (Objects.equals(d_quantity, quantity))
		{
			return;
		}
		pauseUpdates();
		boolean unitChanged = d_quantity == null || d_quantity.get().unitType != quantity.get().unitType;
		d_quantity = quantity;
		if (unitChanged && getDomain() != null)
		{
			for (Dependency dep : getDomain().getDependencies(this).getDependents(this))
			{
				if (dep.source instanceof IDoubleInPin pin)
				{
					pin.updateInputUnit(newUnit);
				}
			}
		}
		if (d_alarm != null && !d_alarm.setpoint.getUnit().isCompatible(newUnit))
		{
			d_alarm = new AlarmInfo(new UnitDouble(d_alarm.setpoint.getValueNoUnit(), newUnit), d_alarm.tripFlags);
		}
		changedEvt();
		resumeUpdates();
	}

	/** The alarm set point, or null if the device has no alarm. */
	public AlarmInfo getAlarmInfo()
	{
		return d_alarm;
	}

	/** Sets (or with null removes) the alarm; removing it disconnects the inputs fed by the alarm signal. */
	public void setAlarmInfo(AlarmInfo alarm)
	{
		if (AlarmInfo.checkAlarmChange(this, d_alarm, alarm, d_alarmPin))
		{
			d_alarm = alarm;
			changedEvt();
		}
	}

	/** The measured value (a double signal in the unit of the quantity). */
	public IDoubleOutPin getValuePin()
	{
		return d_valuePin;
	}

	/** The alarm signal (on once the set point is crossed); given only while the device has an alarm. */
	public LogicOutPin getAlarmPin()
	{
		return d_alarmPin;
	}

	/** The value, and the alarm signal if the device has an alarm. */
	@Override
	public List<? extends IOutPin> getOutputPins()
	{
		List<IOutPin> pins = new ArrayList<>();
		pins.add(d_valuePin);
		if (d_alarm != null)
		{
			pins.add(d_alarmPin);
		}
		return pins;
	}

	/** The color the device's point is drawn with. */
	protected Color getColor()
	{
		return Color.YELLOW;
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return new DisplayGeom(getGeom(), new IPrimProps.Vertex(getColor(), 10.0));
	}

	@Override
	public Object clone()
	{
		AMeasuringDevc clone = (AMeasuringDevc) super.clone();
		clone.d_valuePin = (IDoubleOutPin) d_valuePin.clone(clone);
		clone.d_alarmPin = (LogicOutPin) d_alarmPin.clone(clone);
		return clone;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || super.equals(obj) && obj instanceof AMeasuringDevc devc
				&& Objects.equals(d_quantity, devc.d_quantity) && Objects.equals(d_alarm, devc.d_alarm);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() * 31 + Objects.hashCode(d_quantity);
	}

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		super.takeDepSnapshot(deps);
		QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_quantity);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		super.removeInvalidReplacements(old, objs);
		if (QuantityUtil.isQuantityRef(old, d_quantity))
		{
			new QuantReplacer().removeInvalidReplacements(old, objs, d_quantity);
		}
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		Task tagReplace = ITaggable.taskReplaceTagDep(old, replacement, this);
		if (tagReplace != EmptyTask.INSTANCE)
		{
			return tagReplace;
		}
		if (QuantityUtil.isQuantityRef(old, d_quantity))
		{
			return new QuantReplacer().taskReplaceDep(old, replacement, d_quantity);
		}
		return EmptyTask.INSTANCE;
	}

	/** Replaces the quantity when an object it refers to (a species, a material, ...) is replaced. */
	private class QuantReplacer extends QuantityReplacer
	{
		QuantReplacer()
		{
			super(AMeasuringDevc.this.getDomain());
		}

		@Override
		protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr)
		{
			Unit newUnit = SIUS.unit(newMsr.get().unitType);
			return new AReplaceRefTask<IQuantity>(oldMsr, newMsr)
			{
				@Override
				protected void set(IQuantity obj)
				{
					setQuantity(obj, newUnit);
				}
			};
		}
	}

	/** The measured value: a double signal in the unit of the device's current quantity. */
	public static class ValuePin extends AOutPin implements IDoubleOutPin
	{
		private static final long serialVersionUID = 1L;

		public ValuePin(AMeasuringDevc devc)
		{
			super(devc, Intl.intl("VALUE"));
		}

		@Override
		public boolean equals(Object obj)
		{
			return super.equals(obj) && obj instanceof ValuePin;
		}

		@Override
		public int getUnitType()
		{
			return ((AMeasuringDevc) getAttachedSource()).getQuantity().get().unitType;
		}
	}
}
