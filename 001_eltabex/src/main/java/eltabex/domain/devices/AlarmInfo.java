package eltabex.domain.devices;

import java.io.Serializable;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * Alarm setpoint and trip information for a {@link IAggregator aggregator}
 * or {@link GasPointMeasurer gas point measurer} device.
 */
public class AlarmInfo implements Serializable
{
	// Constants
	static final long serialVersionUID = 1l;
	
	
	public final UnitDouble setpoint;
	public final int tripFlags;

	/**
	 * Builds the alarm info with the specified setpoint and a trip flag
	 * specifying 'above setpoint'.
	 * 
	 * @param setpoint Trip value
	 */
	public AlarmInfo(UnitDouble setpoint)
	{
		// Trip flags 1 stands for 'above setpoint', as documented above.
		this(setpoint, 1);
	}
	
	/**
	 * Builds the alarm info with the specified setpoint and trip flags.
	 * 
	 * @param setpoint Trip setpoint
	 * @param tripFlags Trip flags
	 */
	public AlarmInfo(UnitDouble setpoint, int tripFlags)
	{
		this.setpoint = setpoint;
		this.tripFlags = tripFlags;
	}

	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof AlarmInfo)) return false;

		AlarmInfo ai = (AlarmInfo)obj;
		return
			setpoint.equals(ai.setpoint) &&
			tripFlags == ai.tripFlags;
	}
	
	@Override
	public int hashCode()
	{
		// Built from the same two fields equals compares, so equal objects hash alike. Both
		// methods need a non-null setpoint.
		return 10462195 + tripFlags + setpoint.hashCode();
	}
	
	
	/**
	 * Checks to see if an alarm change on a signal source also requires
	 * a custom logic gate to be disconnected/updated.
	 * 
	 * @param src Source of alarm
	 * @param oldai Old alarm info, or <code>null</code> to denote no alarm
	 * @param newai New alarm info, or <code>null</code> to denote no alarm
	 * @param alarmPin Pin used for alarm signal
	 * @return Whether other model changes are required
	 */
	static public boolean checkAlarmChange(ISignalSource src, AlarmInfo oldai, AlarmInfo newai, LogicOutPin alarmPin)
	{
		// An unchanged alarm needs no model update.
		if (theUtil.equal(oldai, newai))
			return false;

		PyroMod domain = src.getDomain();
		// Connections are cleared only when the alarm is removed; a changed setpoint keeps them.
		// Without a domain nothing is disconnected, but true is still returned.
		if (newai == null && domain != null)
		{
			// Clear connections to the custom logic pin
			DepSnapshot dss = domain.getDependencies(src);
			Set<Dependency> deps = dss.getDependents(src);
			
			for (Dependency dep : deps)
			{
				// Only dependents that are input pins are touched, and only their link to alarmPin
				// is cut.
				if (dep.source instanceof IInPin) {
					IInPin inPin = (IInPin)dep.source;
					inPin.disconnect(alarmPin);
				}
			}
		}
		
		return true;
	}
}
