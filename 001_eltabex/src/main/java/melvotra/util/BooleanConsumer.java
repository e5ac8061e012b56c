/*
 * A callback that takes a primitive boolean, so the value is not boxed.
 */
package melvotra.util;

@FunctionalInterface
public interface BooleanConsumer {
	void accept(boolean value);
}
