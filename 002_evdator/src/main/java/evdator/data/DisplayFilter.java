package evdator.data;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import melvotra.util.Predicates;

/**
 * Hides objects of chosen types from the views. A filter registered for a type hides the objects of that
 * type its predicate rejects (an always-false predicate hides them all). Each change is reported as an
 * event of this filter whose key is the type, so the displays of that type update.
 */
public class DisplayFilter
{
	private final EvdatorData d_data;
	private final Map<Class<?>, Set<Predicate<?>>> d_filters = new LinkedHashMap<>();

	public DisplayFilter(EvdatorData data)
	{
		d_data = data;
	}

	/** True if the object is hidden. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public boolean filter(Object obj)
	{
		for(Map.Entry<Class<?>, Set<Predicate<?>>> e : d_filters.entrySet())
			if(e.getKey().isInstance(obj))
				for(Predicate p : e.getValue())
					if(!p.test(obj))
						return true;
		return false;
	}

	public <T> void registerFilter(Class<T> type, Predicate<T> keep)
	{
		if(d_filters.computeIfAbsent(type, t -> new LinkedHashSet<>()).add(keep))
			d_data.getEvents().changed(this, type);
	}

	public <T> void removeFilter(Class<T> type, Predicate<T> keep)
	{
		Set<Predicate<?>> preds = d_filters.get(type);
		if(preds == null || !preds.remove(keep))
			return;
		if(preds.isEmpty())
			d_filters.remove(type);
		d_data.getEvents().changed(this, type);
	}

	public <T> boolean isRegisteredFilter(Class<T> type, Predicate<T> keep)
	{
		Set<Predicate<?>> preds = d_filters.get(type);
		return preds != null && preds.contains(keep);
	}

	/** True if every object of the type is hidden by a filter that hides all of its type. */
	public boolean isFilteringAllOf(Class<?> type)
	{
		for(Map.Entry<Class<?>, Set<Predicate<?>>> e : d_filters.entrySet())
			if(e.getKey().isAssignableFrom(type) && e.getValue().contains(Predicates.alwaysFalse()))
				return true;
		return false;
	}

	/** Removes all filters. */
	public void reset()
	{
		Set<Class<?>> types = new LinkedHashSet<>(d_filters.keySet());
		d_filters.clear();
		for(Class<?> type : types)
			d_data.getEvents().changed(this, type);
	}
}
