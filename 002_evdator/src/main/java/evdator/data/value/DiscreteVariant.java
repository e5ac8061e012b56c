/*
 * Holds an initial value plus an array of timed entries. The class provides value equality,
 * hashing and cyclic equality. The protected constructor stores the array as given, so neither its
 * order nor its contents are checked here. Entries compare by time alone.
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

/**Very similar to a Schedule: an initial value plus timed entries.*/
public class DiscreteVariant<ValType> implements IVariant<ValType>, Serializable, ICyclicSurrogate  {
	static final long serialVersionUID = 1L;

	public final ValType initVal;
	/**
	 * The array is shared, not copied, and its slots can still be changed by anyone holding it.
	 */
	public final DiscreteVariant.Entry<ValType>[] entries;
	
	protected DiscreteVariant(ValType initVal, Entry<ValType>[] entries) {
		this.initVal=initVal;
		this.entries=entries;
	}
	@Override public int hashCode() {
		int hash = theUtil.hashCode(initVal);
		for (DiscreteVariant.Entry<ValType> entry : entries)
			hash+=entry.hashCode();
		return 0xa3324abe^hash;
	}
	@Override public boolean equals(Object obj) {
		// instanceof lets subclasses compare equal here, while cyclicEquals below needs the exact
		// class.
		return obj==this || (obj instanceof DiscreteVariant && Objects.equals(((DiscreteVariant<?>) obj).initVal, initVal) && Arrays.equals(((DiscreteVariant<?>) obj).entries,entries));
	}
	@Override
	public ValType getInitialValue() {
		return initVal;
	}

	@Override
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (obj==this)
			return true;
		else if (obj == null || !obj.getClass().equals(getClass()))
			return false;
		else {
			DiscreteVariant<?> cv = (DiscreteVariant<?>) obj;
			// Entries are compared in order as lists, each through its own cyclicEquals with the
			// shared comparedSet.
			return theUtil.equal(initVal, cv.initVal,comparedSet)
					&& theUtil.surrogateListsEqual(Arrays.asList(entries),Arrays.asList(cv.entries),comparedSet);
		}
	}
	
	public static class Entry<ValType> implements Serializable, Comparable<Entry<ValType>>, ICyclicSurrogate {
		static final long serialVersionUID = 1L;

		public final UnitDouble t;
		public final ValType val;
		public Entry(UnitDouble t, ValType val) {
			this.t=t;
			this.val=val;
		}
		@Override public boolean equals(Object obj) {
			// t must not be null, since t.equals is called on it, but val may be null.
			return obj==this || (obj instanceof Entry && ((Entry<?>)obj).t.equals(t) && Objects.equals(((Entry<?>)obj).val, val));
		}
		@Override public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
			if (obj==this)
				return true;
			else if (obj == null || !getClass().equals(obj.getClass()))
				return false;
			else {
				Entry<?> entry = (Entry<?>)obj;
				return t.equals(entry.t) && theUtil.equal(val, entry.val,comparedSet);
			}
		}
		@Override public int hashCode() {
			return 0x9234feea^(theUtil.hashCode(t)+theUtil.hashCode(val));
		}
		@Override
		public int compareTo(Entry<ValType> o) {
			// Ordering uses time alone, so two entries with equal times but different values
			// compare as 0 yet are not equal.
			return t.compareTo(o.t);
		}
	}
}
