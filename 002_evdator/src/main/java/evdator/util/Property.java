package evdator.util;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import evdator.data.Composite;

/**
 * A container object for describing the state of a property, which can be one
 * of the following:
 * <ul>
 * <li>Uniform in a group of passed in objects, containing a value which is the
 * same amongst the objects</li>
 * <li>Not uniform in a group of passed in object, meaning that the property
 * value varies between one or more of the passed in objects in the group, or
 * one or more of the passed in objects have profiles where this property is
 * selectable (visible) but not editable</li>
 * <li>Not supported for all passed in objects, meaning that the value of the
 * property is absent and cannot be retrieved for at least one of the passed in
 * objects, or the object does not specify an accessor for this property</li>
 * </ul>
 */
public class Property<T> {

	/**
	 * The two shared sentinel holders. All state checks compare d_val to the Composite sentinels
	 * by identity.
	 */
	private static final Property<?> N_SUPPORTED = new Property<>(Composite.NOT_SUPPORTED);
	@SuppressWarnings("rawtypes")
	private static final Property<?> N_UNIFORM = new Property(Composite.NON_UNIFORM);

	/**
	 * Holds either a real value, which may be null, or one of the Composite sentinel objects.
	 */
	private final Object d_val;

	private Property(Object val) {
		d_val = val;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Property<?>)) {
			return false;
		}
		Property<?> other = (Property<?>) obj;
		// Two non-uniform properties are equal, and so are two unsupported ones.
		return Objects.equals(d_val, other.d_val);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(d_val);
	}

	/**
	 * {@return if an uniform value is present}
	 */
	public boolean isUniform() {
		// A property holding null counts as uniform, because only the sentinels mean absent.
		return (d_val != Composite.NOT_SUPPORTED) && (d_val != Composite.NON_UNIFORM);
	}

	/**
	 * {@return {@code true} if this property is supported for all objects contained
	 *          in a composite, {@code false} if this property is not supported for
	 *          at least one object contained in a composite}
	 */
	public boolean isSupported() {
		return d_val != Composite.NOT_SUPPORTED;
	}

	/**
	 * {@return the underlying value property value}
	 * @throws NoSuchElementException if there is no value present
	 */
	@SuppressWarnings("unchecked")
	public T get() {
		if ((d_val != Composite.NOT_SUPPORTED) && (d_val != Composite.NON_UNIFORM)) {
			return (T) d_val;
		}
		throw new NoSuchElementException("No value present");
	}

	/**
	 * {@return the underlying value property value, or {@code other} if not uniform
	 *          in the collection of supported objects}
	 * @param other The alternative value to return if there is no value present.
	 */
	@SuppressWarnings("unchecked")
	public T orElse(T other) {
		if ((d_val != Composite.NOT_SUPPORTED) && (d_val != Composite.NON_UNIFORM)) {
			return (T) d_val;
		}
		return other;
	}

	/**
	 * {@return the underlying value property value, or value produced by the
	 *          supplying function if not uniform in the collection of supported
	 *          objects}
	 * @param otherSupplier The supplying function that produces a value to be
	 *                      returned.
	 */
	@SuppressWarnings("unchecked")
	public T orElseGet(Supplier<T> otherSupplier) {
		if ((d_val != Composite.NOT_SUPPORTED) && (d_val != Composite.NON_UNIFORM)) {
			return (T) d_val;
		}
		return otherSupplier.get();
	}

	/**
	 * {@return the underlying value property value, or throw an exception produced
	 *          by the exception supplying function}
	 * 
	 *         If the value is present, it is returned, otherwise an exception is
	 *         thrown to be created by the provided supplier.
	 * 
	 * @throws X                    Type of the exception to be thrown.
	 * @param  exceptionSupplier    The supplying function that produces an
	 *                              exception to be thrown.
	 * @throws NullPointerException, if no value is present and the exception
	 *                               supplying function is null
	 */
	@SuppressWarnings("unchecked")
	public <X extends Throwable> T orElseThrow(Supplier<X> exceptionSupplier) throws X {
		if ((d_val != Composite.NOT_SUPPORTED) && (d_val != Composite.NON_UNIFORM)) {
			return (T) d_val;
		} else {
			throw exceptionSupplier.get();
		}
	}

	/**
	 * If a value is present, then retrieve the value in its argument, otherwise
	 * return without performing the action.
	 * 
	 * @param consumer The action to be performed if a value is present.
	 */
	@SuppressWarnings("unchecked")
	public void ifUniform(Consumer<T> consumer) {
		if (d_val != Composite.NOT_SUPPORTED && d_val != Composite.NON_UNIFORM) {
			consumer.accept((T) d_val);
		}
	}

	/**
	 * If the property is uniform in a collection of supported objects, apply the
	 * provided mapping function to it and return a property describing the result.
	 * Otherwise, return a non applicable or non uniform property.
	 * 
	 * @param mapper A mapping function to apply to the value.
	 */
	@SuppressWarnings("unchecked")
	public <U> Property<U> map(Function<? super T, ? extends U> mapper) {
		// The mapper is never called for a sentinel. Its result is wrapped through of(), so a null
		// result gives a uniform property holding null.
		if (d_val == Composite.NON_UNIFORM) {
			return nonUniform();
		} else if (d_val == Composite.NOT_SUPPORTED) {
			return notSupported();
		} else {
			return Property.of(mapper.apply((T) d_val));
		}
	}

	/**
	 * If a value is present, apply the provided mapping function to it, and return
	 * that result. Otherwise return a non applicable or non uniform property.
	 * 
	 * @param mapper a mapping function to apply to the value
	 */
	@SuppressWarnings("unchecked")
	public <U> Property<U> flatMap(Function<? super T, Property<U>> mapper) {
		if (d_val == Composite.NON_UNIFORM) {
			return nonUniform();
		} else if (d_val == Composite.NOT_SUPPORTED) {
			return notSupported();
		} else {
			// The mapper's Property is returned unchanged, including any sentinel state it
			// carries.
			return mapper.apply((T) d_val);
		}
	}

	/**
	 * Returns a {@code Property<T>} describing the given value.
	 *
	 * @param  <T>            The type of the value
	 * @param  val            the value to describe. The value MUST not ever be
	 *                        either an instance of Composite.NON_UNIFORM or
	 *                        Composite.NOT_SUPPORTED sentinel objects.
	 * @return                a {@code Property} with the value present
	 */
	public static <T> Property<T> of(T val) {
		// No check is made here. A sentinel passed in would make the result report non-uniform or
		// unsupported.
		return new Property<>(val);
	}

	/**
	 * Returns a {@code Property<T>} describing the given value, if non-null,
	 * otherwise returns a {@code Property.nonUniform()}.
	 *
	 * @param  <T>   the class of the value
	 * @param  val   the potentially-null value to describe
	 * @return       a {@code Property} with a present value if the specified
	 *               value is non-null, otherwise an empty {@code Property}
	 */
	public static <T> Property<T> ofNullable(T val) {
		// Null maps to non-uniform, not to unsupported.
		return val == null ? nonUniform() : of(val);
	}

	/**
	 * Returns an empty {@code Property} instance to represent non-uniformity. No
	 * value is present for this Property.
	 *
	 * @param <T> The type of the non-present value
	 * @return    an empty {@code Property}
	 */
	@SuppressWarnings("unchecked")
	public static <T> Property<T> nonUniform() {
		// The unchecked cast holds because no value of T is ever stored in the shared instance.
		return (Property<T>) N_UNIFORM;
	}

	/**
	 * Returns an empty {@code Property} instance to represent property not
	 * supported. No value is present for this Property.
	 *
	 * @param <T> The type of the non-present value
	 * @return    an empty {@code Property}
	 */
	@SuppressWarnings("unchecked")
	public static <T> Property<T> notSupported() {
		return (Property<T>) N_SUPPORTED;
	}

}
