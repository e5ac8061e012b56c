/*
 * A function of four arguments, as Function is of one.
 */
package melvotra.util;

@FunctionalInterface
public interface QuadFunction<A, B, C, D, R> {
	R apply(A a, B b, C c, D d);
}
