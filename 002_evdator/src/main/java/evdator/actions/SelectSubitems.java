/*
 * Provides an undoable action that replaces the selection with the deep members of every selected
 * Composite. It listens for Composite selection changes through SelectionObserver and is enabled
 * only while at least one Composite is selected, checked deeply.
 */
package evdator.actions;

import java.util.Collection;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.EvdatorData;

public class SelectSubitems  extends AMerlinOp  implements IEventObserver {


    public static final UIHook UI_HOOK = new UIHook( new SelectSubitems(), Intl.intl("Select Subitems") );


    public SelectSubitems() {
        SelectionObserver.add( this, Composite.class );
        this.update();
    }

    @Override
    public void update( Events events ) {
        this.update();
    }
    private void update() {
        EvdatorData md = (EvdatorApp.getApp()).getData();
        this.setEnabled( !md.selection.isDeepEmpty(Composite.class) );
    }

    @Override
    public void run( EvdatorApp app, EvdatorData md ) {
        try( EvdatorData.WriteLock lock = md.lockWrite() ) {
            Undo.begin( Intl.intl("Select Subitems") );

            // The selected composites are fetched before clear() empties the selection, and the
            // loop below walks this collection.
            Collection<Composite> selObjs = md.selection.getSelected(Composite.class);
            Undo.insertUndoEntry_restoreSelection(md);

            md.selection.clear();
            // Members of all composites accumulate through selectAll. A composite is re-selected
            // only if it appears among some composite's deep members.
            for( Composite<?> selObj : selObjs )
                md.selection.selectAll( selObj.getDeepMembers() );

            Undo.end( md );
        }
    }
}
