package eltabex.treeview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.util.Util;

import melvotra.gui.IDnDTreeModel;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.SortCache;
import melvotra.util.Task;

/**
 * The model tree: the model ({@link PyroMod}) at the root, below it the categories (views, tags, meshes,
 * ..., model checks) and their objects, as the objects' {@link TVEntryPoint}s give them. Renaming a node
 * renames the object, dropping dragged nodes moves the objects, each as one undoable task.
 * <p>
 * The tree view hands the model's events to {@link #update(Events)} (before the selection handler's
 * update), which tells the tree what was added, removed, moved and changed.
 */
public class PyroTreeModel implements IDnDTreeModel
{
	private final PyroMod d_pyMod;
	private final List<TreeModelListener> d_listeners = new ArrayList<>();
	/** The children of each node the tree has asked about, as the tree knows them. */
	private final Map<Object, SortCache<Object>> d_childCaches = new IdentityHashMap<>();
	private boolean d_dragging;

	/** The dragged objects and the nearest node holding them all. */
	private static class DragPacket extends DefaultDragPacket
	{
		private final Set<Object> d_objs = new LinkedIdentityHashSet<>();
		private final Object d_commonParent;

		DragPacket(List<TreePath> paths)
		{
			super(paths);
			TreePath common = null;
			for (TreePath path : paths)
			{
				d_objs.add(path.getLastPathComponent());
				TreePath parent = path.getParentPath();
				common = common == null ? parent : commonPath(common, parent);
			}
			d_commonParent = common == null ? null : common.getLastPathComponent();
		}

		private static TreePath commonPath(TreePath p1, TreePath p2)
		{
			if (p1 == null || p2 == null)
			{
				return null;
			}
			while (p1.getPathCount() > p2.getPathCount())
			{
				p1 = p1.getParentPath();
			}
			while (p2.getPathCount() > p1.getPathCount())
			{
				p2 = p2.getParentPath();
			}
			while (p1 != null && p1.getLastPathComponent() != p2.getLastPathComponent())
			{
				p1 = p1.getParentPath();
				p2 = p2.getParentPath();
			}
			return p1;
		}
	}

	public PyroTreeModel(PyroMod pyMod)
	{
		d_pyMod = pyMod;
	}

	private static TVEntryPoint<Object> ep(Object obj)
	{
		return TVEntryPoints.ep(obj);
	}

	// ------------------------------------------------------------------------------------------------
	// TreeModel

	@Override
	public Object getRoot()
	{
		return d_pyMod;
	}

	@Override
	public boolean isLeaf(Object node)
	{
		TVEntryPoint<Object> ep = ep(node);
		return ep == null || ep.isLeaf(d_pyMod, node);
	}

	@Override
	public int getChildCount(Object parent)
	{
		return getChildCache(parent).size();
	}

	@Override
	public Object getChild(Object parent, int index)
	{
		SortCache<Object> cache = getChildCache(parent);
		return index >= 0 && index < cache.size() ? cache.get(index) : null;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		if (parent == null || child == null)
		{
			return -1;
		}
		return getChildCache(parent).indexOf(child);
	}

	/** Renames the object of the node (if it may be renamed and the name is free in its rename group). */
	@Override
	public void valueForPathChanged(TreePath path, Object newValue)
	{
		Object obj = path.getLastPathComponent();
		TVEntryPoint<Object> ep = ep(obj);
		if (ep == null || newValue == null || !ep.canRename(d_pyMod, obj))
		{
			return;
		}
		String name = newValue.toString().trim();
		if (name.isEmpty() || name.equals(ep.getName(obj)))
		{
			return;
		}
		IRenameGroup group = ep.getRenameGroup(d_pyMod, obj);
		if (group != null && group.findNamed(d_pyMod, name, obj) != null)
		{
			EltaBex app = EltaBex.getApp();
			if (app != null)
			{
				JOptionPane.showMessageDialog(app.getActiveFrame(),
						String.format(Intl.intl("The name \"%s\" is already in use."), name), Intl.intl("Rename"),
						JOptionPane.ERROR_MESSAGE);
			}
			return;
		}
		d_pyMod.getTaskManager().exec(ep.getRenameTask(d_pyMod, obj, name), Intl.intl("Rename"));
	}

