package evdator;

import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.INameGenerator;
import evdator.data.EvdatorData;
import evdator.treeview.TVEntryPoint;

/**
 * Describes the basic interactions we want from an object that we can manipulate.
 * 
 * @param <T> The type of object that this represents.
 */
public class EntryPoint<T> {
    /** The class that can be interacted with through this EntryPoint. **/
    public final Class<T> clazz;

    /** Object that describes how to present objects of <code>clazz</code> in the tree view **/ 
    public final TVEntryPoint<T> tvEntryPoint;

    /**
     * Each field is a function given to the constructor. The public methods below call it with the
     * model data and unbox or rethrow its result.
     */
    private final Getter<T, Collection<? extends IMerlinObj>> getOtherDeleteObjs;
    private final Getter<T, T> getConflict;
    private final Action<T, Boolean, Object> delete;
    private final Action<T, Exception, Set<? extends IMerlinObj>> checkDelete;
    private final Getter<T, Boolean> isAutoDeleteGroup;

    private final Getter<T, Boolean> isVisible;
    private final Setter<T, Boolean> setVisible;
    private final Getter<T, Composite<? extends ICompElement>> getRootComposite;
    private final Getter<T, INameGenerator> getNameGenerator;
    private final Getter<T, Boolean> isIndexed;
    private final Getter<T, Boolean> isMovable;
    private final Getter<T, String> typeString;
    private final Getter<T, INameGroup> getUniqueNameGroup;
    private final Getter<T, Predicate<String>> getNameFormat;

    /** Common base of the function types used by this class. */
    public interface Func<T> { }

    /** A function that returns a value. */
    public interface Getter<T, ReturnT> extends Func<T> {
        ReturnT get(EvdatorData md, T obj);
    }
    
    /** A function that runs some action and may return a value. */
    public interface Action<T, ReturnT, ArgT> extends Func<T> {
        /**
         * obj is the target and arg an extra input. delete passes null, and checkDelete passes the
         * set of objects being deleted.
         */
        ReturnT perform(EvdatorData md, T obj, ArgT arg);
    }

    /** A function that sets a value. */
    public interface Setter<T, ArgT> extends Func<T> {
        void set(EvdatorData md, T obj, ArgT arg);
    }
    
    /** A function that asynchronously retrieves a value. This is intended for data that are slow 
     * to retrieve or compute (e.g. thumbnails). */
    public interface AsyncGetter<T, ReturnT> extends Func<T> {
        ReturnT get(EvdatorData md, T obj, Consumer<ReturnT> asyncRetrieved);
    }

    /** Interface for a group of names that must be unique */
    public interface INameGroup {
        /** Returns the container of the names that need to be unique */
        Collection<?> getSharedNameGroupObjs( EvdatorData vd );
    }
    
    /**
     * @param clazz the class of object that this helper represents
     * @param tvEntryPoint the interaction with the tree view
     * @param checkDelete Returns an exception when the object cannot be deleted, otherwise null.
     * @param getOtherDeleteObjs Returns other objects to delete along with the object.
     * @param getConflict Get a conflict with the designated object among its peers or null for
     *        no conflict.
     * @param delete Removes the indicated object from parent containers.
     * @param isAutoDeleteGroup true when deleting the object can result in further automatic deletions.
     * @param isVisible Is the object currently drawn/visible?
     * @param setVisible Set the object's visibility.
     * @param getRootComposite Composite that describes the hierarchy of objects in a 3D view
     */
    public EntryPoint( final Class<T> clazz, final TVEntryPoint<T> tvEntryPoint,
                       final Action<T, Exception, Set<? extends IMerlinObj>> checkDelete,
                       final Getter<T, Collection<? extends IMerlinObj>> getOtherDeleteObjs,
                       final Getter<T, T> getConflict,
                       final Action<T, Boolean, Object> delete, final Getter<T, Boolean> isAutoDeleteGroup,
                       final Getter<T, Boolean> isVisible, final Setter<T, Boolean> setVisible,
                       final Getter<T, Composite<? extends ICompElement>> getRootComposite,
                       final Getter<T, INameGenerator> getNameGenerator, final Getter<T, Boolean> isIndexed,
                       final Getter<T, Boolean> isMovable, final Getter<T, String> typeString,
                       final Getter<T, INameGroup> getUniqueNameGroup,
                       final Getter<T, Predicate<String>> getNameFormat ) {
        // Every function is stored as given and none is checked for null, so a missing one fails
        // only when its method is first called.
        this.clazz = clazz;
        this.tvEntryPoint = tvEntryPoint;
        this.checkDelete = checkDelete;
        this.getOtherDeleteObjs = getOtherDeleteObjs;

        this.getConflict = getConflict;
        this.delete = delete;
        this.isAutoDeleteGroup = isAutoDeleteGroup;

        this.isVisible = isVisible;
        this.setVisible = setVisible;
        this.getRootComposite = getRootComposite;
        this.getNameGenerator = getNameGenerator;
        this.isIndexed = isIndexed;
        this.isMovable = isMovable;
        this.typeString = typeString;
        this.getUniqueNameGroup = getUniqueNameGroup;
        this.getNameFormat = getNameFormat;
    }

