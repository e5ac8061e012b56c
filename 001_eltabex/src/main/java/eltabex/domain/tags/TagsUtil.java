/*
 * Turns typed tag strings into Tag objects and queues undoable tasks that create missing tags and
 * change the tags of many objects at once. getTagsForStrings resolves names against the tag root
 * and queues an add for any not found. The edit methods build tasks whose run records each changed
 * object's previous set, and whose undo restores those sets in reverse order. New tag sets are
 * built as insertion-ordered identity sets.
 */
package eltabex.domain.tags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import eltabex.PyroMod;
import eltabex.domain.tasks.AddTask;

import melvotra.util.AUndoableTask;
import melvotra.util.CompositeTask;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;

/**
 * Utils for tags
 */
public class TagsUtil {
  
  
  /**
   * Returns every requested tag, existing or newly created, in the input set's iteration order.
   * The new tags join the root only once the queued add task runs.
   */
  public static Set<Tag> getTagsForStrings(
      CompositeTask<PyroMod> tagInsertConsumer,
      TagRoot dataRoot, 
      Set<String> tagStrings)
  {
    List<Pair<Tag, Boolean>> tagsPresentList = queueNewTagIds(dataRoot, tagStrings);
    tagInsertConsumer.addTask(queueInserts(dataRoot, tagsPresentList));
    
    return tagsPresentList.stream()
        .map(p -> p.v1)
        .collect(Collectors.toCollection(LinkedIdentityHashSet<Tag>::new));
  }
  
  public static AddTask<Tag> queueInserts(
      TagRoot dataRoot,
      List<Pair<Tag, Boolean>> potentialNewTagsList) 
  {
    // Keeps only the pairs flagged absent, which are the tags newly created by queueNewTagIds. The
    // add task is returned even when this set is empty.
    Set<Tag> inserts = potentialNewTagsList.stream()
        .filter(kvPair -> !kvPair.v2)
        .map(kvPair -> kvPair.v1)
        .collect(Collectors.toCollection(LinkedHashSet<Tag>::new));

    return new AddTask<>(dataRoot, inserts);
  }
  
  /**
   * Pairs each name with the existing tag of exactly that name (flag true) or with a fresh Tag
   * (flag false). For example, if the root holds "smoke", ids {smoke, heat} give [(smoke, true),
   * (heat, false)].
   */
  public static List<Pair<Tag, Boolean>> queueNewTagIds(
      TagRoot dataRoot,
      Set<String> ids) 
  {
    List<Pair<Tag, Boolean>> tagIsPresentList = new ArrayList<>();
    Map<String, Tag> currTags = dataRoot.getNameToTagMap();

    
    for (String id : ids) {
      if (currTags.containsKey(id)) {
        tagIsPresentList.add(new Pair<Tag, Boolean>(currTags.get(id), true));
      } else {
        tagIsPresentList.add(new Pair<Tag, Boolean>(new Tag(id), false));
      }
    }
    
    return tagIsPresentList;
  }

  
  /**
   * Assign tags to a set of objects.
   * Given tags replace the existing tags of each object
   */
  public static void queueEditTagsDirect(
      CompositeTask<PyroMod> tagInsertConsumer,
      Collection<ITaggable> editObjs,
      Set<Tag> assignTags) 
  {
    // Nothing is queued for an empty collection.
    if (editObjs.isEmpty()) {
      return;
    }

    // snapshot the objects to edit
    final List<ITaggable> taggables = new ArrayList<>(editObjs);
    
    AUndoableTask addTagTask = new AUndoableTask() {
      // Run fills this with only the objects it actually changed, and undo walks it in reverse.
      List<Pair<ITaggable, Set<Tag>>> oldTags = null;
      
      @Override
      public void undo() {
        for (Pair<ITaggable, Set<Tag>> pair : oldTags.reversed()) {
          pair.v1.setTags(pair.v2);
        }
        oldTags = null;
      }
      
      @Override
      public void run() {
        oldTags = new ArrayList<>(taggables.size());
        for (ITaggable obj : taggables) {
          // Objects whose tags already equal the target set are neither recorded nor rewritten.
          // Every changed object receives the same assignTags instance.
          if (!assignTags.equals(obj.getTags())) {
            oldTags.add(new Pair<>(obj, obj.getTags()));
            obj.setTags(assignTags);
          }
        }
      }
    };
    
    tagInsertConsumer.addTask(addTagTask);
  }
  
  
  
