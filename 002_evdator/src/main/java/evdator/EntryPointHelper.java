/*
 * Gathers the per-class functions that describe how objects of one type are named, shown in the
 * tree view, deleted, drawn and checked for name conflicts, and hands the helper to
 * EntryPointFactory. A caller constructs it with the class, assigns the function fields that
 * apply, and then calls register; any field never assigned stays null.
 */
package evdator;

import java.awt.Font;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.Icon;

import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.INameGenerator;
import evdator.data.schematics.SimError;

/**
 * Builder that collects the functions describing an EntryPoint and registers them with the
 * EntryPointFactory.
 */
public class EntryPointHelper<T> {
    public EntryPoint.Getter<T, Collection<? extends SimError>> getErrors;
    public EntryPoint.Getter<T, Collection<? extends SimError>> getRuntimeErrors;
    public EntryPoint.Getter<T, String> getName;
    public EntryPoint.Setter<T, String> setName;
    public EntryPoint.Getter<T, Boolean> canRename;
    public EntryPoint.AsyncGetter<T, Icon> getIcon;
    public EntryPoint.Getter<T, String> getType;
    public EntryPoint.Getter<T, Font> getBaseFont;
    public EntryPoint.Getter<T, Boolean> isVisible;
    public EntryPoint.Getter<T, Boolean> isEnabled;
    public EntryPoint.Getter<T, Boolean> getForcedAutoexpand;
    public EntryPoint.Getter<T, Boolean> isLeaf;
    public EntryPoint.Getter<T, Collection<?>> getChildren;
    public EntryPoint.Getter<T, Object> getParent;
    /**
     * EntryPoint.getOtherDeleteObjs passes this result straight to addAll, so it should return an
     * empty collection rather than null.
     */
    public EntryPoint.Getter<T, Collection<? extends IMerlinObj>> getOtherDeleteObjs;
    public EntryPoint.Getter<T, T> getConflict;
    /**
     * EntryPoint.delete calls this with a null argument and unboxes the returned Boolean, so it
     * must not return null.
     */
    public EntryPoint.Action<T, Boolean, Object> delete;
    /**
     * Returns null when the object may be deleted; EntryPoint.checkDelete throws whatever
     * exception this returns.
     */
    public EntryPoint.Action<T, Exception, Set<? extends IMerlinObj>> checkDelete;
    public EntryPoint.Getter<T, Boolean> isAutoDeleteGroup;
    public EntryPoint.Setter<T, Boolean> setVisible;
    public EntryPoint.Getter<T, Composite<? extends ICompElement>> getRootComposite;
    public EntryPoint.Getter<T, INameGenerator> getNameGenerator;
    public EntryPoint.Getter<T, EntryPoint.INameGroup> getNameGroup;
    public EntryPoint.Getter<T, Predicate<String>> getNameFormat;
    public EntryPoint.Getter<T, Boolean> isIndexed;
    public EntryPoint.Getter<T, Boolean> isMovable;
    public final Class<T> type;
    
    public EntryPointHelper(Class<T> type) {
        this.type = type;
    }
    
    public void register() {
        EntryPointFactory.register( this );
    }
}
