/*
 * Presents EvdatorData as a Swing tree model. The data object is the root, and each node's
 * children, parent, name and leaf status come from its TVEntryPoint. Child lists are cached per
 * parent by identity. update() turns a batch of data events into cache invalidation, then
 * insertion, structure-change and node-change events, in that order. Drops and renames run as
 * operations through UIHook under a write lock.
 */
package evdator.treeview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import melvotra.gui.IDnDTreeModel;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.SortCache;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.ChangeGroupAction;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.util.Hierarchy;

public class Model implements IDnDTreeModel
{
	private final EvdatorData			d_data;
	private final List<TreeModelListener>	d_listeners;
	/**
	 * Set from outside through setDragging; SelectionHandler reads it to ignore tree selection
	 * changes during a drag.
	 */
	private boolean						d_dragging;
	/**
	 * Built lazily in getChildCache and dropped on child events in update(), so a cached list
	 * stays as it was until update() invalidates it.
	 */
	private final Map<Object, SortCache<Object>> d_ixCacheMap;
	
	/////////////////////////////////////////
	
	public Model(EvdatorData data)
	{
		d_data = data;
		d_listeners	= new ArrayList<>();
		d_dragging = false;
		d_ixCacheMap = new IdentityHashMap<>();
	}

	@Override public void addTreeModelListener(TreeModelListener listener)
		{ d_listeners.add(listener); }

	@Override public void removeTreeModelListener(TreeModelListener listener)
		{ d_listeners.remove(listener); }

	@Override public Object		getRoot()
		{ return(d_data); }

	
	////////////////////////////// Drag&Drop ///////////////////////////////////////////////

	private static class DragPacket extends DefaultDragPacket
	{
		/**
		 * Dragged objects in drag-path order, each held once by identity.
		 */
		private final Set<ICompElement>		d_objs;
		private final Set<Composite<?>> d_validChangeGroups;
		
		public DragPacket(EvdatorData md, List<? extends TreePath> dragPaths)
		{
			super((List<TreePath>)dragPaths);
			d_objs = new LinkedIdentityHashSet();
			for(TreePath selPath : dragPaths) 
				d_objs.add((ICompElement)selPath.getLastPathComponent());
			
			// Computed once when the drag starts; canDrop only checks membership in this set, so
			// targets are not recomputed during the drag.
			d_validChangeGroups = ChangeGroupAction.getValidChangeGroups(md, d_objs);
		}
	}
	
	@Override public IDragPacket preparePacket(List<? extends TreePath> dragPaths)
		{ return(new DragPacket(d_data, dragPaths)); }

	/**
	 * Only Composite leaves accept drops; other leaves cannot receive children.
	 */
	@Override public boolean	isLeafDroppable(Object leaf)	{ return(leaf instanceof Composite); }
	
	@Override public boolean 	canDrop(IDragPacket packet, Object target)
	{
		try
		{
			DragPacket pkt = (DragPacket)packet;
			// Any failure, such as a packet that is not a DragPacket, is printed and treated as
			// not droppable.
			return(pkt.d_validChangeGroups.contains(target));
		}
		catch(Exception e) { e.printStackTrace(); return(false); }
	}

	@Override public void	 	drop(IDragPacket packet, Object target, int insertPos)
	{
		DragPacket pkt = (DragPacket)packet;
		AMerlinOp	op = new AMerlinOp()
		{
			@Override public void	run(EvdatorApp app, EvdatorData md)
			{
				try (EvdatorData.WriteLock lock = md.lockWrite())
				{
					// Begin and end bracket the move, so the whole reorder becomes one undo step
					// named Reorder.
					Undo.begin(Intl.intl("Reorder"));
					 ChangeGroupAction.move(md, pkt.d_objs, (Composite<?>)target, insertPos);
					 Undo.end(md);
		    	}
			}
		};
		UIHook.run(null, "evdator.treeview.Model.drop", op, 0);
	}

	/**
	 * A drop with no position inserts at index 0.
	 */
	@Override public void	 	drop(IDragPacket selPaths, Object target) { drop(selPaths, target, 0); }



	@Override public boolean isDragging()							{ return(d_dragging); }
	public void setDragging(boolean dragging)						{ d_dragging = dragging; }



	

		/////////////////////////////////////
		// TreeModel interface
			