	@Override
	public void addTreeModelListener(TreeModelListener l)
	{
		d_listeners.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l)
	{
		d_listeners.remove(l);
	}

	private SortCache<Object> getChildCache(Object parent)
	{
		return d_childCaches.computeIfAbsent(parent, p -> new SortCache<>(getTreeviewChildren(p)));
	}

	private Collection<?> getTreeviewChildren(Object parent)
	{
		TVEntryPoint<Object> ep = ep(parent);
		return ep == null ? Collections.emptyList() : ep.getTreeviewChildren(d_pyMod, parent);
	}

	private Object getTreeviewParent(Object obj)
	{
		TVEntryPoint<Object> ep = ep(obj);
		return ep == null ? null : ep.getTreeviewParent(d_pyMod, obj);
	}

	/** The path of the object's node, or null if the object does not show in the tree. */
	public TreePath pathForObject(Object obj)
	{
		List<Object> nodes = new ArrayList<>();
		for (Object node = obj; node != d_pyMod; node = getTreeviewParent(node))
		{
			if (node == null || nodes.size() > 1000)
			{
				return null;
			}
			nodes.add(node);
		}
		nodes.add(d_pyMod);
		Collections.reverse(nodes);
		for (int m = 1; m < nodes.size(); m++)
		{
			if (getIndexOfChild(nodes.get(m - 1), nodes.get(m)) < 0)
			{
				return null;
			}
		}
		return new TreePath(nodes.toArray());
	}

	// ------------------------------------------------------------------------------------------------
	// drag and drop

	@Override
	@SuppressWarnings("unchecked")
	public IDragPacket preparePacket(List<? extends TreePath> paths)
	{
		return new DragPacket((List<TreePath>) paths);
	}

	@Override
	public boolean isLeafDroppable(Object leaf)
	{
		TVEntryPoint<Object> ep = ep(leaf);
		return ep != null && ep.isDroppable(d_pyMod, leaf);
	}

	@Override
	public boolean canDrop(IDragPacket packet, Object target)
	{
		TVEntryPoint<Object> ep = ep(target);
		if (!(packet instanceof DragPacket pkt) || ep == null || !ep.isDroppable(d_pyMod, target))
		{
			return false;
		}
		for (Object obj : pkt.d_objs)
		{
			if (!(obj instanceof IPyroObject) || obj == target)
			{
				return false;
			}
		}
		return ep.canDrop(d_pyMod, target, pkt.d_objs, pkt.d_commonParent);
	}

	/** Moves the dragged objects into the target, before its child node at <tt>insertPos</tt>. */
	@Override
	public void drop(IDragPacket packet, Object target, int insertPos)
	{
		if (!canDrop(packet, target))
		{
			return;
		}
		int pos = insertPos;
		if (target instanceof IPyroObject pobj)
		{
			// the tree may hide members: the position is that of the member shown at insertPos
			List<? extends IPyroObject> members = new ArrayList<>(pobj.getMembers());
			SortCache<Object> children = getChildCache(target);
			pos = members.size();
			if (insertPos >= 0 && insertPos < children.size())
			{
				int ix = Util.indexOf(members, children.get(insertPos));
				if (ix >= 0)
				{
					pos = ix;
				}
			}
		}
		Task task = ep(target).drop(d_pyMod, target, pos, new ArrayList<>(((DragPacket) packet).d_objs));
		d_pyMod.getTaskManager().exec(task, Intl.intl("Move Objects"));
	}

	/** Moves the dragged objects into the target, after its other children. */
	@Override
	public void drop(IDragPacket packet, Object target)
	{
		drop(packet, target, Integer.MAX_VALUE);
	}

