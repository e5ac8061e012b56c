package evdator.actions.geomops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.Delete;
import evdator.actions.SelectionObserver;
import evdator.actions.Undo;
import evdator.builders.NewCompUtil;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicCorridor;
import evdator.data.schematics.geom.SchematicRoom;

/**
 * Base class for boolean operations operating on schematic geometry that return new geometry as a result.<br>
 *<br>
 * It is assumed that these types of operations will have certain outcomes:<br>
 *	1.	Some new components will be created as a result. These components will be added to the selection
 *		when the operation completes.<br>
 *	2. 	Some existing components will be deleted as a result. These components will be removed from the
 *		parent from which they came and removed from the selection.<br>
 *<br>
 *
 */
public abstract class ANewGeomBoolOp extends AMerlinOp implements IEventObserver {
    /**
     * Listens for selection changes involving rooms. update(null) sets the initial enabled state
     * before any event arrives.
     */
    public ANewGeomBoolOp() {
	    SelectionObserver.add( this, ISchematicRoom.class );
	    update( null );
    }
	
	@Override
	public void update(Events events) {
		EvdatorData md = EvdatorApp.getApp().getData();
		
		// 1 or 0 selected? disable, operation doesn't make sense
		Set<? extends ISchematicRoom> selGeom = md.selection.getDeepSelected( ISchematicRoom.class );
		setEnabled( selGeom.size() >= 2 );
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		Set<? extends ISchematicRoom> selGeom = md.selection.getDeepSelected( ISchematicRoom.class );
		// The selection is checked again because it may have changed since update last enabled the
		// action.
		if( selGeom.size() < 2 ) return; // nothing to do
		
		// careful: if we have stairs, we convert to rooms
		if( !md.selection.isDeepEmpty( SchematicCorridor.class )) {
			String msg = Intl.intl("Merged stairs and ramps will be converted to rooms.\nWould you like to continue?");
			int option = JOptionPane.showConfirmDialog( app.getActiveFrame(), msg, Intl.intl("Convert Stairs and Ramps?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
			if( option != JOptionPane.YES_OPTION ) return;
		}
		
		// perform the operation...
		Set<ISchematicComp> toAdd = new LinkedIdentityHashSet<>();
		Set<ISchematicRoom> toRemove = new LinkedIdentityHashSet<>();
		List<SchematicRoom> toClean = new ArrayList<>();
		
		// performOp runs before the write lock is taken. If it reports no modification, no undo
		// step is opened.
		boolean modified = performOp( selGeom, toAdd, toRemove, toClean::add );
		if( !modified ) return;
		
		try( EvdatorData.WriteLock lock = md.lockWrite() ) {
			Undo.begin( getOpName() );
			
			// remove, undo entry...
			Undo.insertUndoEntry_add( md, toRemove );
			for( ISchematicRoom geom : toRemove ) {
				// Every removed room must have a parent that is a Composite, or this cast fails
				// inside the open undo step.
				Composite<?> parent = (Composite<?>) md.hierarchy.getParent( geom );
				parent.remove( geom );
			}
			Delete.deleteAll( md, toRemove );
			NewCompUtil.addSchematicComps( md, true, toAdd );
			// Cleanup runs after the new components have been added to the model.
			SchematicRoom.cleanup( md, toClean );
			
			Undo.end( md );
		}
	}
    
    protected abstract String getOpName();
    
    /**
     * Performs the specific operation on the given geometry to generate result components/geometry to
     * be substituted for the given selected objects. This method may perform any preparatory and/or
     * verification steps based on the passed geometry. It is up to this method to determine what
     * to do with the input objects, but by convention it should:<br>
     *<br>
     * 1. Add <strong>and properly configure</strong> new components in <code>resultToAdd</code><br>
     * 2. Add old components that should be removed to <code>resultToRemove</code>.<br>
     * 3. Add newly generated components that should be passed to schematic geometry cleanup
     *	via <code>toClean</code>.<br>
     *<br>
     * Generated components should follow all of the rules associated with creation of new components
     * and be ready for immediate insertion into the model when this method returns.<br>
     *<br>
     * @param selGeom The non-null, immutable set of geoemtry to operate on. It is not guaranteed
     *	to be in any particular order.
     * @param resultToAdd The output collection of results to add.
     * @param resultToRemove The output list of components to remove. Components added to this list
     *	may not be added to <code>resultToAdd</code>.
     * @param toClean A collection of newly generated components that should be passed to schematic
     *	geometry cleanup.
     * @return <code>true</code> iff substantive modifications will occur to new or existing components.
     */
    protected abstract boolean performOp(
    	Set<? extends ISchematicRoom> selGeom,
    	Collection<ISchematicComp> resultToAdd,
    	Collection<ISchematicRoom> resultToRemove,
    	Consumer<SchematicRoom> toClean
    );
}