	private void	 invalidateAllChildCaches()						{ d_ixCacheMap.clear(); }
	private void	 invalidateChildCaches(Object... parents)		{ invalidateChildCaches(Arrays.asList(parents)); }
	private void	 invalidateChildCaches(Collection<?> parents)
	{
		for(Object parent : parents) d_ixCacheMap.remove(parent);
	}
	
	private SortCache<Object>	getChildCache(Object parent)
	{
		// The first request for a parent builds its cache from the entry point's children; a node
		// without an entry point gets an empty cache.
		SortCache<Object> childCache = d_ixCacheMap.computeIfAbsent(parent, p -> new SortCache<Object>(getChildren(p)));
		return(childCache);
	}

	@Override public boolean	isLeaf(Object obj)
	{
		TVEntryPoint<Object>	ep = Util.getEP(obj);
		// Objects without an entry point are treated as leaves.
		return(ep == null || ep.isLeaf(d_data, (IMerlinObj)obj));
	}

	@Override public int		getChildCount(Object parent)
	{		
		SortCache<Object> ixCache = getChildCache(parent);
		if(ixCache == null) return(0);
		
		return(ixCache.size());
	}

	@Override public Object		getChild(Object parent, int index)
	{
		SortCache<Object>	ixCache = getChildCache(parent);
	
		assert ixCache != null;
		// Callers must pass an index below the cached child count.
		assert ixCache.size() > index;	
		return(ixCache.get(index));
	}

	@Override public int		getIndexOfChild(Object parent, Object child)
	{
		SortCache<Object>	ixCache = getChildCache(parent);
		
		assert ixCache != null;		
		// Whatever SortCache.indexOf returns for an absent child is passed on; toGeneralTreeEvents
		// treats a negative result as not in the tree.
		return(ixCache.indexOf(child));
	}


	/**
	 * Called by the tree editor with the edited text. The rename runs as an operation through
	 * UIHook, holding the write lock.
	 */
	@Override public void	valueForPathChanged(final TreePath path, final Object newVal)
	{
		AMerlinOp op = new AMerlinOp()
		{
			@Override public void run(EvdatorApp app, EvdatorData md)
			{
				try (EvdatorData.WriteLock lock = md.lockWrite())
				{
					Object obj = path.getLastPathComponent();
					TVEntryPoint<Object>	ep = Util.getEP(obj);
					if(ep == null) return;
						
					// Leading and trailing whitespace is trimmed and a blank result is ignored;
					// for example "  Pump " becomes "Pump", while "   " leaves the name unchanged.
					final	String newName = ((String)newVal).trim();
					if(newName.length() != 0)	ep.setName(md, (IMerlinObj)obj, newName);
				}
			}
		};		
		UIHook.run(null, "evdator.treeview.Model.valueForPathChanged", op, 0);
	}
	
	protected void	fireTreeStructureChanged(TreeModelEvent evt)
		{ for(TreeModelListener listener : d_listeners) listener.treeStructureChanged(evt); }
	
	protected void	fireTreeNodesChanged(TreeModelEvent evt)
		{ for(TreeModelListener listener : d_listeners) listener.treeNodesChanged(evt); }

	protected void	fireTreeNodesInserted(TreeModelEvent evt)
		{ for(TreeModelListener listener : d_listeners) listener.treeNodesInserted(evt); }

	protected void	fireTreeNodesRemoved(TreeModelEvent evt)
		{ for(TreeModelListener listener : d_listeners) listener.treeNodesRemoved(evt); }
	
	

	
	
	
	
	
	
	// maps an object to its parent in the tree, or null if it has no entry point

	private Function<Object, Object>	getParentMapper() { return(obj -> {
		// Objects without an entry point map to null, which ends any upward walk.
		TVEntryPoint<Object>	ep = Util.getEP(obj);
		return(ep == null ? null : ep.getParent(d_data, obj));
	}); }
	

	// =============== utility methods: ===============
	
	public TreePath		getPath(Object obj)
	{
		// The path follows entry-point parents, whereas update() walks d_data.hierarchy when
		// pruning structure changes.
		Object[] path = Hierarchy.getPath(obj, getParentMapper());
		TreePath treePath = new TreePath(path);
		return(treePath);
	}

	public TreePath[]	getPaths(Collection<?> objs)
	{
		// One path per object, in the iteration order of objs.
		TreePath[] paths = new TreePath[objs.size()];
		int m = 0;
		for(Object o : objs) paths[m++] = getPath(o);
		return(paths);
	}
		

	// ================ update event handling ================= 

