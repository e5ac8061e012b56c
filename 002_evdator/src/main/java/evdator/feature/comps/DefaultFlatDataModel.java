package evdator.feature.comps;

import melvotra.util.IPropertySet;

import evdator.data.PropProvider;
import evdator.data.RestorableProperties;
import evdator.data.EvdatorData;

/**
 * Data model for a flat RestorableProperties set stored under d_guid, with defaults taken from the
 * PropProvider for the given class.
 */
public final class DefaultFlatDataModel implements IDataModel
{
    private final String d_guid;
    private final PropProvider d_propProvider;

    /**
     * Contains all the props specified by the property provider when it was
     * created; these are also used in the init and reset method.
     *
     * @param guid identifies the data guid under which the object is added in the
     * evdator data object.
     * @param propClazz class whose properties are provided.
     */
    public DefaultFlatDataModel (String guid, Class<?> propClazz)
    {
        this.d_guid = guid;
        this.d_propProvider = new PropProvider(propClazz);
    }

    //
    // --- Convenience properties
    //

    public RestorableProperties getProps (EvdatorData vd)
        {return (RestorableProperties) vd.getComponentData(this.d_guid);}

    //
    // --- DataMgr
    //

    @Override
    public void init (EvdatorData vd)
    {
        vd.setComponentData(this.d_guid, new RestorableProperties());

        // reset resets properties to defaults...
        this.reset(vd);
    }

    @Override
    public void reset (EvdatorData vd)
    {
        RestorableProperties props = (RestorableProperties) vd.getComponentData(
            this.d_guid);
        // Updates are paused so that clearing and refilling the defaults is not reported one
        // property at a time.
        props.pauseUpdates();
        props.clear();

        for (IPropertySet.Prop p : this.d_propProvider.ALL_PROPS)
            props.set(p, p.defVal);

        props.resumeUpdates();
    }

    @Override
    public void loadFrom (EvdatorData src, EvdatorData dest)
    {
        // perform the restoration
        final RestorableProperties srcProps = (RestorableProperties) src
            .getComponentData(this.d_guid);
        final RestorableProperties destProps = (RestorableProperties) dest
            .getComponentData(this.d_guid);
        destProps.pauseUpdates();

        // restore the properties from scratch, then merge in the source
        this.reset(dest);
        // Reset runs first, so any property absent from the source keeps its default value.
        destProps.merge(srcProps);
        dest.setComponentData(this.d_guid, destProps);
        destProps.resumeUpdates();
    }
}
