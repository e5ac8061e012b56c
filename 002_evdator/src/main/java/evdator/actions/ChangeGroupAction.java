/*
 * Moves the selected composite elements into another group node, or into a new subgroup created
 * under it. Whenever the selection changes, update enables the action only if getValidChangeGroups
 * finds a target; run then offers those targets in GroupChooserDlg. Under the write lock and
 * inside one undo group, run calls move, which records each object's parent and index into
 * MoveRecords. A MoveOp is then performed, and it returns an opposite-direction MoveOp as the undo
 * entry. That MoveOp's doAction inserts the objects into the target, and undoAction puts them back
 * at their recorded positions.
 */
package evdator.actions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.SortCache;
import melvotra.util.theUtil;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.MerlinSelectionModel;
import evdator.data.EvdatorData;
import evdator.gui.guiUtil;

public class ChangeGroupAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook( new ChangeGroupAction(), Intl.intl( "Change &Group Node..." ) );

	public ChangeGroupAction()
	{
		// Registering as a selection observer keeps the enabled state current, and the immediate
		// update call sets it for the selection present at construction.
		SelectionObserver.add( this, Object.class );
		update( null );
	}

	@Override
	public void update( Events events )
	{
		EvdatorApp app = EvdatorApp.getApp();
		EvdatorData data = app.getData();
		Set<ICompElement> sel = data.selection.getSelected( ICompElement.class );
		Set<Composite<?>> changeGroups = getValidChangeGroups( data, sel );
		// The action is enabled only when at least one target group exists for the current
		// selection.
		setEnabled( !changeGroups.isEmpty() );
	}

	private static boolean isValidMoveSet( EvdatorData data, Collection<?> objs, Object commonParent )
	{
		// A move set needs at least one object, every object accepted by its entry point's
		// isMovable, and a common parent that exists and is not the data root itself.
		return isMovable( objs ) && commonParent != null && commonParent != data;
	}

	private static class MoveFilter implements Predicate<Object>
	{
		@Override
		public boolean test( Object o )
		{
			// Each call fetches the entry point for the object's own type and asks it, against the
			// current application data, whether that object can be moved.
			return EntryPointFactory.get( o ).isMovable( EvdatorApp.getApp().getData(), o );
		}
	}

	private static boolean isMovable( Collection<?> objs )
	{
		MoveFilter filter = new MoveFilter();
		for ( Object o : objs )
		{
			if ( !filter.test( o ) )
				return false;
		}
		// An empty collection returns false, so a move set can never be empty.
		return !objs.isEmpty();
	}

	public static Set<Composite<?>> getValidChangeGroups( EvdatorData md, Set<ICompElement> objs )
	{
		Object commonParent = md.hierarchy.getCommonParent( objs );
		return getValidChangeGroups( md, objs, commonParent );
	}

	public static Set<Composite<?>> getValidChangeGroups( EvdatorData md, Set<? extends ICompElement> objs, Object commonParent )
	{
		// An invalid move set returns the shared immutable empty set, so callers must not add to
		// the result.
		if ( !isValidMoveSet( md, objs, commonParent ) )
			return Collections.EMPTY_SET;

		/*
		 * preconditions: there must be objects selected and a valid common parent node (e.g. the common parent is not the EvdatorData root)
		 */
		Set<Composite<?>> validChangeGroups = new LinkedIdentityHashSet();
		Set<Composite> invalidGroups = new IdentityHashSet();

		/*
		 * we must exclude moving "composite into itself"
		 */
		for ( ICompElement selObj : objs )
		{
			if ( selObj instanceof Composite<?> )
			{
				Composite group = (Composite<?>)selObj;
				invalidGroups.add( group );
				// Each selected group and all its descendants are excluded, because moving a group
				// into itself or into one of its own subgroups would create a cycle.
				invalidGroups.addAll( group.getDeepNodes() );
			}
		}

		/*
		 * candidate groups are searched below the first node on the path from the common parent to the data root
		 */
		Object[] path = md.hierarchy.getPath( commonParent, md, false );
		assert path.length >= 1;
		commonParent = (Composite)path[0];
		// The first path node is itself offered as a target unless it is md.floors.
		addChangeGroups( md, validChangeGroups, objs, (Composite)commonParent, commonParent != md.floors );
		// The exclusions are applied after collection, so filter testing never has to look at
		// them.
		validChangeGroups.removeAll( invalidGroups );
		return validChangeGroups;
	}

	private static void addChangeGroups( EvdatorData md, Collection<Composite<?>> resultGroups, Collection<? extends ICompElement> testObjs, Composite<?> rootGroup, boolean includeRoot )
	{
		// Groups are keyed by their filter predicate, so each distinct filter is tested against
		// the objects once and not once per group. The linked map keeps the root first, then the
		// getDeepNodes order.
		Map<Predicate<ICompElement>, List<Composite<?>>> filterGroupMap = new LinkedHashMap<>();
		if ( includeRoot )
			mapFilterToGroup( rootGroup, filterGroupMap );
		Collection<Composite> deepGroups = rootGroup.getDeepNodes();
		for ( Composite<?> changeGroup : deepGroups )
			mapFilterToGroup( changeGroup, filterGroupMap );
		for ( Map.Entry<Predicate<ICompElement>, List<Composite<?>>> entry : filterGroupMap.entrySet() )
		{
			if ( accept( md, entry.getKey(), testObjs ) )
				resultGroups.addAll( entry.getValue() );
		}
	}

	private static void mapFilterToGroup( Composite<?> group, Map<Predicate<ICompElement>, List<Composite<?>>> map )
	{
		Predicate<ICompElement> filter = group.getFilter();
		// Lookup uses the predicate's equals and hashCode, so groups whose filters compare equal
		// share one list.
		List<Composite<?>> filterGroups = map.get( filter );
		if ( filterGroups == null )
		{
			filterGroups = new ArrayList<>();
			map.put( filter, filterGroups );
		}
		filterGroups.add( group );
	}

	private static boolean accept( EvdatorData md, Predicate<ICompElement> filter, Collection<? extends ICompElement> objs )
	{
		// A group is a valid target only if its filter accepts every object being moved. One
		// rejection rules out every group with that filter.
		for ( ICompElement obj : objs )
		{
			if ( !filter.test( obj ) )
			{
				return false;
			}
		}
		return true;
	}

	public static class GroupChooserDlg extends guiDialog
	{
		private static final long serialVersionUID = 1L;
		private final guiComboBox<ICompElement> d_groups;
		private final guiCheckBox d_newSubgroupCB;
		private final guiTextField d_newSubgroupTF;

		public GroupChooserDlg( JFrame owner, Collection<Composite<?>> nodes )
		{
			super( owner, Intl.intl( "Change Group Node" ), guiDialog.OK | guiDialog.CANCEL );
			Object topLevel = getTopLevel( nodes );

			// create the widgets
			d_groups = new guiComboBox( nodes );
			// The renderer indents each entry by its depth below the common top level, so the flat
			// combo list reads like a tree.
			d_groups.setRenderer( new CompositeRenderer( topLevel ) );

			d_newSubgroupCB = new guiCheckBox( Intl.intl( "New Subgroup:" ) );
			d_newSubgroupCB.setToolTipText( Intl.intl( "Create a new subgroup under selected group." ) );

			d_newSubgroupTF = new guiTextField();
			d_newSubgroupTF.setEnabled( false );

			// The text field is linked to the checkbox and starts disabled to match the checkbox's
			// unchecked state.
			guiUtil.link( d_newSubgroupCB, d_newSubgroupTF );

			// layout
			guiPanel p = getDialogPane();
			p.setLayout( new GridBagLayout() );
			GridBagUtil.add( p, new guiLabel( Intl.intl( "Group Node" ) + ":" ), 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add( p, d_groups, 2, 1, 1, 1, 0, 6, 0, 0, 1, 1, 1, GridBagConstraints.WEST );
			GridBagUtil.add( p, d_newSubgroupCB, 1, 2, 1, 1, 6, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add( p, d_newSubgroupTF, 2, 2, 1, 1, 6, 6, 0, 0, 1, 1, 1, GridBagConstraints.WEST );

			// callbacks
			Runnable syncState = () -> {
				Composite<ICompElement> parent = getGroup();
				// A null selection, or a group that cannot take a subgroup, disables the checkbox
				// and clears it, so isNewSubgroup cannot be true for such a group.
				boolean newGroupEnabled = parent == null ? false : parent.canAddGroup();
				d_newSubgroupCB.setEnabled( newGroupEnabled );
				if ( !newGroupEnabled )
					d_newSubgroupCB.setSelected( false );
			};
			d_groups.addItemListener( ( e ) -> syncState.run() );

			syncState.run();
		}

		private Object getTopLevel( Collection<Composite<?>> nodes )
		{
			EvdatorData md = EvdatorApp.getApp().getData();
			int[] levels = new int[nodes.size()];
			int ix = 0;
			int fewestLevels = Integer.MAX_VALUE;
			for ( Composite<?> node : nodes )
			{
				// Path length stands for depth. For example, with path lengths 3, 3 and 4,
				// fewestLevels is 3 and only the two shallowest nodes are kept.
				Object[] path = md.hierarchy.getPath( node );
				levels[ix++] = path.length;
				if ( path.length < fewestLevels )
					fewestLevels = path.length;
			}

			List<Composite<?>> topGroups = new ArrayList<>();
			ix = 0;
			for ( Composite<?> node : nodes )
			{
				int level = levels[ix++];
				if ( level == fewestLevels )
					topGroups.add( node );
			}

			// The common parent of the shallowest candidates is the base the renderer measures
			// indentation from.
			return md.hierarchy.getCommonParent( topGroups );
		}

		@SuppressWarnings("unchecked")
		public Composite<ICompElement> getGroup()
		{
			return (Composite<ICompElement>)d_groups.getSelectedItem();
		}

		public boolean isNewSubgroup()
		{
			return d_newSubgroupCB.isSelected();
		}

		public String getNewSubgroupName()
		{
			return d_newSubgroupTF.getText();
		}

		@Override
		public boolean validateData( boolean showWarn, boolean allowModify )
		{
			if ( !super.validateData( showWarn, allowModify ) )
				return false;

			// A checked new-subgroup box with an empty name keeps the dialog open and shows a
			// prompt.
			if ( isNewSubgroup() && getNewSubgroupName().isEmpty() )
			{
				showMessageBox( Intl.intl( "Enter a subgroup name." ) );
				return false;
			}
			return true;
		}

		private class CompositeRenderer extends DefaultListCellRenderer
		{
			private static final long serialVersionUID = 1L;
			private final Object d_topLevel;

			public CompositeRenderer( Object topLevel )
			{
				d_topLevel = topLevel;
			}

			@Override
			public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
			{
				super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
				EvdatorData md = EvdatorApp.getApp().getData();
				Composite<?> group = (Composite<?>)value;
				// Each path element after the first adds four spaces. For example, a path of
				// length 3 from the top level gives eight spaces before the name.
				Object[] path = EvdatorApp.getApp().getData().hierarchy.getPath( group, d_topLevel, false );
				String name = "";
				for ( int m = 0; m < path.length - 1; m++ )
					name += "    ";
				name += group.getName();
				// The combo decoration is applied before setText, so the indented name is the text
				// shown in the end.
				guiUtil.decorateComboRenderer( md, d_groups, list, value, this, isSelected, cellHasFocus );
				setText( name );
				return this;
			}
		}
	}

	@Override
	public void run( EvdatorApp app, EvdatorData md )
	{
		MerlinSelectionModel sel = md.selection;
		assert !sel.isEmpty();
		Set<ICompElement> objs = sel.getSelected( ICompElement.class );
		Set<Composite<?>> validChangeGroups = getValidChangeGroups( md, objs );
		if ( validChangeGroups.isEmpty() )
			return;

		GroupChooserDlg dlg = new GroupChooserDlg( app.getMainFrame(), validChangeGroups );
		if ( dlg.doModal() == guiDialog.OK )
		{
			try ( EvdatorData.WriteLock lock = md.lockWrite() )
			{
				// Creating the subgroup and the move share one undo group, and the finally block
				// closes that group even on an early return.
				Undo.begin( Intl.intl( "Change Group Node" ) );
				try
				{
					Composite<ICompElement> group = dlg.getGroup();
					if ( dlg.isNewSubgroup() )
					{
						Composite<ICompElement> subgroup = (Composite<ICompElement>)group.newGroup( dlg.getNewSubgroupName() );
						assert subgroup != null;
						// The new subgroup is appended as the last child of the chosen group.
						AddObject.add( md, group, group.getChildren().size(), subgroup );
						// Valid targets are recomputed because the new subgroup's filter may
						// reject the objects being moved.
						validChangeGroups = getValidChangeGroups( md, objs );
						if ( !validChangeGroups.contains( subgroup ) )
						{
							// The error is handed to md.uiLater and not shown directly while the
							// write lock is held.
							md.uiLater( () -> JOptionPane.showMessageDialog( app.getActiveFrame(), Intl.intl( "The objects could not be moved to the new group." ), Intl.intl( "Error Changing Group" ),
									JOptionPane.ERROR_MESSAGE ) );
							return;
						}
						group = subgroup;
					}
					// Objects are appended after the target's existing children.
					move( md, objs, group, group.getChildren().size() );
				}
				finally
				{
					Undo.end( md );
				}
			}
		}
	}

	/**
	 * Move a set of {@link ICompElement} to the target group, at the specified insertPos.
	 * 
	 * @param md
	 *            - data model.
	 * @param objs
	 *            - collection of objects to move.
	 * @param target
	 *            - group to change to.
	 * @param insertPos
	 *            - insert position.
	 */
	public static void move( EvdatorData md, Collection<? extends ICompElement> objs, Composite<?> target, int insertPos )
	{
		List<MoveRecord> src = new ArrayList<>( objs.size() );
		Map<Composite<?>, SortCache<ICompElement>> parentIxMaps = new IdentityHashMap<>();
		for ( ICompElement ec : objs )
		{
			// Objects without a parent get no MoveRecord, so they are not moved.
			Composite<?> parent = (Composite<?>)md.hierarchy.getParent( ec );
			if ( parent != null )
			{
				SortCache<ICompElement> ixCache = parentIxMaps.get( parent );
				if ( ixCache == null )
				{
					// Each parent's SortCache is built only once and reused for every moved object
					// with that parent.
					ixCache = new SortCache( parent.getMembers() );
					parentIxMaps.put( parent, ixCache );
				}
				// The recorded index lets undoAction put each object back at its original
				// position.
				int ix = ixCache.indexOf( ec );
				src.add( new MoveRecord( ec, parent, ix ) );
			}
		}

		MoveOp op = new MoveOp( src, target, insertPos, true );
		// perform applies the move and returns its inverse, which becomes the undo entry.
		Undo.insertEntry( md, op.perform() );
	}

	private static class MoveRecord
	{
		public final ICompElement moveObj;
		public final Composite<?> oldParent;
		public final int oldPos;

		public MoveRecord( ICompElement moveObj, Composite<?> oldParent, int oldPos )
		{
			this.moveObj = moveObj;
			this.oldParent = oldParent;
			this.oldPos = oldPos;
		}
	}

	private static class MoveOp implements Undo.UndoOp
	{
		private final boolean d_ascend;
		private final List<MoveRecord> d_src;
		private final Composite<ICompElement> d_dest;
		private final int d_insertPos;

		public MoveOp( List<MoveRecord> src, Composite<?> dest, int insertPos, boolean ascend )
		{
			d_dest = (Composite<ICompElement>)dest;
			d_src = src;
			d_insertPos = insertPos;
			d_ascend = ascend;
		}

		@Override
		public Undo.UndoOp perform()
		{
			// The undo op reuses the same records and flips the direction, so performing it
			// reverses this move and returns a redo op.
			Undo.UndoOp undo = new MoveOp( d_src, d_dest, d_insertPos, !d_ascend );
			// Updates are paused while members are removed and inserted. Change events for the
			// destination, each old parent and each moved object are fired only after updates
			// resume.
			EvdatorApp.getApp().getData().pauseUpdates();
			if ( d_ascend )
				doAction();
			else
				undoAction();
			EvdatorApp.getApp().getData().resumeUpdates();
			d_dest.changedEvt( EvdatorData.CHILDREN_CHANGED );
			for ( MoveRecord mr : d_src )
			{
				mr.oldParent.changedEvt( EvdatorData.CHILDREN_CHANGED );
				mr.moveObj.changedEvt( EvdatorData.PARENT_CHANGED );
			}
			return undo;
		}

		@Override
		public boolean isMajor()
		{
			return true;
		}

		public void doAction()
		{
			Set<ICompElement> toInsert = new LinkedIdentityHashSet<>();
			for ( MoveRecord pair : d_src )
			{
				toInsert.add( pair.moveObj );
			}

			// insertAfter is the last member before insertPos that is not being moved. It serves
			// as an anchor whose position survives removing the moved objects.
			ICompElement insertAfter = null;
			Iterator<ICompElement> objit = d_dest.getMembers().iterator();
			for ( int ix = 0; objit.hasNext() && ix < d_insertPos; ix++ )
			{
				ICompElement obj = objit.next();
				if ( !toInsert.contains( obj ) )
					insertAfter = obj;
			}

			for ( MoveRecord pair : d_src )
			{
				// The objects are removed before insertion, so objects already in the destination
				// are moved and not duplicated.
				pair.oldParent.remove( pair.moveObj );
			}

			int insertIx = 0;
			if ( insertAfter != null )
			{
				// For example, with destination [A,B,C], moving B and X at insertPos 2 sets
				// insertAfter to A. After removal the list is [A,C], insertIx is 1, and the result
				// is [A,B,X,C]. Without an anchor the objects go to index 0.
				insertIx = 1;
				for ( Object obj : d_dest.getMembers() )
				{
					if ( obj == insertAfter )
						break;
					insertIx++;
				}
			}
			d_dest.insert( toInsert, insertIx );
		}

		public void undoAction()
		{
			Map<Composite, List<MoveRecord>> parentMap = new LinkedIdentityHashMap<>();
			// Each object is removed from the destination in reverse order and grouped under its
			// recorded old parent.
			for ( int m = d_src.size() - 1; m >= 0; m-- )
			{
				MoveRecord pair = d_src.get( m );
				d_dest.remove( pair.moveObj );
				List<MoveRecord> oldParentObjs = parentMap.get( pair.oldParent );
				if ( oldParentObjs == null )
				{
					oldParentObjs = new ArrayList<MoveRecord>();
					parentMap.put( pair.oldParent, oldParentObjs );
				}
				oldParentObjs.add( pair );
			}

			Comparator<MoveRecord> mrCompare = new Comparator<MoveRecord>()
			{
				@Override
				public int compare( MoveRecord o1, MoveRecord o2 )
				{
					return o1.oldPos - o2.oldPos;
				}
			};
			for ( Map.Entry<Composite, List<MoveRecord>> entry : parentMap.entrySet() )
			{
				List<MoveRecord> moveRecs = entry.getValue();
				// Records are sorted by ascending old position, so each parent receives its
				// objects together with their original indexes in one insert call.
				Collections.sort( moveRecs, mrCompare );
				ICompElement[] objsArr = new ICompElement[moveRecs.size()];
				int[] ixes = new int[moveRecs.size()];
				for ( int m = 0; m < moveRecs.size(); m++ )
				{
					MoveRecord mr = moveRecs.get( m );
					objsArr[m] = mr.moveObj;
					ixes[m] = mr.oldPos;
				}
				entry.getKey().insert( objsArr, ixes );
			}
		}
	}
}