	public void		update(Events events)
	{
		// Caches are dropped first, so every later getIndexOfChild call in this method rebuilds
		// child lists from the updated data.
		for(EventChannel<? extends IMerlinObj> channel : events.getAffectedChannels(IMerlinObj.class))
		{
			invalidateChildCaches(channel.getChangedObjs(EvdatorData.CHILD_ADDED, EvdatorData.CHILD_REMOVED, EvdatorData.CHILDREN_CHANGED));
			// we don't invalidate on a PARENT_CHANGED event
			//  because the old and new parents get their own child events, which invalidate their caches
		}

		// Parents whose children changed or were removed get a full structure-change event instead
		// of per-child events.
		Set<Object>			structuresChanged = new LinkedIdentityHashSet();

		Set<Object>		nodesChanged = new LinkedIdentityHashSet();
		Set<IMerlinObj>		addedObjs = new LinkedIdentityHashSet();
		
		for(EventChannel<? extends IMerlinObj> channel : events.getAffectedChannels(IMerlinObj.class))
		{
			structuresChanged.addAll(channel.getChangedObjs(EvdatorData.CHILDREN_CHANGED, EvdatorData.CHILD_REMOVED));
			addedObjs.addAll(channel.getAddedObjs()); // not changed objs because CHILD_ADDED and CHILD_REMOVED events fire as well, covering those changes
			// Reparented objects are reported as insertions under their new parent.
			addedObjs.addAll(channel.getChangedObjs(EvdatorData.PARENT_CHANGED));

			// Selection changes are left out because SelectionHandler applies them to the tree;
			// parent changes are already covered by the insertions above.
			Set<? extends IMerlinObj> changedObjs = channel.getChangedNotOfType(EvdatorData.SELECTION_CHANGED, EvdatorData.PARENT_CHANGED);		
			nodesChanged.addAll(changedObjs);
		}

		// drop objects that have an ancestor whose structure also changed,
		// the structure change event of the ancestor covers its descendents
		for(Iterator<Object> it = structuresChanged.iterator() ; it.hasNext() ; )
		{
			// Walks up the data hierarchy from each object. If A and its grandchild C are both in
			// the set, C is dropped when the walk reaches A.
			for(Object obj = it.next() ; obj != null ; )
			{
				obj = d_data.hierarchy.getParent(obj);
				if(obj != null && structuresChanged.contains(obj)) { it.remove(); break; }
			}	
		}

		// Keeps only added objects whose parent was not also added, so a whole new subtree is
		// reported as one insertion at its top.
		addedObjs = pruneToHighestParents(addedObjs);
		
		// let the listeners see the newly inserted children before we fire structure change events
		for(TreeModelEvent evt : toInsertionTreeEvents(addedObjs)) 
			{ fireTreeNodesInserted(evt); }
			
		// Structure events follow the insertions, so listeners already know the new children when
		// parents are rebuilt.
		for(Object obj : structuresChanged)
		{
			TreePath path = getPath(obj);
			if(path != null) fireTreeStructureChanged(new TreeModelEvent(this, path));
		}

		// shouldBeValid is true here, so a changed node missing from its parent's child list is
		// printed and trips the assertion.
		List<TreeModelEvent> changeEvents = toGeneralTreeEvents(nodesChanged, true);		
		for(TreeModelEvent changeEvent : changeEvents) fireTreeNodesChanged(changeEvent);
	}

	/**
	 * Called from CellRenderer's redecorate callback. Objects not currently found under their
	 * parent are skipped without complaint.
	 */
	public void fireDecorationChanged(Collection<?> objs)
	{
		List<TreeModelEvent> changeEvents = toGeneralTreeEvents(objs, false);		
		for(TreeModelEvent changeEvent : changeEvents) fireTreeNodesChanged(changeEvent);
	}

	private Set<IMerlinObj>	pruneToHighestParents(Set<IMerlinObj> objs)
	{
		// Only the direct parent is checked. With A, B under A and C under B all added, only A
		// remains. If B were not added, C would be kept alongside A.
		Set<IMerlinObj> result = new LinkedIdentityHashSet(objs.size());
		for(IMerlinObj obj : objs)
		{
			Object parent = getParent(obj);
			if(!objs.contains(parent)) result.add(obj);
		}
		return(result);
	}


	private Set<Object> getParents(Collection<?> objs) { return(Hierarchy.getParents(objs, getParentMapper())); }

