package evdator.feature.tags;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import melvotra.util.IPropertySet;
import melvotra.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.actions.Undo;
import evdator.data.ICompElement;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;

public class TagsUtil {

	/** Character sequences that may not appear at the beginning of a tag */
	private static final RejectReservedPrefixes REJECT_RESERVED = new RejectReservedPrefixes("vt_");

	private static final class RejectReservedPrefixes implements Predicate<Tag> {

		private final HashSet<String> reservedPrefixes = new HashSet<>();

		public RejectReservedPrefixes(final String... reservedPrefixes) {
			this.reservedPrefixes.addAll(Arrays.asList(reservedPrefixes));
		}

		@Override
		public boolean test(final Tag tag) {
			final String lower = tag.toString().toLowerCase(Locale.ROOT);
			return reservedPrefixes.stream().noneMatch(lower::startsWith);
		}

		@Override
		public String toString() {
			// Prefixes are comma-joined in HashSet order.
			return String.format(Intl.intl("Tags must not start with \"%s\"."), String.join(",", reservedPrefixes));
		}
	}

	public static Set<String> tagsAsStrings(final Set<Tag> tags) {
		// Keeps the input's iteration order. Equal names collapse into one entry.
		return tags.stream().map(tag -> tag.getName()).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	public static Set<Tag> getExistingTags(final Set<String> tagIds, final EvdatorData vd,
			final Consumer<String> unconverted) {
		// Ids with no matching tag are reported in lower case to unconverted and left out of the
		// result.
		return getTagsCustom(tagIds, vd, (existingTags, lowTagStr) -> {
			final Tag existing = existingTags.get(lowTagStr);
			if (existing == null) {
				unconverted.accept(lowTagStr);
			}
			return existing;
		});
	}

	/**
	 * @param text            Text input to parse as tags
	 * @param allowEmpty      If false, a user-friendly error is thrown if no tag
	 *                        was specified.
	 * @param allowPredefined Currently unused.
	 * @param predefinedTags  Currently unused.
	 * @return Parsed tags
	 */
	public static LinkedHashSet<Tag> parse(final String text, final boolean allowEmpty, final boolean allowPredefined,
			@SuppressWarnings("unused") final Set<String> predefinedTags) throws ParseException {

		// Splits on runs of spaces, commas and semicolons, then lower-cases each piece. For
		// example, " A, b;;C" gives a, b, c. The leading empty piece is removed by the blank
		// filter.
		final List<Tag> tags = Stream.of(text.split("[ ,;]+")).filter(Predicate.not(String::isBlank))
				.map(s -> new Tag(s.toLowerCase(Locale.ROOT))).collect(Collectors.toCollection(ArrayList::new));
		
		// Input made only of separators, such as " ,; ", counts as empty.
		if (! allowEmpty && tags.isEmpty()) {
			throw new ParseException(Intl.intl("At least one tag must be specified."), 0);
		}

		return new LinkedHashSet<>(tags);
	}

	public static String formatTags(final Set<Tag> tags) {
		return joinTags(" ", tags);
	}

	public static String joinTags(final String delimeter, final Set<Tag> tags) {
		return tags.stream().map(NamedMerlinObj::getName).collect(Collectors.joining(delimeter));
	}

	public static Set<Tag> getOrCreateTags(final Set<String> tagIds, final EvdatorData vd) {
		final Set<Tag> newTags = new LinkedIdentityHashSet();
		final Set<Tag> result = getTagsCustom(tagIds, vd, (existingTags, lowTagStr) -> {
			if (existingTags.containsKey(lowTagStr)) {
				return existingTags.get(lowTagStr);
			}
			final Tag newTag = new Tag(lowTagStr);
			newTags.add(newTag);
			return newTag;
		});

		if (!newTags.isEmpty()) {
			final TagsRoot root = (TagsRoot) vd.getComponentData("Tags.data");
			
			// New tags are appended after the root's existing members as an undoable insert.
			final Undo.InsertOp op = new Undo.InsertOp<>(root, newTags, root.getMembers().size());
			Undo.insertEntry(vd, op.perform());
		}

		return result;
	}

	/**
	 * @param tagIds     Tag ids, matched case-insensitively
	 * @param vd         Data holding the tags root
	 * @param convertTag Receives the existing tags by lower case name and a lower
	 *                   case id; may indicate invalid tags to drop by returning null.
	 *
	 * @return A set of tags derived from the input tag ids by delegating to the
	 *         conversion function, and dropping null results.
	 */
	private static Set<Tag> getTagsCustom(final Set<String> tagIds, final EvdatorData vd,
			final BiFunction<Map<String, Tag>, String, Tag> convertTag) {
		final TagsRoot root = (TagsRoot) vd.getComponentData("Tags.data");
		// Collectors.toMap throws IllegalStateException on a duplicate key. The root must
		// therefore never hold two tags whose names differ only in case.
		final Map<String, Tag> existingTags = root.flatten(Tag.class).stream()
				.collect(Collectors.toMap(tag -> tag.getName().toLowerCase(), tag -> tag));

		// Result order follows tagIds. Null conversions are dropped.
		final LinkedHashSet<Tag> tags = tagIds.stream().map(String::toLowerCase)
				.map(stag -> convertTag.apply(existingTags, stag)).filter(tag -> tag != null)
				.collect(Collectors.toCollection(LinkedHashSet::new));

		return tags;
	}

	// uses the default tags property
	public static boolean replaceDependency(final ICompElement obj, final Object old, final Object replacement) {
		return replaceDependency(EvdatorData.TAGS, obj, old, replacement);
	}
	
	// removes "old" from the object's tags and adds "replacement" in its place if that is a tag
	@SuppressWarnings("unchecked")
	public static boolean replaceDependency(final IPropertySet.Prop<Set<Tag>> tagsProp, final ICompElement obj, final Object old, final Object replacement) {
		// An absent property is treated as an empty set and yields false.
		final Set<Tag> oldTags = (Set<Tag>) obj.getProp(tagsProp).orElse(Collections.emptySet());
		if (oldTags.contains(old)) {
			// Works on a copy, so the set currently stored on obj is never changed in place.
			Set<Tag> newTags = new LinkedIdentityHashSet(oldTags);
			newTags.remove(old);
			// A replacement that is not a Tag just removes old.
			if (replacement instanceof Tag) {
				newTags.add((Tag)replacement);
			}

			// use compact sets for empty and single-element results
			if (newTags.isEmpty()) {
				newTags = Collections.emptySet();
			} else if (newTags.size() == 1) {
				newTags = Collections.singleton(newTags.iterator().next());
			}
			
			obj.setProp(tagsProp, newTags);
			
			// Returns true whenever old was present, even if the replacement was not added.
			return true;
		}
		return false;
	}

}
