/*
 * Makes one floor the active level. It records undo entries for the floors composite and every
 * floor, marks the floor active, and shows it while hiding the floors composite. If the floor
 * option is on, it also shows the floor beneath. The menu action is enabled only when the
 * selection is exactly one Floor. setActiveFloor wraps the same work in an operation run through
 * UIHook. setActiveFloor2 is the shared body and expects the write lock to be held already.
 * getFloorBelow treats the previous entry of the flattened floor list as the floor below.
 */
package evdator.actions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorOptions;

/** Sets a floor as the active floor. */
public class SetActiveFloor extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook( new SetActiveFloor(), Intl.intl("Set as Active Level") );



    public SetActiveFloor() {
        // The action registers for Object.class because enabling depends on the whole selection,
        // not only on floors.
        SelectionObserver.add( this, Object.class );
        update( null );
    }
    @Override
    public void update( Events events ) {
        EvdatorData md = (EvdatorApp.getApp()).getData();
        Set<Object> sel = md.selection.getSelected(Object.class);
        // Selecting a Floor together with any other object disables the action.
        setEnabled( sel.size()==1 && sel.iterator().next() instanceof Floor );
    }

    @Override
    public void run( EvdatorApp app, EvdatorData md ) {
        try( EvdatorData.WriteLock lock = md.lockWrite() ) {
            Collection<Floor> selFloors = md.selection.getSelected(Floor.class);
            // This guards against a selection with no floor by the time the action runs. In that
            // case it returns before any undo step is opened.
            if( selFloors.isEmpty() )
                return;
            Floor floor = selFloors.iterator().next();
            setActiveFloor2(md, floor);
        }
    }

    /**
     * Sets a floor to be the "active" floor.
     * That is, the floor is made visible, the floor composite is made invisible,
     * and, if enabled in the floor options, the floor beneath (if any) is made visible.
     * @param c  This will be passed to {@link UIHook#run(java.awt.Component, java.lang.String, evdator.actions.IMerlinOp, int) }. May be null.
     */
    public static void setActiveFloor( Component c, Floor floor ) {
        AMerlinOp op = new AMerlinOp() {
            @Override public void run( EvdatorApp app, EvdatorData md ) {
                try( EvdatorData.WriteLock lock = md.lockWrite() ) {
                    setActiveFloor2( md, floor );
                }
            }
        };
        // The anonymous operation captures floor and takes the write lock itself before calling
        // setActiveFloor2.
        UIHook.run( c, "SetActiveFloor.setActiveFloor", op, 0 );
    }
    /** Called with locks held. */
    public static void setActiveFloor2( EvdatorData md, Floor floor ) {
        Undo.begin( Intl.intl("Change Level") );
        // Both the composite and a set of all its floors are saved before setActive and the
        // visibility change, so one undo restores both.
        Undo.insertUndoEntry_restore( md, md.floors );
        Set<Floor> allFloors = new LinkedIdentityHashSet( md.floors.getMembers(Floor.class) );
        Undo.insertUndoEntry_restore(md, allFloors);
        md.floors.setActive( floor );
        // Only the floors composite itself is hidden. The individual floors to show are passed
        // separately in toShow.
        List<?> toHide = Arrays.asList( md.floors );
        List<Floor> toShow = new ArrayList();
        toShow.add( floor );
        if( md.floorOptions.get(FloorOptions.SHOW_LOWER_FLOOR) )
            getFloorBelow( md, floor ).ifPresent( toShow::add );
        Visibility.setVisibility( md, toShow, toHide, true );
        Undo.end( md );
    }


    public static Optional<Floor> getFloorBelow( EvdatorData md, Floor floor ) {
        // For example, if the flattened order is [F0, F1, F2], F2 has ix 2 and F1 is returned. F0
        // (ix 0), or a floor not in the list (ix -1), yields empty.
        List<Floor> floors = new ArrayList( md.floors.flatten(Floor.class) );
        int ix = floors.indexOf( floor );
        if( ix > 0 ) {
            Floor prev = floors.get( ix - 1 );
            return Optional.of( prev );
        } else {
            return Optional.empty();
        }
    }
    /**
     * Shows or hides only the floor below, if there is one. It opens no undo step of its own and
     * passes false as the final visibility flag, unlike setActiveFloor2.
     */
    public static void setFloorBelowVisible( EvdatorData md, Floor floor, boolean visible ) {
        getFloorBelow( md, floor ).ifPresent( below -> {
            Collection<?> coll = Collections.singleton( below );
            // The floor goes into the show list or the hide list depending on visible, and the
            // other list is empty.
            Visibility.setVisibility( md, visible ? coll : Collections.emptyList(), !visible ? coll : Collections.emptyList(), false );
        });
    }
}
