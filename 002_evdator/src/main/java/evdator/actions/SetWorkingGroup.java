/*
 * Changes a floor's working geometry group as an undoable step. The operation applies its new
 * group and returns a new operation with the old and new groups swapped. Undo and redo therefore
 * alternate simply by calling perform on whichever operation is stored.
 */
package evdator.actions;

import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;

public class SetWorkingGroup {

    private static class ChangeWorkingGroupOp implements Undo.UndoOp {
        private final Floor floor;
        private final GeomComposite<ICompElement> oldGroup;
        private final GeomComposite<ICompElement> newGroup;


        public ChangeWorkingGroupOp( Floor floor, GeomComposite<ICompElement> oldGroup, GeomComposite<ICompElement> newGroup ) {
            this.floor = floor;
            this.oldGroup = oldGroup;
            this.newGroup = newGroup;
        }

        @Override
        public Undo.UndoOp perform() {
            floor.setWorkingGeomGroup( this.newGroup );
            // The returned operation is the exact inverse: performing it restores the group that
            // was current before this call.
            return new ChangeWorkingGroupOp( floor, newGroup, oldGroup );
        }

        @Override
        public boolean isMajor() {
            return true;
        }
    }

    public static void setWorkingGroup( EvdatorData md, Floor floor, GeomComposite<ICompElement> group ) {
        // The current group must be read before perform replaces it. The inverse returned by
        // perform is what goes into the undo history.
        ChangeWorkingGroupOp op = new ChangeWorkingGroupOp( floor, floor.getWorkingGeomGroup(), group );
        Undo.insertEntry( md, op.perform() );
    }
}
