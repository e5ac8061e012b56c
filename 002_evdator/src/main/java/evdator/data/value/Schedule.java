/*
 * A unit-bearing value over time: an initial value, a shape type, and zero or more timed entries.
 * The static factories pair each type with its entries: CONSTANT always gets an empty array, and
 * the other two take the array as given. equals and cyclicEquals compare type, initial value and
 * entries in order. hashCode leaves out the type, so schedules differing only in type collide but
 * stay consistent with equals.
 */
package evdator.data.value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;

import melvotra.units.UnitDouble;
import melvotra.util.ICyclicSurrogate;
import melvotra.util.UnorderedPair;
import melvotra.util.theUtil;

import evdator.Intl;

/**Defines an initial value and 0 or more timed entries for a value over a time range.*/
public class Schedule implements Serializable, ICyclicSurrogate {
	private static final long serialVersionUID = 1L;
	public final ScheduleType type;
	public final UnitDouble initVal;
	public final Schedule.Entry[] entries;
	
	/**
	 * hasEntries marks the types that use timed entries. name holds the label returned by
	 * Intl.intl for the display text.
	 */
	public static enum ScheduleType {
		CONSTANT(false, Intl.intl("Constant")),
		RECTANGULAR(true, Intl.intl("Rectangular")),
		TRAPEZOIDAL(true, Intl.intl("Trapezoidal"));
		public final boolean hasEntries;
		public final String name;
		private ScheduleType(boolean hasEntries, String name) {
			this.hasEntries=hasEntries;
			this.name=name;
		};
	}
	/**
	 * The entries array is stored by reference, with no check of its order or length.
	 */
	protected Schedule(ScheduleType type, UnitDouble initVal, Entry[] entries) {
		this.type=type;
		this.initVal=initVal;
		this.entries=entries;
	}
	
	public static Schedule newConstant(UnitDouble initVal) {
		// An empty array rather than null lets hashCode and the equality checks loop over entries
		// safely.
		return new Schedule(ScheduleType.CONSTANT, initVal, new Entry[]{});
	}
	/**
	 * Nothing here checks that the entries are non-empty or sorted by time.
	 */
	public static Schedule newRectangular(UnitDouble initVal, Entry[] entries) {
		return new Schedule(ScheduleType.RECTANGULAR, initVal, entries);
	}
	public static Schedule newTrapezoidal(UnitDouble initVal, Entry[] entries) {
		return new Schedule(ScheduleType.TRAPEZOIDAL, initVal, entries);
	}
	
	@Override public int hashCode() {
		int hash = theUtil.hashCode(initVal);
		// Entry hashes are summed, so order does not affect the hash, while both equality methods
		// do depend on order.
		for (Schedule.Entry entry : entries)
			hash+=entry.hashCode();
		return 0xb9f8037f^hash;
	}
	@Override public boolean equals(Object obj) {
		if (obj==this)
			return true;
		else if (obj instanceof Schedule) {
			Schedule other = (Schedule) obj;
			// Unlike hashCode, equality also needs the same type.
			return Objects.equals(other.type,type) && Objects.equals(other.initVal,initVal) && Arrays.equals(other.entries, entries);
		} else
			return false;
	}
	
	public UnitDouble getInitialValue() {
		return initVal;
	}

	public Entry[] getEntries() {
		// Returns the internal array itself, so changes to it show in this schedule.
		return entries;
	}

	@Override
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (obj==this)
			return true;
		else if (obj == null || !obj.getClass().equals(getClass()))
			return false;
		else {
			Schedule other = (Schedule) obj;
			// The type, initial value and entry list are each checked with comparedSet, so nested
			// cyclic values do not recurse forever.
			return theUtil.equal(type, other.type, comparedSet)
					&& theUtil.equal(initVal, other.initVal, comparedSet)
					&& theUtil.surrogateListsEqual(Arrays.asList(entries), Arrays.asList(other.entries), comparedSet);
		}
	}
	
	public static class Entry implements Serializable, Comparable<Entry>, ICyclicSurrogate {
		private static final long serialVersionUID = 1L;
		public final UnitDouble t;
		public final UnitDouble val;
		public Entry(UnitDouble t, UnitDouble val) {
			this.t=t;
			this.val=val;
		}
		@Override public boolean equals(Object obj) {
			if (obj==this)
				return true;
			else if (obj instanceof Entry) {
				Entry entry = (Entry)obj;
				// A null t would throw here, while a null val is allowed.
				return entry.t.equals(t) && Objects.equals(entry.val, val);
			} else
				return false;
		}
		@Override public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
			if (obj==this)
				return true;
			else if (obj == null || !getClass().equals(obj.getClass()))
				return false;
			else {
				Entry entry = (Entry)obj;
				return t.equals(entry.t) && theUtil.equal(val, entry.val,comparedSet);
			}
		}
		@Override public int hashCode() {
			return 0x6b4fda05^(theUtil.hashCode(t)+theUtil.hashCode(val));
		}
		@Override public int compareTo(Entry o) {
			// Sorting by time alone puts entries with equal times next to each other in no defined
			// value order.
			return t.compareTo(o.t);
		}
	}
}