  /**
   * Add/sub tags from a set of objects
   * Added tags are unioned with, removed tags subtracted from, the existing tags of each object
   */
  public static void queueAddRemoveTags(
      CompositeTask<PyroMod> tagChangeConsumer,
      Collection<ITaggable> editObjs,
      Set<Tag> addTags, 
      Set<Tag> removeTags) 
  {
    if (editObjs.isEmpty()) {
      return;
    }
    
    if (addTags.isEmpty() && removeTags.isEmpty()) {
      return;
    }

    // snapshot the objects to edit
    final List<ITaggable> taggables = new ArrayList<>(editObjs);
    
    AUndoableTask addTagTask = new AUndoableTask() {
      private List<Pair<ITaggable, Set<Tag>>> oldTags = null;
      
      @Override
      public void undo() {
        for (var entry : oldTags.reversed()) {
          entry.v1.setTags(entry.v2);
        }
        oldTags = null;
      }
      
      @Override
      public void run() {
        // Maps each resulting tag set to its first instance, so objects that end up with equal
        // contents share one set object within a run.
        Map<Set<Tag>, Set<Tag>> tagCache = new HashMap<>();

        oldTags = new ArrayList<>(taggables.size());
        for (ITaggable obj : taggables) {
          // An object is touched only if some added tag is missing or some removed tag is present.
          // For example, tags {a, b} with add {b} and remove {c} leave the object unchanged.
          if (addTags.stream().anyMatch((t) -> !obj.getTags().contains(t)) ||
              removeTags.stream().anyMatch(obj.getTags()::contains))
          {
            oldTags.add(new Pair<>(obj, obj.getTags()));

            // cache contents so equal tag sets are shared between objects
            Set<Tag> tagsForObj = new LinkedIdentityHashSet<Tag>(obj.getTags());
            tagsForObj.addAll(addTags);
            tagsForObj.removeAll(removeTags);
            
            // An empty result is swapped for the shared empty set.
            if (tagsForObj.isEmpty()) {
              tagsForObj = Collections.emptySet();
            }
            
            // putIfAbsent returns an earlier equal set if one was cached, and that set is assigned
            // in place of the fresh copy.
            Set<Tag> tags = tagCache.putIfAbsent(tagsForObj, tagsForObj);
            if (tags == null) {
              tags = tagsForObj;
            }
            obj.setTags(tags);
          }
        }
      }
    };
    
    tagChangeConsumer.addTask(addTagTask);
  }
  

  
  public static String renderTagsAsString(Set<String> tags) {
    // Joins the names with single spaces, in the given set's iteration order.
    return String.join(" ", tags);
  }
  
  
  public static Set<String> tagsToStrings(Collection<Tag> tags) {
    return tags.stream()
        .map(tag -> tag.getName())
        .collect(Collectors.toCollection(LinkedHashSet<String>::new));
  }
  
  public static Set<String> splitStrings(String input) {
    // Splits on runs of spaces, commas or semicolons, lowercases with the root locale and drops
    // empty pieces. For example, " Fire, smoke;;FIRE" gives {fire, smoke}.
    return Stream.of(input.split("[ ,;]+"))
        .map((s) -> s.trim().toLowerCase(Locale.ROOT))
        .filter((s) -> !s.isEmpty())
        .collect(Collectors.toCollection(LinkedHashSet<String>::new));
  }

}
