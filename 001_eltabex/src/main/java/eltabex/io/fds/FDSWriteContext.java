package eltabex.io.fds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.IDevice;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.ISignalSource;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * What the writers of the record types share while a model is rendered: the collector the records go
 * to, the render props, the ramps written so far and the parameter overrides.
 */
public class FDSWriteContext
{
	private final PyroMod d_mod;
	private final FDSRenderProps d_props;
	private final FDSRenderer.RENDER_ORIGIN d_origin;
	private final FDSRecordCollector d_collector;
	private final Map<String, ?> d_overrides;
	private final Map<Ramp, String> d_rampIds = new IdentityHashMap<>();
	private final Set<String> d_usedRampIds = new HashSet<>();
	private final List<FDSRenderRecord> d_pendingRamps = new ArrayList<>();
	/** The IDs given by name space (e.g. PROP), by the key of the object they were given to. */
	private final Map<String, Map<Object, String>> d_ids = new java.util.HashMap<>();

	public FDSWriteContext(PyroMod mod, FDSRenderProps props, FDSRenderer.RENDER_ORIGIN origin,
			FDSRecordCollector collector, Map<String, ?> overrides)
	{
		d_mod = mod;
		d_props = props;
		d_origin = origin;
		d_collector = collector;
		d_overrides = overrides == null ? Map.of() : overrides;
	}

	public PyroMod getModel()
	{
		return d_mod;
	}

	public FDSRenderProps getProps()
	{
		return d_props;
	}

	public FDSRenderer.RENDER_ORIGIN getOrigin()
	{
		return d_origin;
	}

	/**
	 * Adds the record, rendered for the object, then the ramps it uses that are not written yet. An
	 * override <tt>"GROUP.KEY"</tt> replaces the parameter's value in every record of the group.
	 */
	public void emit(IPyroObject source, FDSRenderRecord rec)
	{
		for (Map.Entry<String, ?> e : d_overrides.entrySet())
		{
			String key = e.getKey();
			int dot = key.indexOf('.');
			if (dot > 0 && key.substring(0, dot).equals(rec.getType()))
			{
				rec.set(key.substring(dot + 1), e.getValue());
			}
		}
		d_collector.add(source, rec);
		for (FDSRenderRecord ramp : d_pendingRamps)
		{
			d_collector.add(source, ramp);
		}
		d_pendingRamps.clear();
	}

	/**
	 * The ID of the object (or of a key made of objects, compared by equality) in the name space: the name
	 * asked for, made unique among the IDs given in the name space; the same ID for the same key.
	 */
	public String uniqueId(String space, Object key, String name)
	{
		Map<Object, String> ids = d_ids.computeIfAbsent(space, s -> new java.util.LinkedHashMap<>());
		String known = ids.get(key instanceof List<?> ? key : new IdentityKey(key));
		if (known != null)
		{
			return known;
		}
		String id = name;
		for (int m = 2; ids.containsValue(id); m++)
		{
			id = name + "_" + m;
		}
		ids.put(key instanceof List<?> ? key : new IdentityKey(key), id);
		return id;
	}

	/** Whether the key has an ID in the name space. */
	public boolean hasId(String space, Object key)
	{
		Map<Object, String> ids = d_ids.get(space);
		return ids != null && ids.containsKey(key instanceof List<?> ? key : new IdentityKey(key));
	}

	/** A key comparing its object by identity. */
	private record IdentityKey(Object obj)
	{
		@Override
		public boolean equals(Object o)
		{
			return o instanceof IdentityKey k && k.obj == obj;
		}

		@Override
		public int hashCode()
		{
			return System.identityHashCode(obj);
		}
	}

	/** Adds a comment line (text FDS ignores) to the output. */
	public void comment(String text)
	{
		d_collector.addComment(text);
	}

	/**
	 * The ID of the ramp's <tt>RAMP</tt> records, written after the next record emitted (once for a ramp
	 * used twice): the ID asked for, made unique.
	 */
	public String ramp(Ramp ramp, String id)
	{
		String known = d_rampIds.get(ramp);
		if (known != null)
		{
			return known;
		}
		String rampId = id;
		for (int m = 2; !d_usedRampIds.add(rampId); m++)
		{
			rampId = id + "_" + m;
		}
		d_rampIds.put(ramp, rampId);
		Unit<?> tUnit = SIUS.unit(ramp.getTUnitType());
		Unit<?> fUnit = SIUS.unit(ramp.getFUnitType());
		boolean first = true;
		for (Ramp.Entry e : ramp.getRecords())
		{
			FDSRenderRecord rec = new FDSRenderRecord("RAMP").set("ID", rampId);
			rec.set("T", e.t.getValue(tUnit)).set("F", e.f.getValue(fUnit));
			if (first && ramp.getInput() instanceof SignalInput si)
			{
				ISignalSource src = si.input.getAttachedSource();
				if (src instanceof INamed named)
				{
					rec.set(src instanceof IDevice ? "DEVC_ID" : "CTRL_ID", named.getName());
				}
			}
			first = false;
			d_pendingRamps.add(rec);
		}
		return rampId;
	}

	/** The value in the FDS unit, or null. */
	public static Double value(UnitDouble ud, Unit<?> fdsUnit)
	{
		return ud == null ? null : ud.getValue(fdsUnit);
	}

	/** The name of the object as an FDS ID (null for none). */
	public static String id(Object obj)
	{
		return obj instanceof INamed named ? named.getName() : null;
	}
}
