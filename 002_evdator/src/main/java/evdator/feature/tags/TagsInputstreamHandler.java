/*
 * Converts tag data from streams older than update 211 into a Tags.data composite during a stream
 * version upgrade. Tags changed at update 210 are merged by lower-case name, and flow paths are
 * re-pointed at the merged tags. The legacy class registration maps the old tag class name for
 * reading.
 */
package evdator.feature.tags;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import melvotra.io.LegacyDictionary;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.WarningReport;

import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.feature.flowpaths.FlowPath;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class TagsInputstreamHandler implements IInputStreamFeatureHandler {
	
	/** Collects the tags of older streams into a Tags.data composite after
	 * deduplicating them by lower case name, and points flow paths at the merged tags. */
	@Override
	public boolean applyVersionUpdates(final int updateVersion, final int streamVersion,
			final EvdatorOIS.DecisionMaker responseHandler, final EvdatorOIS.ChangeTracker changes,
			final WarningReport warns, EvdatorData vd) {
		// Runs only for update step 211 on a stream written before 211; any other step changes
		// nothing.
		if (updateVersion == 211 && streamVersion < 211) {
			vd.setComponentData("Tags.data", new TagsRoot());
			// The root is read back from the data, so the later steps work on the instance that is
			// actually stored.
			final TagsRoot tagRoot = (TagsRoot) vd.getComponentData("Tags.data");
			
			final Collection<ICompElement> updatedObjs = changes.changeObjs.get(210);
			final Map<String, Tag> tagRedirectMap = new HashMap<>();
			for (final ICompElement elem : updatedObjs) {
				if (elem instanceof Tag) {
					final Tag tag = (Tag) elem;
					final String tagAsStr = tag.getName().toLowerCase();
					// The first tag seen for a lower-case name wins; for example, "Red" then "red"
					// keeps "Red", and "red" is later redirected to it.
					if (! tagRedirectMap.containsKey(tagAsStr)) {
						tagRedirectMap.put(tagAsStr, tag);
					}
				}
			}
			
			// Only the kept tags go into the root; case duplicates are dropped here.
			tagRoot.addAll(tagRedirectMap.values());
			
			for (final ICompElement elem : updatedObjs) {
				if (elem instanceof FlowPath) {
					FlowPath fp = (FlowPath) elem;
					final Set<Tag> assignedTags = fp.getTags();
					if (assignedTags.isEmpty()) {
						continue;
					}
					
					// Tags that differ only by case map to one merged tag, so {Red, red} becomes
					// {Red}.
					final Set<Tag> mergedTags = new LinkedIdentityHashSet();
					for (Tag unmergedTag : assignedTags) {
						Tag mergedTag = tagRedirectMap.get(unmergedTag.getName().toLowerCase());
						mergedTags.add(mergedTag);
					}
					
					fp.setTags(mergedTags);
				}
			}
		}
		// Returns false on every path.
		return false;
	}
	
	@Override
	public void registerLegacyClass(final LegacyDictionary dict) {
		// Maps the tag class name in version 210 streams to the v208 legacy Tag class.
		dict.addLegClass(210, "evdator.feature.tags.Tag", evdator.legacy.v208.Tag.class);
	}
	
}