	@Override
	public boolean isDragging()
	{
		return d_dragging;
	}

	/** Set by the tree view while nodes are being dragged (the tree's selection then is not the model's). */
	public void setDragging(boolean dragging)
	{
		d_dragging = dragging;
	}

	// ------------------------------------------------------------------------------------------------
	// updates from the model's events

	/**
	 * Tells the tree about the changes of the model: nodes inserted into, removed from or reordered in
	 * the groups whose members changed, and nodes whose looks changed (with their ancestors, whose
	 * looks follow their members'). A change of the whole model rebuilds the tree.
	 */
	public void update(Events events)
	{
		boolean reset = false;
		Set<Object> parents = new LinkedIdentityHashSet<>();
		Set<Object> changed = new LinkedIdentityHashSet<>();
		for (EventChannel<?> channel : events.getAffectedChannels(Object.class))
		{
			reset |= channel.containsChange(PyroMod.EVT_MODEL_CHANGED);
			parents.addAll(channel.getChangedObjs(PyroMod.EVT_CHILDREN_ADDED, PyroMod.EVT_CHILDREN_REMOVED));
			for (Object added : channel.getAddedObjs())
			{
				Object parent = getTreeviewParent(added);
				if (parent != null)
				{
					parents.add(parent);
				}
			}
			changed.addAll(channel.getChangedNotOfType(PyroMod.EVT_SEL, PyroMod.EVT_PARENT_CHANGED,
					PyroMod.EVT_CHILDREN_ADDED, PyroMod.EVT_CHILDREN_REMOVED));
		}
		if (reset)
		{
			d_childCaches.clear();
			fireTreeStructureChanged(new TreeModelEvent(this, new TreePath(d_pyMod)));
			return;
		}
		for (Object parent : parents)
		{
			updateChildren(parent);
			changed.add(parent);
		}
		fireNodesChanged(changed);
	}

	/** Tells the tree that the objects' rows look different (an icon made later, ...). */
	public void fireDecorationChanged(Collection<?> objs)
	{
		fireNodesChanged(objs);
	}

	/** Brings the cached children of the parent up to date and tells the tree how they changed. */
	private void updateChildren(Object parent)
	{
		SortCache<Object> oldCache = d_childCaches.get(parent);
		if (oldCache == null)
		{
			// the tree never asked for them
			return;
		}
		TreePath path = pathForObject(parent);
		List<Object> newChildren = new ArrayList<>(getTreeviewChildren(parent));
		if (path == null)
		{
			dropCaches(parent);
			return;
		}
		Set<Object> inNew = identitySet(newChildren);
		List<Object> oldChildren = new ArrayList<>(oldCache.size());
		for (int m = 0; m < oldCache.size(); m++)
		{
			oldChildren.add(oldCache.get(m));
		}
		Set<Object> inOld = identitySet(oldChildren);

		List<Object> kept = new ArrayList<>();
		List<Integer> removedIxes = new ArrayList<>();
		List<Object> removed = new ArrayList<>();
		for (int m = 0; m < oldChildren.size(); m++)
		{
			Object child = oldChildren.get(m);
			if (inNew.contains(child))
			{
				kept.add(child);
			}
			else
			{
				removedIxes.add(m);
				removed.add(child);
			}
		}
		List<Object> keptInNewOrder = new ArrayList<>();
		List<Integer> addedIxes = new ArrayList<>();
		List<Object> added = new ArrayList<>();
		for (int m = 0; m < newChildren.size(); m++)
		{
			Object child = newChildren.get(m);
			if (inOld.contains(child))
			{
				keptInNewOrder.add(child);
			}
			else
			{
				addedIxes.add(m);
				added.add(child);
			}
		}
		removed.forEach(this::dropCaches);
		added.forEach(this::dropCaches);

		if (!sameObjects(kept, keptInNewOrder))
		{
			// reordered
			d_childCaches.put(parent, new SortCache<>(newChildren));
			fireTreeStructureChanged(new TreeModelEvent(this, path));
			return;
		}
		if (!removed.isEmpty())
		{
			d_childCaches.put(parent, new SortCache<>(kept));
			fireTreeNodesRemoved(new TreeModelEvent(this, path, toArray(removedIxes), removed.toArray()));
		}
		d_childCaches.put(parent, new SortCache<>(newChildren));
		if (!added.isEmpty())
		{
			fireTreeNodesInserted(new TreeModelEvent(this, path, toArray(addedIxes), added.toArray()));
		}
	}

