package melvotra.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** Tree model of an {@link AbstractDnDTree}: decides what may be dragged where and performs drops. */
public interface IDnDTreeModel extends TreeModel {
	/** What is being dragged. */
	interface IDragPacket {
		List<TreePath> getPaths();
	}

	/** A packet holding the dragged paths. */
	class DefaultDragPacket implements IDragPacket {
		private final List<TreePath> d_paths;

		public DefaultDragPacket(List<TreePath> paths) {
			d_paths = Collections.unmodifiableList(new ArrayList<>(paths));
		}

		@Override
		public List<TreePath> getPaths() {
			return d_paths;
		}
	}

	/** The packet for dragging the given paths. */
	IDragPacket preparePacket(List<? extends TreePath> paths);

	/** Whether objects can be dropped onto the leaf <tt>leaf</tt>. */
	boolean isLeafDroppable(Object leaf);

	boolean canDrop(IDragPacket packet, Object target);

	/** Drop into <tt>target</tt> at the child position <tt>insertPos</tt>. */
	void drop(IDragPacket packet, Object target, int insertPos);

	/** Drop onto <tt>target</tt>. */
	void drop(IDragPacket packet, Object target);

	boolean isDragging();
}
