package melvotra;

import java.util.function.Function;
import java.util.prefs.Preferences;

/**
 * A setting read, in this order, from a system property, an environment variable or a user
 * preference (of the melvotra preferences node), else its default.
 */
public class Option<T> {
	private final String d_sysProp;
	private final String d_envVar;
	private final String d_prefKey;
	private final T d_default;
	private final Function<String, T> d_parse;

	public Option(String sysProp, String envVar, String prefKey, T def, Function<String, T> parse) {
		d_sysProp = sysProp;
		d_envVar = envVar;
		d_prefKey = prefKey;
		d_default = def;
		d_parse = parse;
	}

	/** The value of the first source that sets it, else the default. */
	public T get() {
		String text = System.getProperty(d_sysProp);
		if(text == null) {
			text = System.getenv(d_envVar);
		}
		if(text == null) {
			text = Preferences.userNodeForPackage(Option.class).get(d_prefKey, null);
		}
		return text == null ? d_default : d_parse.apply(text);
	}
}
