package eltabex.io.fds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * What the readers of the record types share while an FDS file is read into a model: the records by
 * group, the objects made so far by record type and ID, the ramps, and the warning report.
 */
public class FDSReadContext
{
	private final PyroMod d_mod;
	private final FDSParseResult d_result;
	private final Map<String, List<FDSInputRecord>> d_byGroup = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> d_ids = new HashMap<>();
	private final Map<String, List<FDSInputRecord>> d_ramps = new LinkedHashMap<>();
	private final List<Runnable> d_finally = new ArrayList<>();
	private final Map<FDSInputRecord, Object> d_objects = new IdentityHashMap<>();

	public FDSReadContext(PyroMod mod, List<FDSInputRecord> records, FDSParseResult result)
	{
		d_mod = mod;
		d_result = result;
		for (FDSInputRecord r : records)
		{
			d_byGroup.computeIfAbsent(r.getGroup(), g -> new ArrayList<>()).add(r);
			if (r.getGroup().equals("RAMP"))
			{
				String id = r.getString("ID");
				if (id != null)
				{
					d_ramps.computeIfAbsent(id, i -> new ArrayList<>()).add(r);
				}
			}
		}
	}

	/** The model read into. */
	public PyroMod getModel()
	{
		return d_mod;
	}

	/** The groups present in the file. */
	public Collection<String> getGroups()
	{
		return d_byGroup.keySet();
	}

	/** The records of the group, in file order. */
	public List<FDSInputRecord> getRecords(String group)
	{
		return d_byGroup.getOrDefault(group, List.of());
	}

	/** Remembers the object made for the record of the group with the ID. */
	public void register(String group, String id, Object obj)
	{
		if (id != null)
		{
			d_ids.computeIfAbsent(group, g -> new LinkedHashMap<>()).put(id, obj);
		}
	}

	/** Remembers the object made for the record. */
	public void bind(FDSInputRecord rec, Object obj)
	{
		d_objects.put(rec, obj);
	}

	/** The object made for the record, or null. */
	public Object objectOf(FDSInputRecord rec)
	{
		return d_objects.get(rec);
	}

	/** The object made for the ID in the group (e.g. <tt>SURF</tt>), or null. */
	public Object lookup(String group, String id)
	{
		Map<String, Object> ids = d_ids.get(group);
		return ids == null || id == null ? null : ids.get(id);
	}

	/** The objects registered in the group, by ID. */
	public Map<String, Object> getRegistered(String group)
	{
		return d_ids.getOrDefault(group, Map.of());
	}

	/**
	 * The object of the group (and type) that the record's parameter names by ID; null if the parameter is
	 * not given, and a warning if the ID names none.
	 */
	public <T> T resolve(FDSInputRecord rec, String key, String group, Class<T> type)
	{
		String id = rec.getString(key);
		return resolveId(rec, key, id, group, type);
	}

	/** The object of the group (and type) with the ID; a warning if there is none. */
	public <T> T resolveId(FDSInputRecord rec, String key, String id, String group, Class<T> type)
	{
		if (id == null || id.isEmpty())
		{
			return null;
		}
		Object obj = lookup(group, id);
		if (type.isInstance(obj))
		{
			return type.cast(obj);
		}
		warn(rec, String.format(Intl.intl("%s='%s' names no &%s record EltaBex could read."), key, id, group),
				Intl.intl("Reference ignored"));
		return null;
	}

	/** Adds a warning about the record. */
	public void warn(FDSInputRecord rec, String message, String action)
	{
		String where = rec == null ? "" : String.format(Intl.intl("Line %d, &%s: "), rec.getLine(), rec.getGroup());
		d_result.warningReport.warn(where + message, action);
	}

	/** Adds the object to the group of the model and to the objects read. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void add(Composite container, IPyroObject obj)
	{
		container.add(obj);
		d_result.addedObjects.add(obj);
	}

	/** Notes an object read that is not added to a group (a setting of the model). */
	public void added(IPyroObject obj)
	{
		d_result.addedObjects.add(obj);
	}

	/** Gives the object the parameters of the record that were not read, as custom parameters of the type. */
	public void keepCustom(FDSInputRecord rec, ICustomFDSPropsContainer obj, String recType)
	{
		CustomFDSProps unused = rec.getUnusedProps();
		if (!unused.isEmpty())
		{
			CustomFDSProps old = obj.getCustomFDSProps(recType);
			Map<String, String> props = new LinkedHashMap<>(old == null ? Map.of() : old.getProps());
			props.putAll(unused.getProps());
			obj.setCustomFDSProps(recType, new CustomFDSProps(props));
		}
	}

