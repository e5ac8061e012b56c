/*
 * Declares a single-method action that takes four arguments and returns no result.
 */
package melvotra.util;

@FunctionalInterface
public interface QuadConsumer<A, B, C, D> {
	void accept(A a, B b, C c, D d);
}
