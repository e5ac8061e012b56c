package melvotra.util;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** Makes names that are not taken yet: a base name followed by a number. */
public class NameGenerator implements Serializable {
	private static final long serialVersionUID = 1L;

	private String d_baseName;
	private final Set<String> d_names = new HashSet<>();

	public NameGenerator(String baseName) {
		d_baseName = baseName;
	}

	public String getBaseName() {
		return d_baseName;
	}

	public void setBaseName(String baseName) {
		d_baseName = baseName;
	}

	/** Marks the name as taken. */
	public void registerName(String name) {
		d_names.add(name);
	}

	/** Forgets all taken names. */
	public void reset() {
		d_names.clear();
	}

	/** The first free name of the base name followed by 1, 2, ... (not registered). */
	public String generateName() {
		return numbered(d_baseName);
	}

	/** The name if it is free, else the first free one of the name (less its trailing number) followed by 1, 2, ... */
	public String generateValidName(String name) {
		return d_names.contains(name) ? numbered(name.replaceFirst("\\d+$", "")) : name;
	}

	private String numbered(String base) {
		for(int n = 1; ; ++n) {
			final String name = base + n;
			if(!d_names.contains(name)) {
				return name;
			}
		}
	}
}
