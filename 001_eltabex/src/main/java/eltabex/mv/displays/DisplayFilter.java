package eltabex.mv.displays;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import eltabex.PyroMod;

import melvotra.util.Predicates;

/**
 * Hides objects of chosen types from the view. The filter registered for a type keeps the objects of that type its
 * predicate accepts and hides the others (an always false predicate hides them all). Each change is reported as an
 * event of this filter whose key is the type, so that the displays update.
 */
public class DisplayFilter
{
	private final PyroMod d_mediator;
	private final Map<Class<?>, Predicate<?>> d_filters = new LinkedHashMap<>();

	public DisplayFilter(PyroMod mediator)
	{
		d_mediator = mediator;
	}

	/** True if the object is hidden. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean filter(Object obj)
	{
		for (Map.Entry<Class<?>, Predicate<?>> e : d_filters.entrySet())
		{
			if (e.getKey().isInstance(obj) && !((Predicate) e.getValue()).test(obj))
			{
				return true;
			}
		}
		return false;
	}

	/** Sets the filter of the type: the objects of the type the predicate rejects are hidden. */
	public <T> void registerFilter(Class<T> type, Predicate<? super T> keep)
	{
		if (d_filters.put(type, keep) != keep)
		{
			changed(type);
		}
	}

	/** Shows the objects of the type again. */
	public void removeFilter(Class<?> type)
	{
		if (d_filters.remove(type) != null)
		{
			changed(type);
		}
	}

	/** True if a filter hides all objects of the type. */
	public boolean isFilteringAllOf(Class<?> type)
	{
		for (Map.Entry<Class<?>, Predicate<?>> e : d_filters.entrySet())
		{
			if (e.getKey().isAssignableFrom(type) && e.getValue() == Predicates.alwaysFalse())
			{
				return true;
			}
		}
		return false;
	}

	/** Reports that what the filter of the type hides may have changed. */
	public void changed(Class<?> type)
	{
		d_mediator.getEvents().changed(this, type);
	}
}