    /** Check to see if the indicated object can be deleted. If it cannot, throw an exception. */
    public void checkDelete( EvdatorData md, T obj, Set<? extends IMerlinObj> delObjs ) throws Exception {
        // A non-null result means the delete is refused. The returned exception is thrown as it
        // is, not wrapped.
        Exception exp = checkDelete.perform(md, obj, delObjs);
        if (exp != null) {
            throw exp;
        }
    }

    /** Adds the other objects to delete along with <code>obj</code> to <code>otherObjs</code>. */
    public void getOtherDeleteObjs( EvdatorData md, Set<IMerlinObj> otherObjs, T obj ) {
        // Adding to a Set keeps objects that are already listed from appearing twice. The getter
        // must return a collection, even an empty one, because addAll does not accept null.
        Collection<? extends IMerlinObj> others = getOtherDeleteObjs.get(md, obj);
        otherObjs.addAll( others );
    }

    /** Get a conflict with the designated object among its peers or null for no conflict. */
    public T getConflict(EvdatorData md, T comparable) {
        return getConflict.get(md, comparable);
    }

    /** Removes the indicated object from parent containers. */
    public boolean delete(EvdatorData md, T obj) {
        // delete functions always receive null as arg here. The Boolean result is unboxed, so it
        // must never be null.
        return delete.perform(md, obj, null).booleanValue();
    }

    /**
     * @return true when deleting the object can result in further automatic deletions.
     */
    public boolean isAutoDeleteGroup(EvdatorData md, T obj) { return isAutoDeleteGroup.get(md, obj).booleanValue(); }

    /**
     * Like the other Boolean getters here, the result is unboxed, so the supplied function must
     * return non-null.
     */
    public boolean isIndexed( EvdatorData md, T obj ) {
        return isIndexed.get(md, obj).booleanValue();
    }
    
    /**
     * The result is unboxed, so the supplied function must return non-null.
     */
    public boolean isMovable( EvdatorData md, T obj ) {
        return isMovable.get(md, obj).booleanValue();
    }
    
    public String getTypeString( EvdatorData md, T obj ) {
        return typeString.get(md, obj);
    }
    
    /** Returns object that holds the set of object names which must be unique */
    public INameGroup getUniqueNameGroup( EvdatorData vd, T obj ) {
        return getUniqueNameGroup.get(vd, obj);
    }
    
    /**
     * Returns the predicate supplied for this object, unchanged.
     */
    public Predicate<String> getNameFormat(EvdatorData vd, T obj) {
        return getNameFormat.get(vd, obj);
    }

    /** Is the object currently drawn/visible? **/
    public boolean isVisible(EvdatorData md, T obj) { return isVisible.get(md, obj).booleanValue(); }

    /** Set the object's visibility. **/
    public void setVisible(EvdatorData md, T obj, boolean visible) { setVisible.set(md, obj, Boolean.valueOf(visible)); }
    
    /**
     * Returns the composite ({@link Composite}) for this object that describes
     * how its child elements are to be manipulated in 3d
     */
    public Composite<? extends ICompElement> getRootComposite(EvdatorData md, T obj) {
        return getRootComposite.get(md, obj);
    }

    /** Provides the name generator for this object **/
    public INameGenerator getNameGenerator(EvdatorData md, T obj) {
        return getNameGenerator.get(md, obj);
    }
}
