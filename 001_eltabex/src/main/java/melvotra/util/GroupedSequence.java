package melvotra.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * A tree of items kept in groups by order number, used to assemble menus, toolbars and tree roots
 * from contributions in any order: children sort by order, items of equal order keep the order in
 * which they were added. Each node holds a data object (a menu, a toolbar item, a model root, ...),
 * and named nodes can be found again to add to.
 */
public class GroupedSequence {
	/** A node met during a traversal, with its parent (null for the node traversed from). */
	public static class Step {
		public final GroupedSequence parent;
		public final GroupedSequence current;

		Step(GroupedSequence parent, GroupedSequence current) {
			this.parent = parent;
			this.current = current;
		}
	}

	public final Object data;
	private final String d_name;
	private final int d_order;
	private final List<GroupedSequence> d_children = new ArrayList<>();
	private int d_lastOrder;

	public GroupedSequence(String name, int order, Object data) {
		d_name = name;
		d_order = order;
		this.data = data;
	}

	/** Adds the node as a child, in the group of its own order. */
	public GroupedSequence add(GroupedSequence node) {
		d_children.add(node);
		d_children.sort(Comparator.comparingInt((GroupedSequence n) -> n.d_order));
		d_lastOrder = node.d_order;
		return node;
	}

	/** Adds a named child node in the given group and returns it. */
	public GroupedSequence add(String name, int order, Object data) {
		return add(new GroupedSequence(name, order, data));
	}

	/** Adds a named child node in the group last added to and returns it. */
	public GroupedSequence add(String name, Object data) {
		return add(name, d_lastOrder, data);
	}

	/** Adds an item in the given group; returns its node. */
	public GroupedSequence add(int order, Object data) {
		return add(null, order, data);
	}

	/** Adds an item in the group last added to; returns its node. */
	public GroupedSequence add(Object data) {
		return add(null, d_lastOrder, data);
	}

	/** Adds the items, in turn, in the given group; returns this node. */
	public GroupedSequence addAll(int order, Object... data) {
		for(Object d : data) {
			add(order, d);
		}
		return this;
	}

	/** The named node among the descendants (children first), or null. */
	public GroupedSequence getNode(String name) {
		for(GroupedSequence child : d_children) {
			if(name.equals(child.d_name)) {
				return child;
			}
		}
		for(GroupedSequence child : d_children) {
			final GroupedSequence found = child.getNode(name);
			if(found != null) {
				return found;
			}
		}
		return null;
	}

	/** The children, in order. */
	public List<GroupedSequence> getChildNodes() {
		return new ArrayList<>(d_children);
	}

	/** Visits this node and its descendants depth first, each node before its children. */
	public void traverse(Consumer<Step> visitor) {
		traverse(null, visitor);
	}

	private void traverse(GroupedSequence parent, Consumer<Step> visitor) {
		visitor.accept(new Step(parent, this));
		for(GroupedSequence child : getChildNodes()) {
			child.traverse(this, visitor);
		}
	}

	/** Visits, in traversal order, the nodes whose data is of the type. */
	public <T> void traverseByType(Class<T> type, BiConsumer<Step, ? super T> visitor) {
		traverse((step) -> {
			if(type.isInstance(step.current.data)) {
				visitor.accept(step, type.cast(step.current.data));
			}
		});
	}
}
