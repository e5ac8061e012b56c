/*
 * Implements the delete action, bound to Delete and Backspace and enabled only while something is
 * selected. startUiDelete turns the explicit selection into the final delete set in fixed phases:
 * entry-point extras, flattening of root groups, dropping objects that fail checkDelete, adding
 * proxies, and collapsing into auto-delete groups. It then confirms with the user, collects
 * property replacements and asks about elevator rooms. All changes are returned in a deferred
 * runnable that works under one write lock and one undo transaction. deleteAll closes the set over
 * strong dependency links, clears weak references and deletes each object through its entry point,
 * inserting undo entries before each change. PropReplacement and its subclasses hold per-object
 * property values that are applied with a property-restore undo entry.
 */
package evdator.actions;

import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepSnapshot;
import melvotra.dependencies.Dependency;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IFilteredCollection;
import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.builders.NewCompUtil;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.IRestorable;
import evdator.data.NamedMerlinObj;
import evdator.data.Proxy;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.schematics.Floor;
import evdator.data.schematics.elevators.Elevator;
import evdator.data.schematics.elevators.ElevatorDoor;
import evdator.data.schematics.elevators.ElevatorRoom;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.ISchematicConnector;
import evdator.data.schematics.geom.SchematicDoor;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.DeleteHandler;
import evdator.gui.MerlinComboBox;
import evdator.util.Dependencies;
import evdator.util.MerlinUtil;
import evdator.util.EvdatorDepSnapshot;

/**
 * As an event observer, each instance recomputes its enabled state whenever the selection changes.
 */
public class Delete extends AMerlinOp implements IEventObserver {

	//--------------------------------------------------------------------------
	public static final Icon ICON = UIHook.loadIcon( "melvotra/gui/graphics/Delete16.gif" );

	/**
	 * Built during class initialisation, so the constructor's observer registration runs once for
	 * this shared hook.
	 */
	public static final UIHook UI_HOOK = new UIHook(
		new Delete(),
		Intl.intl( "&Delete...,D,Delete selected objects" ),
		ICON
	);