	@SuppressWarnings("unused")
	private <E> List<TreeModelEvent>	toGeneralTreeEvents(Collection<E> nodes, boolean shouldBeValid)
	{
		Map<Object, Set<E>> parentChildMap = getParentChildMap(nodes);
		return(toGeneralTreeEvents(parentChildMap, shouldBeValid));
	}

	private <E> List<TreeModelEvent>	toGeneralTreeEvents(Map<?, Set<E>> parentChildMap, boolean shouldBeValid)
	{
		List<TreeModelEvent> events = new ArrayList<>(parentChildMap.size());
		for(Map.Entry<?, Set<E>> entry : parentChildMap.entrySet())
		{
			Object 		parent = entry.getKey();
			Set<E>		children = entry.getValue();

			TreePath	parentPath = getPath(parent);
			// Arrays are sized for all children and trimmed if some had no index; three children
			// with one missing give arrays of length 2.
			int[]		childIxes = new int[children.size()];
			Object[]	childArr = new Object[children.size()];
			
			int nIxes = 0;
			for(E child : children)
			{
				int cix = getIndexOfChild(parent, child);
				if(cix >= 0)
				{
					childIxes[nIxes] = cix;
					childArr[nIxes] = child;
					++nIxes;
				}
				else if(shouldBeValid)
				{
					System.out.printf("parent=%s, child=%s%n", parent, child);
					assert false : "tree event for object that is not in the tree, check a getChildren() method";
				}
			}
			
			// A parent with no indexable child produces no event.
			if(nIxes == 0) continue;		
			if(nIxes < children.size())
			{
				childIxes = Arrays.copyOf(childIxes, nIxes);
				childArr = Arrays.copyOf(childArr, nIxes);
			}

			events.add(new TreeModelEvent(this, parentPath, childIxes, childArr));
		}
		return(events);
	}




	private <C, E> List<TreeModelEvent>	toInsertionTreeEvents(Set<E> children)
		{ return(toAddRemoveTreeEvents(getParentChildMap(children), true)); }
	
	private <C, E> List<TreeModelEvent>	toRemovalTreeEvents(Set<E> children)
		{ return(toAddRemoveTreeEvents(getParentChildMap(children), false)); }

	private <E> List<TreeModelEvent>	toAddRemoveTreeEvents(Map<?, Set<E>> parentChildMap, boolean ascending)
	{
		List<TreeModelEvent> events = new ArrayList<>(parentChildMap.size());
		for(Map.Entry<?, Set<E>> entry : parentChildMap.entrySet())
		{
			Object 		parent = entry.getKey();
			Set<E>	childSet = entry.getValue();
			TreePath	parentPath = getPath(parent);

			NavigableMap<Integer, Object>	indexChildMap = new TreeMap<>();
			// The TreeMap orders children by their index in the rebuilt cache, so insertions are
			// reported in ascending index order as TreeModelEvent requires.
			for(E child : childSet) indexChildMap.put(getIndexOfChild(parent, child), child);

			// Removal events list indexes from highest to lowest.
			if(!ascending) indexChildMap = indexChildMap.descendingMap();
			
			int[]		childIxes = theUtil.toIntArray(indexChildMap.keySet()) ;
			Object[]	children = indexChildMap.values().toArray();

			events.add(new TreeModelEvent(this, parentPath, childIxes, children));
		}
		return(events);
	}
	
	
	
	// =============== utility methods ===============
	
	private Object					getParent(Object obj)
		{ return(getParentMapper().apply(obj)); }
	
	@SuppressWarnings("rawtypes")
	private Collection<?>			getChildren(Object obj)
	{
		TVEntryPoint<Object>	ep = Util.getEP(obj);
		return(ep == null ? Collections.EMPTY_LIST : ep.getChildren(d_data, obj));
	}
	

	/**
	 * Groups objects by parent in first-seen order. Objects whose parent mapper returns null are
	 * skipped and get no event.
	 */
	private <E> Map<Object, Set<E>>	getParentChildMap(Collection<E> objs)
	{
		// group nodes by parent - used when sending multiple tree update events
		Map<Object, Set<E>>	map = new LinkedIdentityHashMap();
		for(E obj : objs)
		{
			Object parent = getParent(obj);
			if(parent == null) continue;
			Set<E>		children = map.get(parent);
			if(children == null)
			{
				children = new LinkedIdentityHashSet();
				map.put(parent, children);
			}
			children.add(obj);
		}
		return(map);
	}
	
}
