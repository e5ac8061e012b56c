/*
 * Builds IVariant values from time-stamped entries and turns them back into entry lists. A value
 * with no entries after t=0 becomes a ConstVariant, and one with later entries becomes a
 * DiscreteVariant that holds an initial value plus the sorted later entries. The list overload of
 * newVariant is the single place where variants are made, and the other builders and
 * setInitialValue all feed into it.
 */
package evdator.data.value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import evdator.data.value.DiscreteVariant.Entry;

public class VariantUtil {
	
	/**
	 * The first entry supplies the initial value. For example, entries at 0 s, 5 s and 10 s give
	 * the 0 s value plus two later entries, while one entry alone gives a constant.
	 */
	public static <ValType> IVariant<ValType> newVariant(List<Entry<ValType>> vals) {
		// The first entry must be at t=0.
		assert vals.size() >= 1 && vals.get(0).t.getValue(SI.SECOND) == 0.0;
		
		ValType initVal = vals.get(0).val;
		if (vals.size() == 1)
			return newVariant(initVal);
		else {
			// Removing from a copy leaves the caller's list untouched.
			List<Entry<ValType>> entries = new ArrayList<>(vals);
			entries.remove(0);
			return newVariant(initVal, entries);
		}
	}
	
	public static <ValType> IVariant<ValType> newVariant(ValType initVal, Entry<ValType>... vals) {
		return newVariant(initVal, Arrays.asList(vals));
	}
	
	public static <ValType> IVariant<ValType> newVariant(ValType initVal, List<Entry<ValType>> vals) {
		// Sorting a copy keeps the caller's list, or the varargs array, in its original order.
		vals = new ArrayList<>(vals);
		Collections.sort(vals);
		// An entry at exactly 0 s replaces initVal and is dropped, so t=0 is not stored twice.
		if (!vals.isEmpty() && vals.get(0).t.equals(new UnitDouble(0.0, SI.SECOND))) {
			initVal = vals.get(0).val;
			vals = vals.subList(1, vals.size());
		}
		
		if (vals.isEmpty()) {
			return new ConstVariant<>(initVal);
		} else {
			return new DiscreteVariant<>(initVal, vals.toArray(new Entry[vals.size()]));
		}
	}
	
	public static <ValType> ValType getInitialValue(IVariant<ValType> var) {
		return var.getInitialValue();
	}
	
	/** Make a new copy of 'var' but with a different value at t=0 */
	public static <ValType> IVariant<ValType> setInitialValue(IVariant<ValType> var, ValType initVal) {
		if (var instanceof ConstVariant)
			return newVariant(initVal);
		else if (var instanceof DiscreteVariant)
			return newVariant(initVal, ((DiscreteVariant) var).entries);
		// Only the two known variant kinds are handled. Any other kind trips the assertion and
		// yields null.
		assert false;
		return null;
	}
	
	/**
	 * With includeT0, a synthetic 0 s entry that holds the initial value is put before the stored
	 * entries.
	 */
	public static <ValType> List<Entry<ValType>> getDiscreteValues(IVariant<ValType> var, boolean includeT0) {
		if (var instanceof DiscreteVariant) {
			DiscreteVariant<ValType> dvar = (DiscreteVariant) var;
			if (includeT0) {
				List<Entry<ValType>> entries = new ArrayList<>(1 + dvar.entries.length);
				entries.add(new Entry(new UnitDouble(0.0, SI.SECOND), dvar.initVal));
				entries.addAll(Arrays.asList(dvar.entries));
				return entries;
			} else
				return Arrays.asList(dvar.entries);
		} else if (var instanceof ConstVariant) {
			if (includeT0) {
				ValType initVal = getInitialValue(var);
				// A constant whose initial value is null yields an empty list even when includeT0
				// is set.
				if (initVal != null)
					return Collections.singletonList(new Entry<>(new UnitDouble(0.0, SI.SECOND), initVal));
			}
			return Collections.emptyList();
		}
		assert false;
		return Collections.emptyList();
	}
}
