package eltabex.domain.evac;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * A record of the FDS+Evac evacuation model of old models (CORR, DOOR, ENTR, EVAC, EVHO, EVSS, EXIT, PERS):
 * its FDS parameters by name, values that are model objects being references.
 */
abstract class AEvacRecord extends NamedPyroObject implements IDirectDependent
{
	private static final long serialVersionUID = 1L;

	private final String d_recType;
	private final Map<String, Object> d_props = new LinkedHashMap<>();

	AEvacRecord(String name, String recType)
	{
		super(name);
		d_recType = recType;
	}

	/** The FDS record name. */
	public String getRecordType()
	{
		return d_recType;
	}

	/** The parameter's value, or null if it is not given. */
	public Object getProp(String param)
	{
		return d_props.get(param);
	}

	public void setProp(String param, Object value)
	{
		d_props.put(param, value);
		changedEvt();
	}

	/** The parameters given, in order. */
	public Set<String> getProps()
	{
		return d_props.keySet();
	}

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		for (Object value : d_props.values())
		{
			if (value instanceof IPyroObject)
			{
				deps.add(DLink.WEAK, value);
			}
		}
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		objs.removeIf(o -> o != null && o.getClass() != old.getClass());
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		return d_props.containsValue(old) ? new MultiKeyReplTask(this, d_props, old, replacement) : EmptyTask.INSTANCE;
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		return EmptyTask.INSTANCE;
	}
}
