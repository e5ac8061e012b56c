/*
 * Provides a menu action that replaces the selection with the objects that reference whatever is
 * currently selected. The action registers with SelectionObserver for IMerlinObj selection
 * changes. update enables it only while the selection is exclusive to the classes listed in
 * Dependencies.Type. run combines the flags of the dependency types that are present, asks
 * Dependencies for references whose targets are selected, and selects their sources as one
 * undoable step.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.util.Dependencies;

/**
 * Select objects that reference a selected object.
 */
public class SelectReferencing  extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook( new SelectReferencing(), Intl.intl("Select Referencing Objects") );


    public SelectReferencing() {
        SelectionObserver.add( this, IMerlinObj.class );
        // The events argument is not read by update, so passing null simply sets the initial
        // enabled state.
        update(null);
    }

    @Override
    public void update( Events events ) {
        EvdatorData md = (EvdatorApp.getApp()).getData();

        // The class list is rebuilt on every update from each Dependencies.Type mtype, then turned
        // into a Class array for isExclusive.
        List<Class<?>> types = new ArrayList<>();
        for( Dependencies.Type type : Dependencies.Type.values() )
            types.add( type.mtype );
        this.setEnabled( md.selection.isExclusive(theUtil.toArray(types,Class.class)) );
    }

    @Override
    public void run( EvdatorApp app, EvdatorData md ) {
        try( EvdatorData.WriteLock lock = md.lockWrite() ) {
            Undo.begin( Intl.intl("Select Referencing Objects") );
            // This is a bitmask: each type with at least one selected object (checked deeply) ORs
            // in its flag, and the result is the mask passed to getObjReferences.
            int types = 0;
            for( Dependencies.Type type : Dependencies.Type.values() )
                if( !md.selection.isDeepEmpty( type.mtype ) )
                    types |= type.flag;

            // Only the source of each reported reference is kept, so a source that references
            // several selected targets is collected into this set rather than listed per target.
            Set<IMerlinObj> referencing = new LinkedIdentityHashSet();
            Dependencies.getObjReferences( md, types, obj -> md.selection.isSelected(obj), (src,target) -> referencing.add(src) );

            // The selection-restore entry must be recorded before the selection is replaced, so
            // undo brings back the original selection.
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set( referencing );

            Undo.end( md );
        }
    }
}
