/*
 * Property holding one of a fixed list of values, with a function that turns each value into a
 * display name.
 */
package evdator.util;

import java.util.Arrays;
import java.util.function.Function;

import melvotra.util.IPropertySet;

public class EnumProp<E> extends IPropertySet.Prop<E> {

	public final E[] values;
	public final Function<E, String> nameMapper;
	public EnumProp(Object key, E defVal, Function<E, String> nameMapper, @SuppressWarnings("unchecked") E ... values) {
		super(key, defVal);
		this.values = values;
		this.nameMapper = nameMapper;
		// Checked only with assertions enabled: the default must be null or one of the values.
		assert defVal == null || Arrays.asList(values).contains(defVal);
	}

	
	
}
