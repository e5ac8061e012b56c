/*
 * A function of three arguments, as BiFunction is of two.
 */
package melvotra.util;

@FunctionalInterface
public interface TriFunction<A, B, C, R> {
	R apply(A a, B b, C c);
}
