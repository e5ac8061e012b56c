/*
 * Wraps a single fixed value as a variant, so the initial value is the only value. Plain equals
 * accepts any ConstVariant, including subclasses, and allows a null value through Objects.equals.
 * cyclicEquals needs the exact same class and passes comparedSet to theUtil.equal, so values that
 * refer back to each other can be compared.
 */
package evdator.data.value;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;

import melvotra.util.ICyclicSurrogate;
import melvotra.util.UnorderedPair;
import melvotra.util.theUtil;

/**
 * Produces a value without any variability.
 * 
 * @param <ValType> The type of value produced by the variant.
 */
public class ConstVariant<ValType> implements IVariant<ValType>, Serializable, ICyclicSurrogate {
	static final long serialVersionUID = 1L;

	public final ValType value;
	
	public ConstVariant(ValType val) {
		this.value=val;
	}
	@Override public boolean equals(Object obj) {
		return obj==this || (obj instanceof ConstVariant && Objects.equals(((ConstVariant<?>)obj).value, value));
	}
	@Override public int hashCode() {
		return 0xe233ffa3 ^ theUtil.hashCode(value);
	}
	@Override public ValType getInitialValue() {
		return value;
	}
	@Override
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (obj==this)
			return true;
		else if (obj == null || !obj.getClass().equals(getClass()))
			return false;
		else {
			ConstVariant<?> cv = (ConstVariant<?>) obj;
			// comparedSet carries pairs already under comparison down into the nested check.
			return theUtil.equal(value, cv.value, comparedSet);
		}
	}
}