	/** Forgets the cached children of the object and of its descendants. */
	private void dropCaches(Object obj)
	{
		SortCache<Object> cache = d_childCaches.remove(obj);
		if (cache != null)
		{
			for (int m = 0; m < cache.size(); m++)
			{
				dropCaches(cache.get(m));
			}
		}
	}

	/** Tells the tree the rows of the objects and of their ancestors changed, grouped by parent. */
	private void fireNodesChanged(Collection<?> objs)
	{
		Set<Object> nodes = new LinkedIdentityHashSet<>();
		for (Object obj : objs)
		{
			for (Object node = obj; node != null && node != d_pyMod && nodes.add(node); node = getTreeviewParent(node))
			{
				// the ancestors too
			}
		}
		Map<Object, List<Object>> byParent = new LinkedIdentityHashMap<>();
		for (Object node : nodes)
		{
			Object parent = getTreeviewParent(node);
			if (parent != null && d_childCaches.containsKey(parent))
			{
				byParent.computeIfAbsent(parent, p -> new ArrayList<>()).add(node);
			}
		}
		for (Map.Entry<Object, List<Object>> entry : byParent.entrySet())
		{
			SortCache<Object> cache = d_childCaches.get(entry.getKey());
			List<Integer> ixes = new ArrayList<>();
			List<Object> children = new ArrayList<>();
			for (Object child : entry.getValue())
			{
				int ix = cache.indexOf(child);
				if (ix >= 0)
				{
					ixes.add(ix);
					children.add(child);
				}
			}
			if (ixes.isEmpty())
			{
				continue;
			}
			TreePath path = pathForObject(entry.getKey());
			if (path != null)
			{
				fireTreeNodesChanged(new TreeModelEvent(this, path, toArray(ixes), children.toArray()));
			}
		}
	}

	private static Set<Object> identitySet(Collection<?> objs)
	{
		Set<Object> set = Collections.newSetFromMap(new IdentityHashMap<>());
		set.addAll(objs);
		return set;
	}

	private static boolean sameObjects(List<?> l1, List<?> l2)
	{
		if (l1.size() != l2.size())
		{
			return false;
		}
		for (int m = 0; m < l1.size(); m++)
		{
			if (l1.get(m) != l2.get(m))
			{
				return false;
			}
		}
		return true;
	}

	private static int[] toArray(List<Integer> ixes)
	{
		return ixes.stream().mapToInt(Integer::intValue).toArray();
	}

	private void fireTreeStructureChanged(TreeModelEvent evt)
	{
		for (TreeModelListener l : new ArrayList<>(d_listeners))
		{
			l.treeStructureChanged(evt);
		}
	}

	private void fireTreeNodesChanged(TreeModelEvent evt)
	{
		for (TreeModelListener l : new ArrayList<>(d_listeners))
		{
			l.treeNodesChanged(evt);
		}
	}

	private void fireTreeNodesInserted(TreeModelEvent evt)
	{
		for (TreeModelListener l : new ArrayList<>(d_listeners))
		{
			l.treeNodesInserted(evt);
		}
	}

	private void fireTreeNodesRemoved(TreeModelEvent evt)
	{
		for (TreeModelListener l : new ArrayList<>(d_listeners))
		{
			l.treeNodesRemoved(evt);
		}
	}
}
