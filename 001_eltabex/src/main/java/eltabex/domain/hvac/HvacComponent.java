package eltabex.domain.hvac;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.evac.MultiKeyReplTask;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.util.Util;

import melvotra.util.EmptyTask;
import melvotra.util.Task;
import melvotra.util.theUtil;

public abstract class HvacComponent extends NamedPyroObject
        implements IDirectDependent, ICustomFDSPropsContainer, ITaggable
{
    static final long serialVersionUID = 1L;

    /**
     * Property values may be other objects or collections of them. These become weak dependencies
     * in addDep and are swapped in taskReplaceDep.
     */
    protected Map<String, Object> d_props;
    
    private String d_desc = null;
    private CustomFDSProps d_customFDSProps;
    
    private Set<Tag> d_tags;

    
    protected HvacComponent(final String id)
    {
        super(id);
        d_props = new HashMap<String, Object>();
        d_customFDSProps = CustomFDSProps.EMPTY;
        // This empty set cannot be modified. Change tags by replacing the whole set with setTags,
        // not by adding to the returned set.
        d_tags = Collections.emptySet();
    }
    
    
    /**
     * Set description
     * @param text The description to set
     */
    public void setDesc(final String text)
    {
        if (theUtil.equal(text, d_desc))
        {
            return;
        }

        d_desc = text;
        this.changedEvt();
    }

    /**
     * Get the description
     * @return The description
     */
    public String getDesc()
    {
        return d_desc;
    }

    /**
     * Check if a property is defined
     * @param key The property key
     * @return True if defined, false otherwise
     */
    public boolean isPropDefined(String key)
    {
        // "ID" is never a property key. The id is passed to the superclass instead. This is
        // checked only when assertions are enabled.
        assert ! "ID".equals(key); //$NON-NLS-1$
        
        return d_props.containsKey(key);
    }

    /**
     * Get a property
     * @param key The property key
     * @return the property value (maybe null)
     */
    public Object getProp(String key)
    {
        assert ! "ID".equals(key); //$NON-NLS-1$
        
        return d_props.get(key);
    }

    /**
     * Set a property
     * @param key The property key
     * @param value The value
     */
    public void setProp(String key, Object value)
    {
        assert ! "ID".equals(key); //$NON-NLS-1$
        
        // Unlike setDesc, this fires a change event even when the value has not changed.
        d_props.put(key, value);
        changedEvt();
    }

    
    /**
     * Get a set of custom FDS record types that this object will write to the FDS file
     * @param outRecTypes Updated with the custom FDS record type names
     */
    @Override
    public void getCustomFDSTypes(Collection<String> outRecTypes)
    {
        outRecTypes.add("HVAC"); //$NON-NLS-1$
    }
    
    /**
     * Get the values for parameters for the custom FDS record type
     * @param recType The custom FDS record type
     * @return the values for parameters for the custom FDS type
     */
    @Override
    public CustomFDSProps getCustomFDSProps(String recType)
    {
        // recType is ignored here. A single set of values serves "HVAC", the only type reported by
        // getCustomFDSTypes.
        return d_customFDSProps;
    }

    /**
     * Set the parameters and value pairs for a custom FDS record type.
     * @param recType The custom FDS record type
     * @param values The parameters and value pairs to set
     */
    @Override
    public void setCustomFDSProps(String recType, CustomFDSProps values)
    {
        // recType is ignored, so the values for every record type are replaced.
        d_customFDSProps = values;
        changedEvt();
    }

    @Override
    public Set<Tag> getTags()
    {
        return d_tags;
    }

    @Override
    public void setTags(Set<Tag> tags)
    {
        d_tags = tags;
        changedEvt();
    }
    
    /*============================================================
     * IDirectDependent implementation
     */

    /* (non-Javadoc)
     * @see eltabex.domain.dependencies.IDirectDependent#takeDepSnapshot(eltabex.domain.dependencies.DepList)
     */
    @Override
    public void takeDepSnapshot(DepList deps)
    {
        ITaggable.addTagsToDepSnapshot(this, deps);
    }
    
    /**
     * Remove replacements that would make it impossible to remove the old object
     * (e.g. removing old dep means you can't replace with itself).
     * @param old The object to remove
     * @param objs The putative replacements
     */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
    {
        ITaggable.removeInvalidTagReplacements(old, objs);
    }

    /**
     * Replace one dependency with another
     * @param  old           The dependent to remove
     * @param  replacement   The dependent to replace with
     * @return The edit task to replace the dep
     */
    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        Task tagReplace = ITaggable.taskReplaceTagDep(old, replacement, this);
        // A tag replacement takes priority. When it yields a real task, the properties are not
        // scanned.
        if (tagReplace != EmptyTask.INSTANCE)
        {
            return tagReplace;
        }
        
        // Otherwise the old object is replaced wherever it appears among the property values.
        return new MultiKeyReplTask(this, d_props, old, replacement);
    }

    /**
     * Update one dependency.  A no-op here.
     * @param  dep           The dep that changed
     * @param  changes       The changes to cause the update
     * @return An empty task
     */
    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
    {
        return EmptyTask.INSTANCE;
    }

    protected void addDep(DepList deps, String key)
    {
        Object obj = getProp(key);
        if (obj instanceof IPyroObject)
        {
            // A null or any other kind of value fails both checks and adds no dependency.
            deps.add(DLink.WEAK, (IPyroObject) obj);
        }
        else if (obj instanceof Collection)
        {
            deps.add(DLink.WEAK, (Collection<IPyroObject>) obj);
        }
    }
    
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Streams without these fields leave them null. Restoring the defaults keeps getters and
        // equals free of null.
        if (d_customFDSProps == null)
        {
            d_customFDSProps = CustomFDSProps.EMPTY;
        }
        if (d_tags == null)
        {
            d_tags = Collections.emptySet();
        }
    }

    
    @Override
    public Object clone()
    {
        HvacComponent clone = (HvacComponent) super.clone();
        // Only the map is copied, so setProp on the clone leaves the original untouched. The
        // values and the tag set are still shared.
        clone.d_props = (Map<String, Object>)((HashMap<String, Object>)d_props).clone();
        return clone;
    }

    
    @Override
    public boolean equals(Object v)
    {
        // Tags are compared with Util.identitySetsEqual rather than with equals.
        return     v instanceof HvacComponent &&
            super.equals(v) &&
            this.d_props.equals(((HvacComponent)v).d_props) &&
            this.d_customFDSProps.equals(((HvacComponent)v).getCustomFDSProps()) &&
            Util.identitySetsEqual(this.getTags(), ((HvacComponent)v).getTags());
    }
}
