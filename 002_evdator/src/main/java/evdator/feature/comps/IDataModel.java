package evdator.feature.comps;

import melvotra.util.GroupedSequence;

import evdator.data.EvdatorData;

/**
 * Responsible for defining the data techniques for exchanging data between
 * objects of the same type.
 */
public interface IDataModel {
    /**
     * initializes the default state before the first use.
     *
     * @param vd to access the application data.
     */
    public abstract void init (EvdatorData vd);
    
    /**
     * Resets the data as if no interaction had taken place.
     * 
     * @param vd to access the application data.
     */
    public abstract void reset(EvdatorData vd);
    
    /**
     * Implied a clean destination object, this method initializes the fields of
     * all components in the destination based on the values in the source.
     * 
     * @param src
     * @param dest
     */
    public abstract void loadFrom(EvdatorData src, EvdatorData dest);
    
    /**
     * add one or more tree roots to the solution, if that root is supposed to
     * be appear in the tree.
     * 
     * @param vd to access the application data.
     */
    public default void addTreeRoots(EvdatorData vd, GroupedSequence roots) {};
    
    /**
     * for objects whose EPs change over time, it may be necessary that the
     * mapping for newly created objects is re-established. This method is called
     * whenever the document changes, and allows a component to register all
     * EP-object mappings.
     */
    public default void registerEntryPointData() {};
}
