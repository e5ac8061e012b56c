package eltabex.domain.devices;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import melvotra.util.Task;

/** A "Control Value" {@link GasPointMeasurer device} */
public class ControlValueDevice
	extends GasPointMeasurer
	implements IDirectDependent, Serializable // Direct dependent on d_bridge
{
	// Constants
	static final long serialVersionUID = 1L;

	
	// Properties
	private ControlBridge d_bridge;
	/**
	 * Input pin owned by this device and fed by the bridge's logic output.
	 */
	private IInPin d_bridgePin;
	
	
	/**
	 * Creates a new ControlValueDevice object.
	 * 
	 * @param name Name of the device
	 * @param bridge Bridge to get the control value from
	 */
	public ControlValueDevice(String name, ControlBridge bridge)
	{
		super(name, Quantity.CONTROL_VALUE.create(), new FreePointLoc());
		d_bridge = bridge;
		d_bridgePin = new OneLogicInPin(this);
		// A null bridge leaves the pin unconnected.
		if (d_bridge != null)
			d_bridgePin.connect(d_bridge.getLogicOutPin());
	}

	// Methods
	@Override
	public boolean equals(Object obj)
	{
		// Calls d_bridge.equals, so this device's bridge must be set.
		return obj instanceof ControlValueDevice &&
			super.equals(obj) &&
			d_bridge.equals(((ControlValueDevice)obj).d_bridge);
	}
	
	/**
	 * Gets the internal bridge adapter pin.
	 * 
	 * @return Logic pin for signal input
	 */
	public IInPin getBridgeAdapterPin() {
		return d_bridgePin;
	}
	
	/** Gets the linked control */
	public ControlBridge getLinkedControl() {
		return d_bridge;
	}
	
	/** Sets the control that the value is read from */
	public void setLinkedControl(ControlBridge bridge)
	{
		// The new bridge must be non-null, since its logic output pin is fetched below.
		assert d_bridge != null;
		d_bridge = bridge;

		//Disconnect from prev source
		d_bridgePin.disconnectAll();
		// Runs after disconnectAll so the pin has only the new bridge as its source.
		d_bridgePin.connect(bridge.getLogicOutPin());
		changedEvt();
	}
	
	/**
	 * Takes a dependency snapshot of this {@link ControlValueDevice}.
	 * 
	 * @param deps List to populate with dependencies that were discovered
	 */
	@Override
	public void takeDepSnapshot(DepList deps)
	{
		super.takeDepSnapshot(deps);
		assert d_bridge != null : "A CustomCtrlDevice must have a control source";
		// A STRONG link makes the bridge a dependency of this device.
		deps.add(DLink.STRONG, d_bridge);
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		super.removeInvalidReplacements(old, objs);
		// When the bridge itself is replaced, the candidates are narrowed with Util.keepIfNullOr
		// for ControlBridge.
		if (old == d_bridge)
			Util.keepIfNullOr(objs, ControlBridge.class);
	}
	
	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		// Swap the linked control for its replacement
		if (old == d_bridge)
		{
			// setLinkedControl cannot take null, since it reads the replacement's output pin.
			assert replacement != null;
			
			return new AReplaceRefTask<ControlBridge>(old, replacement) {
				@Override
				public void set(ControlBridge obj) {
					setLinkedControl(obj);
				}
			};
		}
		// Do default replacement task otherwise
		else return super.taskReplaceDep(old, replacement);
	}
	
	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		// There is no bridge-specific update step; the inherited task is used.
		return super.taskUpdateDep(dep, changes);
	}
}
