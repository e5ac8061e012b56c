package melvotra.util;

/**
 * An object that can stand in for another with equal content (e.g. one read from a library or another
 * model): surrogateEquals compares content, where equals may compare identity.
 */
public interface ISurrogate {
	/** The value of a property an object does not support. */
	Object NOT_SUPPORTED = new Object() {
		@Override
		public String toString() {
			return "NOT_SUPPORTED";
		}
	};

	boolean surrogateEquals(Object other);
}
