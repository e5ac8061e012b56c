package evdator.util;

/**
 * Represents a function that accepts three arguments and produces a double
 * result. This is the three-arity specialization of {@code Function} and
 * {@code BiFunction}.
 *
 * <p>
 * This is a functional interface whose functional method is
 * {@link #applyAsDouble(Object, Object, Object)}.
 *
 * @param <T1> the type of the first argument to the function
 * @param <T2> the type of the second argument to the function
 * @param <T3> the type of the third argument to the function
 *
 */
public interface ToDoubleTriFunction<T1, T2, T3> {

	/**
	 * Applies this function to the given arguments
	 *
	 * @param t1 the first function argument
	 * @param t2 the second function argument
	 * @param t3 the third function argument
	 * @return the function result
	 */
	double applyAsDouble(T1 t1, T2 t2, T3 t3);

}
