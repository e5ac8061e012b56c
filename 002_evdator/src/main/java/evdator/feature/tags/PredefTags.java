/*
 * Declares predefined tags, each with a name, a description and a flag for including it when
 * unused. The enum declares no constants, so NAMES and every values() stream are empty.
 */
package evdator.feature.tags;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum PredefTags {
	;
	
	public final String name;
	public final String desc;
	public final boolean includeIfUnused;

	/**
	 * A LinkedHashSet keeps the names in declaration order.
	 */
	public static final Set<String> NAMES =
		Stream.of(values()).map(t -> t.name).collect(Collectors.toCollection(() -> new LinkedHashSet<>()));
	
	private PredefTags(String tag, boolean includeIfUnused) {
		// With no description given, the tag name also serves as the description.
		this(tag, tag, includeIfUnused);
	}
	
	private PredefTags(String tag, String desc, boolean includeIfUnused) {
		this.name = tag;
		this.desc = desc;
		this.includeIfUnused = includeIfUnused;
	}
}
