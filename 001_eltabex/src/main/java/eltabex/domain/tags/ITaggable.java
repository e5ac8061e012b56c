/*
 * Lets dependent objects carry a set of tags, and supplies static helpers for when a tag elsewhere
 * in the model is swapped out or deleted. The snapshot helper records the current tag set as a
 * weak dependency. The replacement task rewrites a dependent's tag set so the old tag is replaced
 * in place or dropped, and its undo puts the saved set back.
 */
package eltabex.domain.tags;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Task;

/**
 * Mixin interface for dependent objects that can get tags
 */
public interface ITaggable extends IDirectDependent {

  Set<Tag> getTags();
  
  void setTags(Set<Tag> tags);
  
  
  /**
   * The object's whole current tag set is recorded under the weak link kind.
   */
  public static void addTagsToDepSnapshot(ITaggable taggable, DepList deps) {
    deps.add(DLink.WEAK, taggable.getTags());
  }
  
  /**
   * Non-tag objects get the shared empty task. For a tag, the returned task acts only if the
   * dependent still holds the old tag when it runs.
   */
  static Task taskReplaceTagDep(IPyroObject old, IPyroObject replacement, ITaggable dependent) {
    if (old instanceof Tag) {
      Tag oldTag = (Tag) old;
      
      return new AUndoableTask() {
        private Set<Tag> oldTags = null;
        
        @Override
        public void undo() {
          if (oldTags != null) {
            dependent.setTags(oldTags);
            oldTags = null;
          }
        }
        
        @Override
        public void run() {
          // only modify if dependent has oldTag
          if (dependent.getTags().contains(oldTag)) {
            
            // The original set reference is kept for undo, and run always hands setTags a new set.
            // If run changed nothing, oldTags stays null and undo does nothing.
            oldTags = dependent.getTags();
            
            // either replace tag, or remove
            if (replacement != null) {
              List<Tag> tagsList = new ArrayList<Tag>(oldTags);
              // The old tag's position in iteration order lets the replacement take the same slot;
              // for example, [a, old, c] becomes [a, new, c].
              int replacementIx = tagsList.indexOf(oldTag);
              tagsList.set(replacementIx, (Tag) replacement);
              // use identity version to preserve tag order
              LinkedIdentityHashSet<Tag> tagsSet = new LinkedIdentityHashSet<>(tagsList);
              dependent.setTags(tagsSet);
            } else {
              // use identity version to preserve tag order
              LinkedIdentityHashSet<Tag> newTags = new LinkedIdentityHashSet<>(oldTags);
              newTags.remove(oldTag);
              dependent.setTags(newTags);
            }
          }
        }
      };
      
    } else {
      return EmptyTask.INSTANCE;
    }
  }
  
  /**
   * Filters the replacement contents to ensure they are valid
   */
  static <T extends IPyroObject> void removeInvalidTagReplacements(T old, Set<T> objs) {
    if (old instanceof Tag) {
      Util.keepIfNullOr(objs, Tag.class);
    }
  }
  
  
  static Task getTagUpdateDep() {
    return EmptyTask.INSTANCE;
  }
  
}
