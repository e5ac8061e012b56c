package melvotra.util;

/** Holds a value that may be null, so that it can live inside an Optional. */
public final class Nullable<T> {
	public final T val;

	private Nullable(T val) {
		this.val = val;
	}

	public static <T> Nullable<T> of(T val) {
		return new Nullable<>(val);
	}

	@Override
	public String toString() {
		return String.valueOf(val);
	}
}
