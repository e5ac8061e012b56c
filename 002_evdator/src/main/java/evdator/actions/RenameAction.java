/*
 * Renames selected named objects, either through a rename dialog (run) or directly to one given
 * name (rename). An object qualifies only when its entry point allows renaming, and the action is
 * enabled only while one does. Both paths validate names through the same hierarchy-aware
 * callback, drop objects that get no new name, and apply the rest with a RenameOp inside one
 * Undo.begin/Undo.end block. RenameOp captures the old names at construction, and the reversed
 * clone stored for undo restores them.
 */
package evdator.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import melvotra.gui.RenameDialog;
import melvotra.gui.guiDialog;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IFilteredCollection;
import melvotra.util.Pair;
import melvotra.util.theUtil;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.INamed;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.util.MerlinUtil;

public class RenameAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(
            new RenameAction(),
            Intl.intl("&Rename...,-,Rename selected objects"));
            
    /**
     * Every default keyword except results id and selection index; this callback does not supply
     * results ids.
     */
    private final static EnumSet<RenameDialog.DefaultKeywordOpts> s_allowedKeywords =
            EnumSet.complementOf(EnumSet.of(
                    RenameDialog.DefaultKeywordOpts.RESULTS_ID,
                    RenameDialog.DefaultKeywordOpts.SELECTION_IX));
    
    public RenameAction() {
        SelectionObserver.add(this, INamed.class);
        this.update(null);
    }

    @Override
    public void run(EvdatorApp app, EvdatorData vd) {
        Collection<INamed> objs = getRenameObjs(vd);
        assert !objs.isEmpty();
        // The array fixes the order that generateNames and the index loop below rely on: the name
        // at index i belongs to namedArr[i].
        INamed[] namedArr = (INamed[]) theUtil.toArray(objs, INamed.class);
        
        RenameDialog.ICallback<INamed> callback = getRenameCallback(vd);
        
        List<RenameDialog.KeywordInfo<INamed>> keywords =
                RenameDialog.getDefaultKeywords(callback, objs, s_allowedKeywords);
        
        // Dialog:
        RenameDialog<INamed> dlg = new RenameDialog<>(
                app.getActiveFrame(),
                callback,
                keywords,
                objs);
        
        // Any close other than OK leaves every name unchanged.
        if( dlg.doModal() != guiDialog.OK ) {
            return;
        }       
        
        final List<String> newNames = dlg.generateNames(namedArr);
        if( newNames.isEmpty() ) {
            return;
        }
        try (EvdatorData.WriteLock lock = vd.lockWrite()) {            
            assert newNames.size() == namedArr.length;
            // A null name marks an object that keeps its name. Pairing by index before filtering
            // keeps each name with its object; names [A, null, C] for objects [x, y, z] give x to
            // A and z to C.
            List<Pair<INamed,String>> entries = IntStream.range(0, namedArr.length)
                    .filter(i -> newNames.get(i) != null) // skip objects without a new name
                    .mapToObj(i -> new Pair<>(namedArr[i],newNames.get(i)))
                    .toList();
                    
            List<INamed> filteredToRename = entries.stream()
                    .map(e -> e.v1)
                    .toList();
            List<String> filteredNewNames = entries.stream()
                    .map(e -> e.v2)
                    .toList();
                    
            renameImpl(vd, filteredToRename, filteredNewNames);
        }
    }
    
    /**
     * 
     * @param vd  necessary for undo and notifying observers of changes.
     */
    private static void renameImpl(EvdatorData vd, List<? extends INamed> objs, List<String> newNames) {
        // Returning before Undo.begin means no undo block is opened when every object was skipped.
        if( objs.isEmpty() ) return;
        
        Undo.begin(Intl.intl("Rename"));
        
        // With ascend set to true, perform applies the new names, and the reverse op inserted next
        // restores the captured old names.
        RenameOp op = new RenameOp(objs, newNames, true);
        op.perform();
        
        Undo.insertEntry(vd, op.getReverseOp());
        
        Undo.end(vd);
    }

    private static RenameDialog.ICallback<INamed> getRenameCallback(EvdatorData vd) {
        return new RenameDialog.ICallback<INamed>() {
            @Override
            public Object getRoot(INamed obj) {
                // The root is the second element of the object's hierarchy path, or null when
                // there is no path or it has fewer than two entries.
                Object[] path = vd.hierarchy.getPath(obj);
                return path != null && path.length >= 2 ? path[1] : null;
            }

            public Object getParent(Object obj) {
                return vd.hierarchy.getParent(obj);
            }

            public List<Object> getChildren(Object obj) {
                return vd.hierarchy.getChildren(obj).stream().toList();
            }

            public List<Object> flattenHierarchy(Object obj) {
                return MerlinUtil.flatten(vd.hierarchy.getChildren(obj)).stream().toList();
            }

            public String getName(Object obj) {
                return MerlinUtil.getName(obj);
            }

            @Override
            public String getTypeString(INamed obj) {
                return EntryPointFactory.get(obj).getTypeString(vd, obj);
            }

            @Override
            public OptionalLong getResultsId(INamed obj) {
                // Results ids are left out of s_allowedKeywords, so this is not expected to be
                // called.
                assert false;
                return OptionalLong.empty();
            }
            
            @Override
            public Predicate<String> getNameValidator(INamed obj) {
                return EntryPointFactory.get(obj).getNameFormat(vd, obj);
            }
            
            @Override
            public Object getUniqueNameGroup(INamed obj) {
                return EntryPointFactory.get(obj).getUniqueNameGroup(vd, obj);
            }

            // Members are listed only for groups that are an EntryPoint.INameGroup; any other
            // group gives an empty list.
            public Collection<?> getGroupObjs(Object group) {
                if( group instanceof EntryPoint.INameGroup ) {
                    return ((EntryPoint.INameGroup) group).getSharedNameGroupObjs(vd);
                }
                return Collections.emptyList();
            }
        };
    }
    
    /**
     * 
     * @param objs names will be ignored.
     */
    public static boolean rename(EvdatorData md, Window parent, Collection<? extends INamed> objs, String newName) {
        // Returns true only when every object was renamed; an empty input counts as success with
        // no undo step.
        if( objs.isEmpty() ) return true;
        
        // Every object is offered the same newName; the validator gives a name or null per object,
        // and an empty result ends with false.
        Optional<Function<? super INamed,String>> validatedResult =
                RenameDialog.validateNames(parent, getRenameCallback(md), objs, o -> newName);
        if( validatedResult.isEmpty() ) {
            return false;
        }
        Function<? super INamed,String> namesFunc = validatedResult.get();
        // Objects mapped to a null name are left out of the rename.
        IFilteredCollection<? extends INamed> renObjs = theUtil.filter(objs, o -> namesFunc.apply(o) != null);
        if( renObjs.isEmpty() ) {
            return false;
        }
        List<String> newNames = renObjs.stream()
                .map(namesFunc)
                .toList();
        
        Undo.begin(Intl.intl("Rename"));
        
        RenameOp op = new RenameOp(
                new ArrayList<>(renObjs),
                newNames,
                true);
        op.perform();
        
        Undo.insertEntry(md, op.getReverseOp());
        
        Undo.end(md);
        // False here means some objects kept their old names while the others were renamed.
        return renObjs.size() == objs.size();
    }
    
    /**
     * One undoable rename of a list of objects: ascending applies d_newNames front to back, and
     * descending restores d_oldNames back to front. The object and name lists are stored as given,
     * and clones share them.
     */
    private static class RenameOp implements Undo.UndoOp, Cloneable {
        private final List<? extends INamed> d_objs;
        
        private final List<String> d_oldNames;
        private final List<String> d_newNames;
        
        private boolean d_ascend;
        
        // Restore processes the objects in reverse order from the forward.
        
        public RenameOp(List<? extends INamed> objs,
                List<String> newNames,
                boolean ascend) {
            d_objs = objs;
            d_oldNames = new ArrayList<>(objs.size());
            for( INamed obj : objs ) {
                // Floors record getBaseName as the old name, so undo restores the base name
                // through setName.
                if( obj instanceof Floor ) {
                    d_oldNames.add( ((Floor)obj).getBaseName());
                } else {
                    d_oldNames.add(obj.getName());
                }
            }
            d_newNames = newNames;
            d_ascend = ascend;
        }
        
        private Undo.UndoOp getReverseOp() {
            try {
                // The shallow clone shares all three lists; only the direction flag is flipped.
                RenameOp clone = (RenameOp) this.clone();
                clone.d_ascend = !clone.d_ascend;
                return clone;
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
        
        @Override
        public Undo.UndoOp perform() {
            // The reverse op is taken before renaming, so each perform returns an op that runs the
            // opposite direction.
            Undo.UndoOp undo = getReverseOp();
            
            if( d_ascend ) {
                for( int m=0; m<d_objs.size(); m++ ) {
                    INamed obj = d_objs.get(m);
                    obj.setName(d_newNames.get(m));
                }                
            } else {
                for( int m=d_objs.size()-1; m>=0; m-- ) {
                    INamed obj = d_objs.get(m);
                    String oldName = d_oldNames.get(m);
                    obj.setName(oldName);
                }                
            }
            
            return undo;
        }
        
        @Override
        public boolean isMajor() { return true; }
    }
    
    private static Collection<INamed> getRenameObjs(EvdatorData md) {
        // Only selected objects whose entry point allows renaming count, both for enabling the
        // action and for the dialog.
        return md.selection.get(INamed.class, n->EntryPointFactory.get(n).tvEntryPoint.canRename(md, n));
    }
    
    @Override
    public void update(Events events) {
    	// The constructor calls update with null events, so the app must already exist when
    	// UI_HOOK is created; otherwise requireNonNull throws.
    	EvdatorApp app = Objects.requireNonNull(EvdatorApp.getApp());
    	EvdatorData data = app.getData();
        
        this.setEnabled(!getRenameObjs(data).isEmpty());
    }
}
