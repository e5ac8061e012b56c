/*
 * A variable value source that exposes its starting value.
 */
package evdator.data.value;

public interface IVariant<ValType> {
	public ValType getInitialValue();
}
