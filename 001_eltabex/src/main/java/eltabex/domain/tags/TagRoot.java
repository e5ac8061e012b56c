/*
 * Top-level composite holding the model's tags, with lookups keyed by exact tag name over all tags
 * in its tree.
 */
package eltabex.domain.tags;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * Like {@link ModelComposite} but for {@link Tag}s
 */
public class TagRoot extends Composite<Tag> {

  public TagRoot() {
    super(Intl.intl("Tags"), Tag.class);
  }
  
  public Map<String, Tag> getNameToTagMap() {
    // Collectors.toMap throws IllegalStateException if two tags share exactly the same name; names
    // differing only in case become separate keys.
    return flatten().stream().collect(Collectors.toMap((tag) -> tag.getName(), (tag) -> tag));
  }
  
  public Set<Tag> getTagsForTagStrings(Set<String> ids) {
    return getNameToTagMap().entrySet().stream()
        .filter((kvPair) -> ids.contains(kvPair.getKey()))
        .map(kvPair -> kvPair.getValue())
        .collect(Collectors.toSet());
  }

}
