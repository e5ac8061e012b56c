package eltabex.domain.zones;

import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.bridge.BridgeList;

/** Finds the leaks between pressure zones, which the model keeps among its bridges. */
public final class LeakUtil
{
	private LeakUtil()
	{
	}

	/** The model's leaks that connect the zone to another. */
	public static List<Leak> getLeaks(PyroMod mod, Zone zone)
	{
		return getLeaks(mod.getBridges(), zone);
	}

	/** The leaks among the bridges that connect the zone to another. */
	public static List<Leak> getLeaks(BridgeList bridges, Zone zone)
	{
		return bridges.flatten(Leak.class, leak -> leak.containsZone(zone));
	}
}
