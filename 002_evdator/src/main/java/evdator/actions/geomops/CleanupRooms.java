/*
 * Removes redundant vertices from the selected rooms that allow modification. The new geometry is
 * computed in a long read task that checks progress for cancellation. The changed models are then
 * applied under a write lock as a single undoable step. Finally the number of vertices removed is
 * reported.
 */
package evdator.actions.geomops;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.JOptionPane;

import melvotra.geometry.nmt.Model;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Nullable;
import melvotra.util.TaskProgress;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.GeomComposite;
import evdator.data.EvdatorData;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.geom.SchematicModelGeom;
import evdator.data.schematics.geom.SchematicRoom;

public class CleanupRooms extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(
		new CleanupRooms(),
		Intl.intl("Remove extra vertices...,-,Remove extra vertices on unused edges.")
	);
	
	public CleanupRooms() {
		SelectionObserver.add( this, Object.class );
		update( null );
	}
	
	protected Set<SchematicRoom> getValidRooms( EvdatorData md ) {
		// Keeps only selected rooms, including nested ones, whose getModificationsAllowed returns
		// true.
		return theUtil.filter( md.selection.getDeepSelected(SchematicRoom.class), SchematicRoom::getModificationsAllowed );
	}
	
	@Override
	public void update( Events events ) {
		setEnabled( EvdatorApp.getApp().getData().selection.isExclusive(SchematicRoom.class, FloorComposite.class, GeomComposite.class) );
	}
	
	@Override
	public void run( EvdatorApp app, EvdatorData md ) {
		TaskProgress progress = new TaskProgress();
		Map<SchematicRoom, Model> newRoomGeom = new LinkedIdentityHashMap<>();
		
		Optional<Nullable<Integer>> removed = execLongReadTaskNoThrow(
			app, md,
			Intl.intl("Removing Extra Vertices"), progress,
			() -> {
				int vertsRemoved = 0;
				Set<SchematicRoom> rooms = getValidRooms( md );
				
				for( SchematicRoom room : rooms ) {
					progress.check();
					Model model = room.getModel();
					Model newModel = room.cleanup( model );
					// Compared by reference, so any new instance is applied. Only a drop in vertex
					// count adds to the total: going from 12 to 9 vertices adds 3.
					if( newModel != model ) {
						if( newModel.getVerts().size() < model.getVerts().size() )
							vertsRemoved += model.getVerts().size() - newModel.getVerts().size();
						newRoomGeom.put( room, newModel );
					}
				}
				
				progress.check();
				return vertsRemoved;
			}
		);
		
		// If the task yields no result, nothing is applied and no message is shown.
		if( removed.isEmpty() ) return;
		if( !newRoomGeom.isEmpty() ) {
			try( EvdatorData.WriteLock lock = md.lockWrite() ) {
				Undo.begin( Intl.intl("Remove Extra Vertices") );
				
				for( Map.Entry<SchematicRoom, Model> entry : newRoomGeom.entrySet() ) {
					SchematicRoom room = entry.getKey();
					Model newModel = entry.getValue();
					
					// The restore entry is recorded before setGeom, so undo gets the room's
					// earlier geometry.
					Undo.insertUndoEntry_restore( md, room );
					room.setGeom( new SchematicModelGeom(newModel) );
				}
				
				Undo.end( md );
			}
		}
		
		// Shown even when no room changed; in that case the count is 0.
		md.uiLater( () -> JOptionPane.showMessageDialog(
			app.getActiveFrame(),
			String.format(Intl.intl("Vertices removed: %d"), removed.get().val),
			Intl.intl("Removed Vertices"),
			JOptionPane.INFORMATION_MESSAGE
		));
	}
}
