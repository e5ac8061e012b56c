package eltabex.gui;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tags.TagsUtil;

import melvotra.gui.guiTextField;
import melvotra.util.CompositeTask;
import melvotra.util.Task;

/**
 * Wraps a tag editor field
 */
public class TagEditor
{
    /**
     * Shown when the edited objects do not all carry the same tag set.
     */
    private static final String s_mixedLbl = Intl.intl("<mixed>");
    
    private final guiTextField d_editorField = new guiTextField("");


    /**
     * Gets the underlying field
     * @return Non-null editor
     */
    public guiTextField getEditor()
    {
        return d_editorField;
    }
    
    /**
     * Initializes a tag editor using the tags of an object
     * @param editObj Object whose tags are edited
     */
    public void initTags(ITaggable editObj)
    {
        initTags(Collections.singleton(editObj));
    }
    
    /**
     * Initializes a tag editor using a set of tags
     * @param editObjs Objects whose tags are edited
     */
    public void initTags(Collection<ITaggable> editObjs)
    {
        // The field is cleared first, so an empty collection leaves it blank.
        d_editorField.setValue("");
        
        if (editObjs.isEmpty())
            return;
        
        // The first object's tags are the reference set. Any object whose set differs marks the
        // field as mixed.
        Set<Tag> refTags = editObjs.iterator().next().getTags();
        boolean isMixed = false;
        
        for (ITaggable obj : editObjs)
        {
            Set<Tag> objTags = obj.getTags();
            if (!objTags.equals(refTags))
            {
                isMixed = true;
                break;
            }
        }
        
        if (isMixed)
            d_editorField.setText(s_mixedLbl);
        else
            d_editorField.setText(TagsUtil.renderTagsAsString(TagsUtil.tagsToStrings(refTags)));
    }
    
    /**
     * Gets a tag update task 
     * @param pyMod EltaBex model
     * @param editObj Object whose tags are edited
     * @return Non-null task
     */
    public Task getUpdateTagsTask(PyroMod pyMod, ITaggable editObj)
    {
        return getUpdateTagsTask(pyMod, Collections.singleton(editObj));
    }
    
    /**
     * Gets a tag update task 
     * @param pyMod EltaBex model
     * @param editObjs Objects whose tags are edited
     * @return Non-null task
     */
    public Task getUpdateTagsTask(PyroMod pyMod, Collection<ITaggable> editObjs)
    {
        // Entered tags are split into a set, so repeated names collapse into one.
        Set<String>                              tagsEntered = TagsUtil.splitStrings(d_editorField.getText().trim());
        CompositeTask<PyroMod>                   compTask    = new CompositeTask<PyroMod>(pyMod);
        // The composite task is passed in so any tag work needed for the entered names is queued
        // in the same task as the assignment.
        Set<Tag>                                 assignTags  = TagsUtil.getTagsForStrings(compTask, pyMod.getTags(), tagsEntered);
        TagsUtil.queueEditTagsDirect(compTask, editObjs, assignTags);
        // The task is returned unexecuted, and the caller decides when to run it.
        return compTask;
    }
    
    /**
     * Clears the editor
     */
    public void clear()
    {
        d_editorField.setText("");
    }
}
