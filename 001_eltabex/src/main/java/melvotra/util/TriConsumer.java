/*
 * A functional interface whose single method takes three values and returns nothing.
 */
package melvotra.util;

@FunctionalInterface
public interface TriConsumer<A, B, C> {
	void accept(A a, B b, C c);
}