	static {
		UI_HOOK.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ) );
		// Backspace is a second shortcut, stored under its own key so it does not replace Delete
		// as the main accelerator.
		UI_HOOK.putValue( "AcceleratorKey1", KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, 0 ) );
	}

	//--------------------------------------------------------------------------
	public Delete() {
		// Registering for Object.class means selection events of every type trigger update; update
		// ignores its argument, so calling it with null sets the initial enabled state.
		SelectionObserver.add( this, Object.class );
		update( null );
	}

	private boolean canDelete( EvdatorData md ) {
		return !md.selection.isEmpty();
	}

	// IEventObserver implementation --------------------------------------------
	@Override
	public void update( Events events ) {
		EvdatorData md = EvdatorApp.getApp().getData();
		setEnabled( canDelete( md ) );
	}

	// MerlinOp implementation --------------------------------------------------
	@Override
	public void run( EvdatorApp app, EvdatorData md ) {
		// Only selected objects that are IMerlinObj take part, and confirmDel is true, so the menu
		// action always asks the user before deleting.
		Collection<IMerlinObj> explicitSelObjs = md.selection.getSelected( IMerlinObj.class );

		uiDelete( app, md, explicitSelObjs, true );
	}

	/**
	 * SUCCESS is also returned when nothing is left to delete; NOT_DELETED means the confirmation
	 * was declined; DEL_FAILED means every candidate failed checkDelete; CANCELLED comes from the
	 * replacement or elevator prompts.
	 */
	public static enum DelStatus{ SUCCESS, NOT_DELETED, DEL_FAILED, CANCELLED };
	
	public static DelStatus uiDelete( EvdatorApp app, EvdatorData md, Collection<? extends IMerlinObj> explicitSelObjs, boolean confirmDel ) {
		Pair<DelStatus,Runnable> result = startUiDelete( app, md, explicitSelObjs, confirmDel );
		// Every status except SUCCESS carries a null runnable, so it must return before run is
		// called.
		if( result.v1 != DelStatus.SUCCESS ) return result.v1;
		result.v2.run();
		return result.v1;
	}

	/**
	 * Splits the prompts from the mutation: all dialogs run here, and the model changes only when
	 * the caller runs the returned runnable. addObjs is filled by the elevator prompt and used
	 * only inside the runnable.
	 */
	public static Pair<DelStatus,Runnable> startUiDelete( EvdatorApp app, EvdatorData md, Collection<? extends IMerlinObj> explicitSelObjs, boolean confirmDel ) {
		List<ISchematicComp> addObjs = new ArrayList();
		// Identity-based and ordered, so distinct objects that compare equal stay separate and
		// deletion follows insertion order.
		Set<IMerlinObj> selObjs = new LinkedIdentityHashSet<>( explicitSelObjs );

		// Extras are added to selObjs while explicitSelObjs is iterated, so the objects added here
		// are not expanded further.
		getOtherDeletes( md, explicitSelObjs, selObjs );

		// Runs before the delete checks, so a selected root group is never checked or deleted
		// itself, only its children.
		flattenRoots( md, selObjs );

		try {
			// Objects whose entry point refuses the delete are dropped quietly; the error dialog
			// appears only when none are left.
			removeNonDelObjs( md, selObjs );
		} catch( Exception e ) {
			guiDialog.showInvalidEntryMessage( app.getActiveFrame(), e.getLocalizedMessage() );
			return new Pair<>( DelStatus.DEL_FAILED, null );
		}

		// Proxies are added before the auto-delete collapse, so a proxy can complete a group and
		// let that group replace its members.
		calcAutoDeleteProxies( md, selObjs );

		calcAutoDeletes( md, selObjs );

		int selCount = selObjs.size();
		// This zero check happens before descendants are counted, so an empty result skips every
		// dialog and returns a runnable that does nothing.
		if( selCount == 0 ) return new Pair<>( DelStatus.SUCCESS, () -> {} );
		// the descendants of the deleted objects are counted as well
		for( Object sel : selObjs ) selCount += md.hierarchy.getNumChildren( sel );

		// groups are counted separately from the objects
		int selGroupCount = 0;
		for( Object obj : selObjs ) if( obj instanceof Composite ) {
			// Example: one group with 3 children plus a childless room gives 2 + 3 = 5, then the
			// group is subtracted, so the message reports 4 objects and 1 group.
			selCount--;
			selGroupCount++;
		}

		// A delete that touches a permanent material cannot be undone.
		boolean undoable = isDelUndoable( md, selObjs );

		// Even when confirmDel is false, a delete that cannot be undone still asks for
		// confirmation.
		if( confirmDel || !undoable ) {
			String selGroupStr = selGroupCount == 1 ? Intl.intl( "1 group" ) : String.format( Intl.intl( "%d groups" ), selGroupCount );
			String msg = selCount == 1
				? String.format( Intl.intl( "Are you sure you want to remove 1 object (%s)?" ), selGroupStr )
				: String.format( Intl.intl( "Are you sure you want to remove %1$d objects (%2$s)?" ), selCount, selGroupStr );
			if( !undoable ) {
				msg += "<br>" + Intl.intl( "<b>NOTE:</b> This operation cannot be undone." );
			}
			// The html wrapper makes the Swing dialog render the <br> and <b> tags.
			msg = "<html>" + msg + "</html>";

			// confirm
			int option = JOptionPane.showConfirmDialog(
				app.getActiveFrame(),
				msg,
				Intl.intl( "Remove?" ),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE
			);

			// Closing the dialog also yields a value other than YES, so it is reported as
			// NOT_DELETED.
			if( option != JOptionPane.YES_OPTION ) return new Pair<>( DelStatus.NOT_DELETED, null );
		}

		List<PropReplacement> replacements;
		try {
			// Replacements are chosen now, with prompts, but applied only when the runnable runs.
			replacements = getReplacements( selObjs, app, md );
		} catch( CancelledException e ) {
			return new Pair<>( DelStatus.CANCELLED, null );
		}

		// YES queues new schematic rooms and doors rebuilt from each elevator's discharge room; NO
		// deletes without restoring them; Cancel or closing the dialog aborts the whole delete.
		if( !MerlinUtil.filter( selObjs, Elevator.class ).isEmpty()  ) {
			int option = JOptionPane.showConfirmDialog(
				app.getActiveFrame(),
				Intl.intl( "Would you like to restore the rooms used to create the elevators?" ),
				Intl.intl( "Restore Original Rooms?" ),
				JOptionPane.YES_NO_CANCEL_OPTION
			);
			if( option == JOptionPane.YES_OPTION ) {
				for( Elevator elevator : MerlinUtil.filter( selObjs, Elevator.class ) ) convertElevatorDischargeComps( elevator, addObjs );
			} else if( option != JOptionPane.NO_OPTION ) {
				// cancel or close button
				return new Pair<>( DelStatus.CANCELLED, null );
			}
		}

		// A copy taken now, so later changes to the caller's collection do not affect which
		// objects the runnable deselects.
		Collection<? extends IMerlinObj> restoreSel = new ArrayList<>( explicitSelObjs );
		Runnable deleteFunc = () -> {
			// Every mutation below runs while holding the write lock, and the resource block
			// releases the lock when the runnable ends.
			try( EvdatorData.WriteLock lock = md.lockWrite() ) {
				Undo.begin( Intl.intl( "Delete" ) );
				// a delete that can't be undone breaks the undo chain
				if( !undoable ) Undo.insertEntry_breakChain( md );

				// Records and clears the selection of the explicitly chosen objects before any
				// property changes.
				restoreSelection( md, restoreSel );

				// Applied before deleteAll, so the dependency snapshot taken inside deleteAll sees
				// the replaced property values.
				for( PropReplacement repl : replacements ) {
					repl.perform( md );
				}

				// delete the objects, undo registered restoring references
				deleteAll( md, selObjs );

				// add the restored elevator discharge rooms and doors
				NewCompUtil.addSchematicComps( md, true, addObjs );

				Undo.end( md );
			}
		};
		return new Pair<>( DelStatus.SUCCESS, deleteFunc );
	}

	/**
	 * Flattens the delete set to ICompElement leaves and adds every proxy of each leaf; the
	 * LinkedHashSet merges proxies shared by several leaves.
	 */
	private static void calcAutoDeleteProxies( EvdatorData md, Set<IMerlinObj> selObjs ) {
		Collection<ICompElement> flattenedObjs = MerlinUtil.flatten( selObjs, ICompElement.class );
		Set<Proxy<? extends ICompElement>> proxies = new LinkedHashSet<>();
		for( ICompElement obj : flattenedObjs ) {
			Set<Proxy<? extends ICompElement>> objProxies = md.proxies.getProxies( obj );
			// proxies of deleted objects are deleted as well
			proxies.addAll( objProxies );
		}
		selObjs.addAll( proxies );
	}
	
	/**
	 * Builds a plain SchematicRoom from the discharge room's name and model, and a SchematicDoor
	 * for each elevator door that keeps its two rooms and geometry; the results are added to the
	 * model later by the runnable.
	 */
	private static void convertElevatorDischargeComps( Elevator elevator, List<ISchematicComp> comps ) {
		ElevatorRoom er = elevator.getDischargeRoom();
		comps.add( new SchematicRoom( er.getName(), er.getModel(), 0 ) );
		for( ElevatorDoor ed : er.getElevatorDoors() ) {
			comps.add( new SchematicDoor( ed.getName(), ed.getRoom1(), ed.getRoom2(), ed.getDoorGeom() ) );
		}
	}

	/**
	 * Each object's entry point may add related objects into selObjs.
	 */
	private static void getOtherDeletes(EvdatorData md, Collection<? extends IMerlinObj> explicitSelObjs, Set<IMerlinObj> selObjs) {
		for( IMerlinObj obj : explicitSelObjs ) {
			EntryPointFactory.get( obj ).getOtherDeleteObjs( md, selObjs, obj );
		}
	}

	/**
	 * Only top-level children of md are tested; the loop iterates md's children, not selObjs, so
	 * removing and adding elements of selObjs here is safe.
	 */
	private static void flattenRoots( EvdatorData md, Set<IMerlinObj> selObjs ) {
		for( IMerlinObj child : md.getChildren() ) {
			if( selObjs.contains( child ) ) {
				// group = root, evaluate all the children (rather than the group itself)
				selObjs.remove( child );
				selObjs.addAll( child.getChildren() );
			}
		}
	}

	/**
	 * checkDelete sees the whole set, including objects that fail later, because failures are
	 * removed only after the loop. Example: with 3 objects where one throws, that one is dropped
	 * and 2 are deleted; only if all 3 throw is the first exception rethrown.
	 */
	private static void removeNonDelObjs( EvdatorData md, Set<IMerlinObj> objs ) throws Exception {
		Exception firstExp = null;
		List<IMerlinObj> nonDels = new ArrayList<>();
		for( IMerlinObj obj : objs ) {
			try {
				EntryPointFactory.get( obj ).checkDelete( md, obj, objs );
			} catch( Exception e ) {
				if( firstExp == null ) firstExp = e;
				nonDels.add( obj );
			}
		}
		objs.removeAll( nonDels );
		// only fail when nothing is left to delete
		if( firstExp != null && objs.isEmpty() ) throw firstExp;
	}

	/**
	 * Each pass climbs one level of the hierarchy. A group replaces its children when it is
	 * already in the set or all its children are; the next pass looks at the auto-delete parents
	 * of those groups, whether they collapsed or not, and the loop ends when no auto-delete parent
	 * is found. Example: if children a and b of group G are both deleted, the set ends up holding
	 * G instead of a and b.
	 */
	private static void calcAutoDeletes( EvdatorData md, Set<IMerlinObj> objs ) {
		// replace objects by their auto-delete parent group when the whole group is being deleted
		Set<IMerlinObj> autoDeleteGroups = getAutoDeleteGroups( md, objs );

		while( !autoDeleteGroups.isEmpty() ) {
			for( IMerlinObj group : autoDeleteGroups ) {
				if( !objs.contains( group ) && !objs.containsAll( group.getChildren() ) ) continue;
				objs.removeAll( group.getChildren() );
				objs.add( group );
			}
			autoDeleteGroups = getAutoDeleteGroups( md, autoDeleteGroups );
		}
	}

	/**
	 * Collects the distinct parents, in encounter order, whose entry point marks them as
	 * auto-delete groups.
	 */
	private static Set<IMerlinObj> getAutoDeleteGroups( EvdatorData md, Set<IMerlinObj> objs ) {
		Set<IMerlinObj> autoDeleteParents = new LinkedIdentityHashSet<>();
		for( IMerlinObj obj : objs ) {
			IMerlinObj parent = (IMerlinObj)md.hierarchy.getParent( obj );
			if( EntryPointFactory.get( parent ).isAutoDeleteGroup( md, parent ) ) autoDeleteParents.add( parent );
		}
		return autoDeleteParents;
	}

	// Delete-related Utilities (static)
	/** collects the given objects plus the other objects their entry points delete along with them */
	public static Set<IMerlinObj> collectObjs( EvdatorData md, Set<? extends IMerlinObj> explicit ) {
		// Unlike getOtherDeletes, objects without an entry point are skipped; entry points add
		// straight into the set that is returned.
		Set<IMerlinObj> allRelated = new LinkedIdentityHashSet<>( explicit );
		for( IMerlinObj obj : explicit ) {
			EntryPoint<IMerlinObj> ep = EntryPointFactory.get( obj );
			if( ep == null ) continue;
			ep.getOtherDeleteObjs( md, allRelated, obj );
		}
		return allRelated;
	}

	/**
	 * True when no Material leaf of the set is permanent; an empty set counts as undoable.
	 */
	private static boolean isDelUndoable( EvdatorData md, Collection<? extends IMerlinObj> objs ) {
		return MerlinUtil.flatten( objs, Material.class ).stream()
			.noneMatch( mat -> md.materials.isPermanent( mat ) );
	}

	/**
	 * Breadth-first closure seeded with explicitDel. An object that has a REQUIRED dependent is
	 * left out, and its strong dependents are not followed from it. Any other object goes into
	 * finalDelSet, and the sources of its STRONG dependents are queued. A source that is not an
	 * IMerlinObj is replaced by its IMerlinObj ancestors. The snapshot is returned for the
	 * weak-reference pass.
	 */
	private static DepSnapshot finalizeDelSet( EvdatorData md, Set<? extends IMerlinObj> explicitDel, Set<IMerlinObj> finalDelSet ) {
		// close off the deletion set by following strong edges (following strong edges may result in pulling in new nodes which
		// will ripple backward to any dependents)
		DepSnapshot deps = new EvdatorDepSnapshot();
		// The snapshot covers all of md's top-level children, so dependents anywhere in the model
		// are found.
		deps.start( md, md.getChildren() );
		Deque<IMerlinObj> open = new ArrayDeque<>( explicitDel );
		Set<IMerlinObj> closed = new IdentityHashSet<>( explicitDel );
		for( ; !open.isEmpty(); ) {
			IMerlinObj obj = open.removeFirst();
			Set<Dependency> objDeps = deps.getDependents( obj );
			if( objDeps.stream().anyMatch( dep -> dep.link == DLink.REQUIRED ) ) {
				// objects that something requires are not deleted
				continue;
			}
			finalDelSet.add( obj );

			for( Dependency dep : objDeps ) {
				if( dep.link != DLink.STRONG ) continue;
				// closed.add is false for objects already seen, so each object is queued at most
				// once, even when dependencies form cycles.
				Consumer<IMerlinObj> addObj = mobj -> { if( closed.add( mobj ) ) open.addLast( mobj ); };
				if( dep.source instanceof IMerlinObj ) addObj.accept( ((IMerlinObj)dep.source) );
				else {
					// if it's not a merlinObj, add its merlinObj ancestors to the open list
					for( IMerlinObj ancestor : deps.getAncestors( IMerlinObj.class, dep.source ) ) {
						addObj.accept( ancestor );
					}
				}
			}
		}
		return deps;
	}

	/**
	 * Also used by PropRemove. Order: deselect, save the doors of deleted rooms, reset working
	 * groups, close the set over dependencies, clear weak references, then delete.
	 */
	public static void deleteAll( EvdatorData md, Set<? extends IMerlinObj> objs ) {
		// Returns before any undo entry is inserted.
		if( objs.isEmpty() ) return;

		restoreSelection( md, objs );

		// doors of deleted rooms get a restore undo entry
		Set<ISchematicConnector> doors = new LinkedIdentityHashSet<>();
		for( IMerlinObj obj : objs ) {
			if( obj instanceof SchematicRoom ) {
				Collection<? extends ISchematicConnector> connections = ((SchematicRoom)obj).getDoors();
				for( ISchematicConnector door : connections ) doors.add( door );
			}
		}
		// Doors of deleted rooms get one restore entry, so undo can bring back their connections.
		if( !doors.isEmpty() ) Undo.insertUndoEntry_restore( md, doors );

		// Floors whose working group is about to be deleted are reset to the floor itself before
		// the group disappears.
		List<Floor> delWorkingGroups = getDeletingWorkingGroups( md, objs );
		for( Floor floor : delWorkingGroups ) {
			// reset the working group to the floor itself
			SetWorkingGroup.setWorkingGroup( md, floor, floor );
		}

		Set<IMerlinObj> finalDelSet = new LinkedIdentityHashSet<>();
		DepSnapshot deps = finalizeDelSet( md, objs, finalDelSet );
		// From here on objs is the closed set: it includes strong dependents and leaves out
		// objects that something requires.
		objs = finalDelSet;

		// clear the weak references of the left-over dependents
		for( IMerlinObj obj : objs ) {
			Set<Dependency> objDeps = deps.getDependents( obj );
			for( Dependency dep : objDeps ) {
				if( dep.link != DLink.WEAK ) continue;
				// The restore entry is inserted before the reference is cleared, so undo captures
				// the old value; if the source itself is not restorable, its restorable ancestors
				// are saved instead.
				if( dep.source instanceof IRestorable ) {
					Undo.insertUndoEntry_restore( md, (IRestorable)dep.source );
				} else {
					for( IRestorable restorable : deps.getAncestors( IRestorable.class, dep.source ) ) {
						Undo.insertUndoEntry_restore( md, restorable );
					}
				}
				// Sets the weak reference to null on the dependent that is kept.
				dep.source.replaceDependency( md, obj, null );
			}
		}

		// then do the deletion
		for( IMerlinObj obj : objs ) {
			// indexed objects are re-inserted on undo, the others are re-added
			EntryPoint<IMerlinObj> ep = EntryPointFactory.get( obj );
			// Objects without an entry point are neither recorded for undo nor deleted.
			if( ep == null ) continue;
			// Indexed objects get an insert entry, the others an add entry, before the entry point
			// deletes them.
			if( ep.isIndexed( md, obj ) ) Undo.insertUndoEntry_insert( md, obj );
			else Undo.insertUndoEntry_add( md, obj );
			ep.delete( md, obj );
		}
	}

	/**
	 * Called once from the runnable for the explicit selection and again by deleteAll for the
	 * delete set, and each call inserts its own selection-restore entry.
	 */
	private static void restoreSelection( EvdatorData md, Collection<? extends IMerlinObj> objs ) {
		// record the selection for undo, then deselect the deleted objects
		Undo.insertUndoEntry_restoreSelection( md );
		// Only objects that are selected at this moment are deselected.
		IFilteredCollection<? extends IMerlinObj> selectedObjs = theUtil.filter( objs, o -> md.selection.isSelected( o ) );
		for( IMerlinObj obj : selectedObjs ) {
			if( obj instanceof IRestorable ) Undo.insertUndoEntry_restore( md, (IRestorable)obj );
			md.selection.deselect( obj );
		}
	}

	/** @return floors that are not deleted themselves but whose working group is about to be deleted */
	private static List<Floor> getDeletingWorkingGroups( EvdatorData md, Set<? extends IMerlinObj> objs ) {
		// selSetContains checks ancestors too, so a floor inside a deleted group counts as deleted
		// and is skipped.
		List<Floor> delActiveGroups = new ArrayList<>();
		for( Floor floor : md.floors.getMembers( Floor.class ) ) {
			if( selSetContains( md, objs, floor ) ) continue; // the floor itself is being deleted
			if( !selSetContains( md, objs, floor.getWorkingGeomGroup() ) ) continue; // the working group is kept
			delActiveGroups.add( floor );
		}
		return delActiveGroups;
	}

	/**
	 * True when o or any of its ancestors is in selSet; null gives false. Example: a door whose
	 * parent room is in the set returns true.
	 */
	private static boolean selSetContains( EvdatorData md, Set<? extends IMerlinObj> selSet, Object o ) {
		for( ; o != null; o = md.hierarchy.getParent( o ) ) {
			if( selSet.contains( o ) ) return true;
		}
		return false;
	}

	/**
	 * Counts the elements that are instances of type.
	 */
	private static int countTypes( Collection<?> objs, Class<?> type ) {
		int count = 0;
		for( Object obj : objs ) if( type.isInstance( obj ) ) ++count;
		return count;
	}

	/**
	 * Recursive form of the ancestor test: an object counts as selected when it or any of its
	 * ancestors is in selObjs.
	 */
	private static boolean isSelected( EvdatorData md, Set<IMerlinObj> selObjs, Object o ) {
		if( o == null ) return false;
		return selObjs.contains( o ) || isSelected( md, selObjs, md.hierarchy.getParent( o ) );
	}

	/**
	 * Materials are handled first, then each DeleteHandler component adds its own replacements; a
	 * CancelledException from any prompt propagates out and aborts the delete.
	 */
	public static List<PropReplacement> getReplacements( Set<IMerlinObj> selObjs, EvdatorApp app, EvdatorData md ) throws CancelledException {
		List<PropReplacement> replacements = new ArrayList<>();

		// Treats the descendants of objects being deleted as deleted too.
		Predicate<Object> isSelected = o -> isSelected( md, selObjs, o );

		// prompt the user for replacements of deleted materials still referenced by objects that are kept
		getMaterialRepl( isSelected, app, md, replacements );

		for( DeleteHandler handler : app.getComponents( DeleteHandler.class ) ) {
			List<PropReplacement> reps = handler.getDeleteReplacments( isSelected, app, md );
			replacements.addAll( reps );
		}

		return replacements;
	}
	private static void getMaterialRepl( Predicate<? super IMerlinObj> isSelected, EvdatorApp app, EvdatorData md, List<PropReplacement> replacements ) throws CancelledException {

		// find the kept objects referencing the deleted materials
		Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		Set<Material> referenced = new IdentityHashSet<>();
		// Each material reference found is recorded as its source object and its target material.
		Dependencies.getObjReferences( md, Material.class, isSelected, (src, target) -> { referencing.add( src ); referenced.add( target ); } );
		// Sources that are themselves being deleted need no replacement; if only such sources
		// remain, no prompt is shown.
		referencing.removeIf( isSelected );
		if( referencing.isEmpty() ) return;

		// get the replacement for the selected material
		Predicate<? super IMerlinObj> exclude = isSelected.negate();
		// The combo gets a predicate that is true only for objects not being deleted, and starts
		// at null, which is shown as [None].
		MerlinComboBox<Material> replacementCB = new MerlinComboBox<>( md, Material.class, exclude, (Material)null );
		replacementCB.setNullName( Intl.intl( "[None]" ) );
		Material replacement = promptUserForReplacement( app, replacementCB, referenced );

		// add a replacement array to be applied at the time of delete
		Collection<ICompElement> conflictingObjs = new ArrayList<ICompElement>( theUtil.filter( referencing, ICompElement.class, obj -> obj.isSupportedLocally( EvdatorData.MATERIAL ) ) );
		replacements.add( getCompressibleArrayReplacement( EvdatorData.MATERIAL, conflictingObjs, referenced, replacement ) );
	}

	public static <T extends NamedMerlinObj> T promptUserForReplacement(EvdatorApp app, MerlinComboBox<T> replacementCB, Set<T> toDelete)
		throws CancelledException {
		// Modal dialog with OK and Cancel that asks which object should take the place of the ones
		// being deleted.
		guiDialog dlg = new guiDialog( app.getActiveFrame(), Intl.intl( "Select Replacement" ), guiDialog.OK | guiDialog.CANCEL );
		dlg.getDialogPane().setLayout( new GridBagLayout() );

		guiLabel probDesc;
		// Names the object when only one is in use, otherwise shows just the count.
		if( toDelete.size() == 1 ) {
			probDesc = new guiLabel( String.format( Intl.intl( "Selected object, %s, is in use." ), toDelete.iterator().next().getName() ) );
		} else {
			probDesc = new guiLabel( String.format( Intl.intl( "%1$d selected objects are in use." ), toDelete.size() ) );
		}

		guiLabel exitLbl = new guiLabel( Intl.intl( "Replace with:" ) );

		GridBagUtil.add( dlg.getDialogPane(), probDesc, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17 );
		GridBagUtil.add( dlg.getDialogPane(), exitLbl, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17 );
		GridBagUtil.add( dlg.getDialogPane(), replacementCB, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 17 );

		// OK returns the chosen item, which can be null when [None] is chosen; Cancel or closing
		// throws the shared CancelledException instance.
		if( dlg.doModal() == guiDialog.OK ) {
			T replacement = (T)replacementCB.getSelectedItem();
			return replacement;
		}
		throw CancelledException.INSTANCE;
	}

	/**
	 * Copies each object's array property, swaps referenced entries for the replacement and
	 * shrinks a uniform result to one element. Example: [A,B,A] with referenced {B} and
	 * replacement A becomes [A,A,A], then [A] when isUniform reports it uniform.
	 */
	public static <ObjT extends ICompElement,InnerT> PropReplacement getCompressibleArrayReplacement(Object prop, Collection<ObjT> referencing, Set<? extends InnerT> referenced, InnerT replacement) {
		List<InnerT[]> replacements = new ArrayList<>(referencing.size());
		for( ObjT referencingObj : referencing ) {
			InnerT[] oldVals = (InnerT[])referencingObj.getProperty( prop );
			InnerT[] newVals = Arrays.copyOf(oldVals,oldVals.length); // altered copy
			Arrays.asList( newVals ).replaceAll( mat -> referenced.contains( mat ) ? replacement : mat );
			// if the arr is actually homogenous we can reduce the array down to one element --
			if( newVals.length > 1 && MerlinUtil.isUniform( newVals ) ) newVals = Arrays.copyOf( newVals, 1 );
			replacements.add( newVals );
		}
		return new PropReplacement(prop, referencing, replacements);
	}

	/**
	 * Copies each object's set, removes referenced entries and adds the replacement unless it is
	 * null. Sets that the map finds equal are shared: {A,B} and {B,A} with B replaced by C can
	 * both end up as one {A,C} instance.
	 */
	private static <ObjT extends ICompElement,InnerT> PropReplacement getSetReplacement(Object prop, Collection<ObjT> referencing, Collection<? extends InnerT> referenced, InnerT replacement) {
		List<Set<InnerT>> replacements = new ArrayList<>(referencing.size());

		// equal sets are shared through the cache
		Map<Set<InnerT>,Set<InnerT>> cache = new HashMap<>();
		for( ObjT referencingObj : referencing ) {
			Set<InnerT> newVals = new LinkedIdentityHashSet<>( (Collection<InnerT>)referencingObj.getProperty( prop ) ); // altered copy
			newVals.removeAll( referenced );
			if( replacement != null ) newVals.add( replacement );
			Set<InnerT> existing = cache.putIfAbsent( newVals, newVals );
			if( existing == null ) existing = newVals;
			replacements.add( existing );
		}
		return new PropReplacement(prop, referencing, replacements);
	}

	public static <ObjT extends ICompElement,InnerT> PropReplacement getSetReplacement(IPropertySet.Prop<Set<InnerT>> prop, Collection<ObjT> referencing, Collection<? extends InnerT> referenced, InnerT replacement) {
		// Typed overload that forwards to the Object-keyed version.
		return getSetReplacement( (Object)prop, referencing, referenced, replacement );
	}

	/**
	 * replacements is parallel to objs in iteration order; the single-value constructor repeats
	 * one value for every object.
	 */
	public static class PropReplacement {
		public final Object propKey;
		public final Collection<? extends ICompElement> objs;
		public final List<?> replacements;
		public PropReplacement(Object propKey, Collection<? extends ICompElement> objs, Object replacement) {
			this(propKey, objs, fill( replacement, objs.size() ));
		}

		public PropReplacement(Object propKey, Collection<? extends ICompElement> objs, List<?> replacements) {
			this.propKey = propKey;
			this.objs = objs;
			this.replacements = replacements;
		}
		
		private static List<?> fill(Object obj, int count) {
			List<Object> list = new ArrayList<>(count);
			for( int m = 0; m < count; ++m ) list.add( obj );
			return list;
		}

		/** Records the old values for undo, then sets the replacement values. */
		public void perform( EvdatorData md ) {
			// The restore entry is inserted before any value changes, so undo returns the old
			// property values.
			Undo.insertUndoEntry_propRestore( md, objs, propKey );
			int ix = 0;
			// ix follows the iteration order of objs, so replacements needs at least objs.size()
			// entries.
			for( ICompElement obj : objs ) obj.setProperty( propKey, replacements.get( ix++ ) );
		}
	}

	public static <SrcT extends ICompElement,PropT> PropReplacement getReplacement(IPropertySet.Prop<PropT> prop, Collection<SrcT> referencing, PropT replacement) {
		// Non-Set input is copied into an identity set, which collapses repeated references to the
		// same object.
		Set<SrcT> refSet = referencing instanceof Set ? (Set<SrcT>)referencing : new LinkedIdentityHashSet<>( referencing );
		// A null replacement becomes a PropRemove, which clears the property and deletes the
		// referencing objects.
		return replacement == null ? new PropRemove<>( prop, refSet ) : new PropReplacement( prop, refSet, replacement );
	}

	/** Clears the property and then deletes the referencing objects. */
	public static class PropRemove<ObjT extends ICompElement,PropT> extends PropReplacement {
		/**
		 * Keeps the Set type, which deleteAll requires.
		 */
		private final Set<ObjT> objs;
		public PropRemove(IPropertySet.Prop<PropT> prop, Set<ObjT> objs) {
			super(prop, objs, (Object)null);
			this.objs = objs;
		}

		@Override
		public void perform( EvdatorData md ) {
			// The parent sets the property to null on each object and records undo first; then the
			// objects themselves are deleted.
			super.perform( md );
			deleteAll( md, objs );
		}
	}

	/** Replaces conflicting objects in distribution properties, merging their weights into the replacement. */
	public static class DistributionUpdatePropReplacement extends PropReplacement {
		public DistributionUpdatePropReplacement( Collection<? extends ICompElement> objsToUpdate, List<IUrn<?>> replacements, Object property ) {
			super( property, objsToUpdate, replacements );
		}

		/**
		 * Builds one new urn per object, moving the weight of each conflicting entry onto
		 * replacementObj. Example: weights {A:1, B:2, C:3} with conflicts {A,C} and replacement B
		 * give B = 1 + 2 + 3 = 6; with replacement D they give {D:4, B:2}.
		 */
		public static <T> List<IUrn<?>> getReplacements( Set<T> conflicts, T replacementObj, Collection<? extends ICompElement> objsToUpdate, Object property ) {
			List<IUrn<?>> replacements = new ArrayList<>();
			for( ICompElement objToUpdate : objsToUpdate ) {
				Map<T,?> originalWeights = ((IUrn<T>)objToUpdate.getProperty( property )).getWeights();
				Map<T,Double> newWeights = new HashMap<>();
				// merge all selected weights -- add to the existing replacement weight if the replacement is alrdy in
				// a selected group
				Set<T> originalObjs = originalWeights.keySet();
				for( T obj : originalObjs ) {
					addObj( obj, replacementObj, newWeights, conflicts.contains( obj ), (Double)originalWeights.get( obj ) );
				}
				replacements.add( UrnUtil.newUrn( newWeights ) );
			}
			return replacements;
		}

		private static <T> void addObj( T obj, T replacementObj, Map<T,Double> newWeights, boolean replace, Double weight ) {
			T newObj = replace ? replacementObj : obj;
			// The first weight for a key is stored as it is; later weights that map to the same
			// key are added to it.
			if( !newWeights.containsKey( newObj ) ) {
				newWeights.put( newObj, weight );
			} else {
				double oldWeight = newWeights.get( newObj );
				newWeights.put( newObj, oldWeight + weight );
			}
		}
	}
}