	/** Warns about the parameters of the record that were not read. */
	public void warnUnused(FDSInputRecord rec)
	{
		CustomFDSProps unused = rec.getUnusedProps();
		if (!unused.isEmpty())
		{
			warn(rec, String.format(Intl.intl("Parameters not supported: %s"), unused), Intl.intl("Ignored"));
		}
	}

	/**
	 * Marks the usual identification parameters read and warns about the others not read (for objects that
	 * keep no custom parameters).
	 */
	public void warnRest(FDSInputRecord rec)
	{
		rec.ignore("ID", "QUANTITY", "SPEC_ID", "PART_ID", "MATL_ID");
		warnUnused(rec);
	}

	/** Runs the action once every record has been read (links that need all objects made). */
	public void atEnd(Runnable action)
	{
		d_finally.add(action);
	}

	void runAtEnd()
	{
		for (int m = 0; m < d_finally.size(); m++)
		{
			d_finally.get(m).run();
		}
	}

	/** Warns about the ramps that no record used. */
	void warnUnusedRamps()
	{
		for (Map.Entry<String, List<FDSInputRecord>> e : d_ramps.entrySet())
		{
			FDSInputRecord first = e.getValue().get(0);
			if (!first.getUnusedProps().getProps().containsKey("T") && !first.getUnusedProps().getProps().containsKey("X"))
			{
				continue;
			}
			warn(first, String.format(Intl.intl("The ramp '%s' is used by nothing EltaBex reads."), e.getKey()),
					Intl.intl("Ignored"));
		}
	}

	/** Whether the file has a ramp of the ID. */
	public boolean hasRamp(String id)
	{
		return id != null && d_ramps.containsKey(id);
	}

	/**
	 * The ramp of the ID, or null if there is none (with a warning). Its input is the device or control
	 * named on its first record (<tt>DEVC_ID</tt>, <tt>CTRL_ID</tt>), else <tt>defInput</tt>; the points' T
	 * (or X) are read in the input's unit, their F in the unit of <tt>fUnitType</tt>.
	 */
	public Ramp getRamp(FDSInputRecord user, String key, String id, IRampInput defInput, int fUnitType)
	{
		if (id == null)
		{
			return null;
		}
		List<FDSInputRecord> recs = d_ramps.get(id);
		if (recs == null)
		{
			warn(user, String.format(Intl.intl("%s='%s' names no &RAMP."), key, id), Intl.intl("Reference ignored"));
			return null;
		}
		IRampInput input = defInput;
		for (FDSInputRecord r : recs)
		{
			String src = r.getString("DEVC_ID");
			String group = "DEVC";
			if (src == null)
			{
				src = r.getString("CTRL_ID");
				group = "CTRL";
			}
			if (src != null)
			{
				IRampInput signal = signalInput(lookup(group, src));
				if (signal != null)
				{
					input = signal;
				}
				else
				{
					warn(r, String.format(Intl.intl("The ramp input %s_ID='%s' is no device EltaBex could read."), group, src),
							Intl.intl("The ramp takes its default input"));
				}
			}
		}
		Unit<?> tUnit = SIUS.unit(input.getUnitType());
		Unit<?> fUnit = SIUS.unit(fUnitType);
		List<Ramp.Entry> entries = new ArrayList<>();
		for (FDSInputRecord r : recs)
		{
			Double t = r.has("T") ? r.getDouble("T") : r.getDouble("X");
			Double f = r.getDouble("F");
			r.ignore("ID", "NUMBER_INTERPOLATION_POINTS");
			if (t == null || f == null)
			{
				warn(r, Intl.intl("A ramp point without T and F"), Intl.intl("Point ignored"));
				continue;
			}
			entries.add(new Ramp.Entry(new UnitDouble(t, tUnit), new UnitDouble(f, fUnit)));
			CustomFDSProps unused = r.getUnusedProps();
			if (!unused.isEmpty())
			{
				warn(r, String.format(Intl.intl("Parameters not supported: %s"), unused), Intl.intl("Ignored"));
			}
		}
		return new Ramp(entries, defInput, input, fUnitType);
	}

	/** The ramp input of the first numeric output of the source, or null. */
	private static IRampInput signalInput(Object source)
	{
		if (source instanceof ISignalSource src)
		{
			for (IOutPin pin : src.getOutputPins())
			{
				if (pin instanceof IDoubleOutPin dpin)
				{
					return new SignalInput(dpin);
				}
			}
		}
		return null;
	}
}
