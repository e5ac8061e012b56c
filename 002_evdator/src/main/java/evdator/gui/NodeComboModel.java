package evdator.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ListDataListener;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/**
 * A model of a drop-down list which presents a collection of objects (which
 * represent part of a hierarchical structure) in a tree structure<br>
 * <br>
 * This combo box model also allows you to provide a filter which excludes
 * certain items. This also excludes their children.
 */
public class NodeComboModel<T extends IMerlinObj> extends DefaultComboBoxModel<Object> implements IEventObserver {

	private static final long serialVersionUID = 3524215406363426536L;
	
	private final EvdatorData d_md;
	private final Class<T> d_type;
	private final RootFinder<T> d_rootFinder;
	
	/* -------------------------------------------------------------------------
	 * Misc Classes
	 */
	
	public interface RootFinder<T extends IMerlinObj> {
		
		public Collection<? extends T> getRoots(EvdatorData md);
		
		public boolean includeRoot();
		
		/**
		 * Determines which objects can be selected. An object that is deemed to
		 * not be "valid" by this filter will be hidden from the combo, along
		 * with all its children.
		 */
		public Predicate<? super T> getFilter(EvdatorData md);
		
	}
	
	/**
	 * Pairs a node with its nesting depth in the walk. Depth is 0 for each walked root (or each
	 * root's child) and rises by 1 per level below it.
	 */
	public static class CompositeItem<T extends IMerlinObj> {
		
		public T composite;
		public int depth;
		
		public CompositeItem(T composite, int depth) {
			this.composite = composite;
			this.depth = depth;
		}

	}
	
	/* -------------------------------------------------------------------------
	 * Constructor + Basic Methods
	 */
	
	public NodeComboModel(EvdatorData md, Class<T> type, RootFinder<T> rootFinder) {
		d_md = md;
		d_type = type;
		d_rootFinder = rootFinder;
		// The model registers itself before the first regen, so it stays subscribed to these data
		// events for its whole life.
		d_md.getEvents().addObserver(this);
		regen();
	}

	public EvdatorData getData() {
		return d_md;
	}
	
	/* -------------------------------------------------------------------------
	 * Overhead
	 */
	
	@Override
	public void update(Events events) {
		Collection<?> roots = d_rootFinder.getRoots(getData());
		@SuppressWarnings({ "rawtypes", "unchecked" })
		Class parentType = getData().hierarchy.getCommonParent(roots).getClass();
		
		// Changes to the item type or to the roots' common parent type trigger a regen. Changes
		// made up only of selection or visibility updates are ignored.
		boolean changed = Stream.concat(
				events.getAffectedChannels(d_type).stream(),
				events.getAffectedChannels(parentType).stream())
			.anyMatch(ec -> !((EventChannel) ec).areChangesExclusiveTo(EvdatorData.SELECTION_CHANGED, EvdatorData.VISIBILITY));
		
		if (changed) {
			regen();
		}
	}
	
	/**
	 * Regenerates the list within the model
	 */
	private void regen() {
		
		// Save old selection
		T selectedNode = getSelectedNode();
		
		// Generate new objects
		removeAllElements();
		// Listeners are detached during the inserts so that views get one interval-added event for
		// the whole list instead of one per element.
		ListDataListener[] listeners = getListDataListeners();
		for (ListDataListener listener : listeners) {
			removeListDataListener(listener);
		}
		Collection<?> objs = getObjects();
		for (Object o : objs) {
			insertElementAt(o, getSize());
		}
		for (ListDataListener listener : listeners) {
			addListDataListener(listener);
		}
		fireIntervalAdded(this, 0, objs.size() - 1);
		
		// Load old selection
		CompositeItem<T> item = itemFromComposite(selectedNode);
		// If the old node is gone, the first item is selected. On an empty list this passes null,
		// which the override ignores, so nothing is selected.
		if (item == null) item = getFirstCompositeItem();
		setSelectedItem(item);
		
	}
	
	/**
	 * @return all the valid objects in this model, as {@link CompositeItem}s.<br>
	 * <br>
	 * If {@link RootFinder#includeRoot()} is true, each root returned by
	 * {@link #d_rootFinder} is walked as a tree. Otherwise the children of
	 * every root are walked, as though they shared the same parent.
	 */
	protected Collection<?> getObjects() {
		
		Predicate<? super T> filter = d_rootFinder.getFilter(d_md);
		
		Collection<Object> objs = new ArrayList<>();
		if (d_rootFinder.includeRoot()) {
			// Simple - walk the entire tree
			for (IMerlinObj root : d_rootFinder.getRoots(d_md)) {
				buildGroupList(objs, filter, root, 0);
			}
		} else {
			// The children of the roots section - walk each child as a tree
			for (IMerlinObj root : d_rootFinder.getRoots(d_md)) {
				for (IMerlinObj child : root.getChildren()) {
					buildGroupList(objs, filter, child, 0);
				}
			}
		}
		return objs;
	}
	
	/**
	 * A node that is not of the model's type, or that the filter rejects, is skipped along with
	 * its whole subtree. Its descendants are hidden even if they would pass on their own.
	 */
	private void buildGroupList(Collection<Object> objs, Predicate<? super T> filter, IMerlinObj item, int depth) {
		
		if (d_type.isInstance(item) && filter.test(d_type.cast(item))) {
			objs.add(new CompositeItem<>(item, depth));
			for (IMerlinObj child : item.getChildren()) {
				buildGroupList(objs, filter, child, depth + 1);
			}
		}
		
	}
	
	/* -------------------------------------------------------------------------
	 * Select
	 */
	
	/**
	 * Sets the current selection to the composite object iff <code>comp</code>
	 * can be found in the model. Otherwise the current selection will be
	 * unchanged.
	 */
	public void setSelectedNode(T comp) {
		CompositeItem<T> selItem = itemFromComposite(comp);
		if (selItem != null) {
			setSelectedItem(selItem);
		}
	}
	
	public T getSelectedNode() {
		@SuppressWarnings("unchecked")
		CompositeItem<T> item = (CompositeItem<T>) getSelectedItem();
		return item != null ? item.composite : null;
	}
	
	/**
	 * Anything but a CompositeItem, including null and typed text, is ignored. The selection
	 * cannot be cleared through this method.
	 */
	@Override
	public void setSelectedItem(Object anObject) {
		if (anObject instanceof CompositeItem<?>) {
			super.setSelectedItem(anObject);
		}
	}
	
	private CompositeItem<T> getFirstCompositeItem() {
		for (int i = 0; i < getSize(); i++) {
			Object obj = getElementAt(i);
			if (obj instanceof CompositeItem<?>) {
				@SuppressWarnings("unchecked")
				CompositeItem<T> item = (CompositeItem<T>) obj;
				return item;
			}
		}
		return null;
	}
	
	private CompositeItem<T> itemFromComposite(T composite) {
		for (int i = 0; i < getSize(); i++) {
			Object obj = getElementAt(i);
			if (obj instanceof CompositeItem<?>) {
				@SuppressWarnings("unchecked")
				CompositeItem<T> item = (CompositeItem<T>) obj;
				// Nodes are matched by identity, not equals.
				if (item.composite == composite) return item;
			}
		}
		return null;
	}
	
}
