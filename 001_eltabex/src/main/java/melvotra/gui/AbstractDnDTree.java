package melvotra.gui;

import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Arrays;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * Tree whose nodes can be dragged onto or between other nodes; its
 * {@link IDnDTreeModel} decides and performs the drops.
 */
public abstract class AbstractDnDTree extends JTree {
	private static final long serialVersionUID = 1L;

	private static final DataFlavor PACKET_FLAVOR = new DataFlavor(IDnDTreeModel.IDragPacket.class, "tree nodes");

	private boolean d_selectNodeOnCollapse = true;
	/** True while a node collapses. */
	private boolean d_collapsing;

	protected AbstractDnDTree(IDnDTreeModel model) {
		super(model);
		setDragEnabled(true);
		setDropMode(DropMode.ON_OR_INSERT);
		setTransferHandler(new DnDHandler());
	}

	private IDnDTreeModel dndModel() {
		return (IDnDTreeModel)getModel();
	}

	/**
	 * Whether collapsing a node that hides selected nodes selects the
	 * collapsed node instead (the default); when false the selection is kept.
	 */
	public void setSelectNodeOnCollapse(boolean select) {
		d_selectNodeOnCollapse = select;
	}

	@Override
	protected void setExpandedState(TreePath path, boolean state) {
		d_collapsing = !state;
		try {
			super.setExpandedState(path, state);
		} finally {
			d_collapsing = false;
		}
	}

	/** Keeps the selection on a collapse if so set; nodes taken out of the model always leave the selection. */
	@Override
	protected boolean removeDescendantSelectedPaths(TreePath path, boolean includePath) {
		return (d_selectNodeOnCollapse || !d_collapsing) && super.removeDescendantSelectedPaths(path, includePath);
	}

	/**
	 * The path of the row at the location, the row taken across the tree's
	 * whole width; null where there is no row (below the last one).
	 */
	public TreePath getExtendedPathForLocation(int x, int y) {
		final int row = getClosestRowForLocation(x, y);
		final Rectangle bounds = getRowBounds(row);
		return (bounds != null && y >= bounds.y && y < bounds.y + bounds.height ? getPathForRow(row) : null);
	}

	private class DnDHandler extends TransferHandler {
		private static final long serialVersionUID = 1L;

		@Override
		public int getSourceActions(JComponent c) {
			return MOVE;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			final TreePath[] paths = getSelectionPaths();
			if(paths == null)
				return null;
			final IDnDTreeModel.IDragPacket packet = dndModel().preparePacket(Arrays.asList(paths));
			return new Transferable() {
				@Override
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] {PACKET_FLAVOR};
				}

				@Override
				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return PACKET_FLAVOR.equals(flavor);
				}

				@Override
				public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
					if(!isDataFlavorSupported(flavor))
						throw new UnsupportedFlavorException(flavor);
					return packet;
				}
			};
		}

		private IDnDTreeModel.IDragPacket packet(TransferSupport support) {
			try {
				return (IDnDTreeModel.IDragPacket)support.getTransferable().getTransferData(PACKET_FLAVOR);
			} catch(Exception e) {
				return null;
			}
		}

		@Override
		public boolean canImport(TransferSupport support) {
			if(!support.isDrop() || !support.isDataFlavorSupported(PACKET_FLAVOR))
				return false;
			final JTree.DropLocation loc = (JTree.DropLocation)support.getDropLocation();
			if(loc.getPath() == null)
				return false;
			final Object target = loc.getPath().getLastPathComponent();
			if(loc.getChildIndex() < 0 && dndModel().isLeaf(target) && !dndModel().isLeafDroppable(target))
				return false;
			final IDnDTreeModel.IDragPacket packet = packet(support);
			return packet != null && dndModel().canDrop(packet, target);
		}

		@Override
		public boolean importData(TransferSupport support) {
			if(!canImport(support))
				return false;
			final JTree.DropLocation loc = (JTree.DropLocation)support.getDropLocation();
			final Object target = loc.getPath().getLastPathComponent();
			if(loc.getChildIndex() < 0)
				dndModel().drop(packet(support), target);
			else
				dndModel().drop(packet(support), target, loc.getChildIndex());
			return true;
		}
	}
}
