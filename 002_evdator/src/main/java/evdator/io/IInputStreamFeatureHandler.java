package evdator.io;

import melvotra.io.LegacyDictionary;
import melvotra.util.WarningReport;

import evdator.data.EvdatorData;

/**
 * The implementation of this interface will handle model changes as new model features are added.
 */
public interface IInputStreamFeatureHandler
{
    /**
     * Makes changes that will be applied on all files.
     * 
     * @param responseHandler
     *            The decision maker that may be queried.
     * @param warns
     *            The log of warnings that will be appended to.
     * @param vd
     *            The data object representing the file being loaded.
     * @return if there was an action taken
     */
    public default boolean applyAlwaysFirstUpdates(EvdatorOIS.DecisionMaker responseHandler, WarningReport warns, EvdatorData vd)
    {
        // By default nothing is changed and false is returned, so this handler does not mark the
        // data as modified.
        return false;
    }
    
    /**
     * Modify the model based on the major Evdator version that was just read passed.
     * 
     * @param changeVersion
     *            The major Evdator version corresponding to the modification in model design that just passed.
     * @param fileVersion
     *            The version of the file.
     * @param decisionMaker
     *            The decisionMaker object that may be queried.
     * @param changes
     *            The change tracker that will record changes made.
     * @param warns
     *            The log of warnings that will be appended to.
     * @param vd
     *            The data object representing the file being loaded.
     * @return if there is an action taken
     */
    public boolean applyVersionUpdates(int changeVersion, int fileVersion, EvdatorOIS.DecisionMaker decisionMaker,
            EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd);
    
    /**
     * Makes changes that will be applied on all files.
     * 
     * @param responseHandler
     *            The decision maker that may be queried.
     * @param warns
     *            The log of warnings that will be appended to.
     * @param vd
     *            The data object representing the file being loaded.
     * @return if there was an action taken
     */
    default boolean applyAlwaysPostUpdates(EvdatorOIS.DecisionMaker responseHandler, WarningReport warns, EvdatorData vd)
    {
        // This runs once, after the version updates for every version in Version have been
        // applied.
        return false;
    }
    
    /**
     * Registers old class names to new classes.
     * 
     * @param dict
     *            The legacy class dictionary. The implementation will use this class dictionary to map old class names to
     *            new class names.
     */
    default void registerLegacyClass(LegacyDictionary dict)
    {}
    
    /**
     * Whether the file format at this file version will need to be resolved by the feature handler.
     * 
     * @param vntsFileVersion
     *            The file version of the file being loaded.
     * @param obj
     *            The object from the legacy model file currently being read.
     * @return If this object will need to be resolved by the feature handler.
     */
    default boolean isResolveObject(int vntsFileVersion, Object obj)
    {
        // The default false means this handler never takes over an object. An override that
        // returns true must not overlap other handlers, because only one match is allowed.
        return false;
    }
    
    /**
     * Resolves the legacy object into a Merlin object.
     * 
     * @param obj
     *            The object from the legacy model file currently being read.
     * @return The resolved Merlin object.
     */
    default Object getResolveObject(Object obj)
    {
        // This is only called after isResolveObject returned true. The default hands the object
        // back unchanged.
        return obj;
    }
}
