package eltabex.domain.evac;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltabex.domain.IPyroObject;

import melvotra.util.AUndoableTask;

/**
 * Replaces a referenced object in every property of an object's property map that holds it (a replacement of
 * null removes those properties); undoing puts the old object back. The owner reports the change.
 */
public class MultiKeyReplTask extends AUndoableTask
{
	private final IPyroObject d_owner;
	private final Map<String, Object> d_props;
	private final IPyroObject d_old;
	private final IPyroObject d_replacement;
	private final List<String> d_keys = new ArrayList<>();

	public MultiKeyReplTask(IPyroObject owner, Map<String, Object> props, IPyroObject old, IPyroObject replacement)
	{
		d_owner = owner;
		d_props = props;
		d_old = old;
		d_replacement = replacement;
	}

	@Override
	public void run()
	{
		d_keys.clear();
		for (Map.Entry<String, Object> e : d_props.entrySet())
		{
			if (e.getValue() == d_old)
			{
				d_keys.add(e.getKey());
			}
		}
		put(d_replacement);
	}

	@Override
	public void undo()
	{
		put(d_old);
	}

	private void put(IPyroObject value)
	{
		if (d_keys.isEmpty())
		{
			return;
		}
		for (String key : d_keys)
		{
			if (value == null)
			{
				d_props.remove(key);
			}
			else
			{
				d_props.put(key, value);
			}
		}
		d_owner.changedEvt();
	}
}
