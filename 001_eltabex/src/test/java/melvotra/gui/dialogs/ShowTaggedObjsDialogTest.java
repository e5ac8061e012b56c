/*
 * Checks the four static tag queries of ShowTaggedObjsDialog against a fixed callback that offers
 * five objects, each named after its own tag set.
 */
package melvotra.gui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Objects found for tags a and b: with any, all, only, or exactly those tags. */
class ShowTaggedObjsDialogTest {
	/**
	 * Each key is an object and its value is that object's tags. "none" has no tags and so matches
	 * none of the queries for a and b.
	 */
	private static final Map<String, Set<String>> TAGS = Map.of("a", Set.of("a"), "ab", Set.of("a", "b"), "abc", Set.of("a", "b", "c"),
			"c", Set.of("c"), "none", Set.of());

	private static final ShowTaggedObjsDialog.ICallback<String, String> CALLBACK = new ShowTaggedObjsDialog.ICallback<>() {
		@Override public Collection<? extends String> getAllTaggable() { return List.of("a", "ab", "abc", "c", "none"); }
		@Override public Set<? extends String> getTags(String obj) { return TAGS.get(obj); }
	};

	@Test
	void combinesTags() {
		List<String> tags = List.of("a", "b");
		assertEquals(Set.of("a", "ab", "abc"), Set.copyOf(ShowTaggedObjsDialog.getObjsAny(CALLBACK, tags)));
		assertEquals(Set.of("ab", "abc"), Set.copyOf(ShowTaggedObjsDialog.getObjsAll(CALLBACK, tags)));
		// Any needs at least one of a or b, and All needs both. Only takes objects whose tags all
		// come from a and b, which drops abc and the untagged none. Exact needs the tag set to
		// equal {a, b}.
		assertEquals(Set.of("a", "ab"), Set.copyOf(ShowTaggedObjsDialog.getObjsOnly(CALLBACK, tags)));
		assertEquals(Set.of("ab"), Set.copyOf(ShowTaggedObjsDialog.getObjsExact(CALLBACK, tags)));
	}
}
