package evdator.events;

import java.util.function.Predicate;

import melvotra.util.Filters;

public class EventUtil {
	/** Construct a filter that accepts only events that represent actual data-structure modifications. */
	public static Predicate<Object> acceptOnlyModifying() {
		// Every NonModifyingEvent joins this set in its constructor, so all of them are rejected.
		return Filters.reject(NonModifyingEvent.getAll());
	}
}
