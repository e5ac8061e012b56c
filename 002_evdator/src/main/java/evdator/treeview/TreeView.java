/*
 * Shows the EvdatorData object hierarchy as a drag-and-drop JTree with a hidden root, whose floors
 * node is expanded at startup. The constructor installs the custom model, selection model,
 * renderer, editor, mouse listeners and copy/paste keys, then registers the view as an observer of
 * the data's events. Each event batch flows through update: the model applies changes,
 * FriendlyExpansionHack expands nodes for imports, additions and selections, and the selection
 * handler syncs the selection. Expand and collapse calls record the current selection so that the
 * custom selection model can skip the next clear.
 */
package evdator.treeview;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

import melvotra.gui.AbstractDnDTree;
import melvotra.gui.BooleanAction;
import melvotra.gui.ContextMenuListener;
import melvotra.gui.ContextMenuModel;
import melvotra.gui.IDnDTreeModel;
import melvotra.gui.SecondClickRenameListener;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.EditProps;
import evdator.actions.ShowView;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.copypaste.Copy;
import evdator.actions.copypaste.Paste;
import evdator.actions.importgeom.Import;
import evdator.data.IMerlinObj;
import evdator.data.MerlinSelectionModel;
import evdator.data.EvdatorData;
import evdator.feature.comps.IDefaultAction;
import evdator.gui.guiUtil;
import evdator.treeview.actions.BeginRename;

public class TreeView extends AbstractDnDTree implements
        ContextMenuModel, IEventObserver {
	private static final long serialVersionUID = -1742237433017336355L;

	private final EvdatorData d_data;
	private final Model d_model;
	private final SelectionHandler d_selectionHandler;
	private final FriendlyExpansionHack d_expansionHack;
	private final SelectionScroller d_selScroll;
	private AutoExpandAction d_autoExpandAction;
	private Action d_collapseAllAction;
	private Action d_expandAllAction;
	private final List<UIHook> d_doubleClickActions = new ArrayList<>();

	/**
	 * Set by expandPath and collapsePath and consumed by EvdatorTreeSelectionModel.clearSelection.
	 * A null or empty value means no clear is skipped.
	 */
	private TreePath[] d_preExpandSelectionPaths;

	public TreeView(EvdatorData data) {
		super(new Model(data));

		// evdator selection model keeps the selection when the tree view
		// expands or collapses elements
		this.setSelectionModel(new EvdatorTreeSelectionModel());

		// cache references
		this.d_data = data;
		// The custom selection model is already installed at this point, so the SelectionHandler
		// created below is given it rather than JTree's default model.
		this.d_model = (Model) super.getModel();

		// JTree only shows tooltips from its renderer once it is registered with the shared
		// ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(this);

		// config
		this.setExpandsSelectedPaths(false);
		this.setRootVisible(false);
		this.setShowsRootHandles(true);
		this.setScrollsOnExpand(true);
		this.setLargeModel(true);
		this.setSelectNodeOnCollapse(false);
		this.setCellRenderer(new CellRenderer(this.d_data));

		// A row height of 0 lets the renderer size each row. A toggle click count of 0 stops row
		// clicks from expanding or collapsing, which leaves double-clicks to MouseEditListener.
		this.setRowHeight(0);
		this.setToggleClickCount(0);

		this.setEditable(true);
		this.setCellEditor(new CellEditor(this.d_data, this,
		        (CellRenderer) this.getCellRenderer()));

		// listeners
		this.d_selectionHandler = new SelectionHandler(this.d_data,
		        this.getSelectionModel(), (Model) this.getModel());

		this.d_expansionHack = new FriendlyExpansionHack(this, this.d_data);
		this.d_selScroll = new SelectionScroller(this, this.d_model);

		this.addMouseListener(new MouseEditListener());
		this.addMouseListener(new PthSecondClickRenameListener(this));
		this.addMouseListener(new SelectionRemovalListener());
		this.addMouseListener(new ContextMenuListener(this));

		// expand the root node
		expandRootNode(data.floors);

		// keybinding for the copy/paste stuff
		this.getInputMap().put(
		        (KeyStroke) Copy.UI_HOOK
		                .getValue(Action.ACCELERATOR_KEY),
		        Copy.UI_HOOK);
		// As with the copy binding above, the accelerator comes from the hook's own
		// ACCELERATOR_KEY value, and the hook object itself serves as the action key.
		this.getInputMap().put(
		        (KeyStroke) Paste.UI_HOOK
		                .getValue(Action.ACCELERATOR_KEY),
		        Paste.UI_HOOK);

		// From here on, every event batch of the data reaches update.
		data.getEvents().addObserver(this);

		this.setMinimumSize(new Dimension(200, 200));

		// set up the default actions
		this.d_doubleClickActions.add(EditProps.UI_HOOK);
		// List order sets priority: MouseEditListener runs only the first enabled hook. Property
		// editing therefore wins over showing a view, and hooks from IDefaultAction components
		// come last.
		this.d_doubleClickActions.add(ShowView.CONTEXT_HOOK);

		EvdatorApp.getApp()
		        .getComponents(IDefaultAction.class)
		        .stream()
		        .flatMap(
		                ctxComp -> ctxComp.getDoubleClickActions().stream())
		        .forEach(
		                dblClickHook -> this.d_doubleClickActions
		                        .add(dblClickHook));
	}

	/**
	 * Scrolls to each selected object in turn and skips objects that have no tree path. When
	 * several objects are selected, the one scrolled to last ends up in view.
	 */
	public void showCurrentSelection() {
		MerlinSelectionModel sel = this.d_data.selection;
		Set<Object> selObjs = sel.getSelected(Object.class);
		for (Object o : selObjs) {
			TreePath path = this.d_model.getPath(o);
			if (path != null) {
				scrollPathToVisible(path);
			}
		}
	}

	@Override
	public void collapsePath(TreePath path) {
		// The selection is recorded first, so that a clearSelection triggered while the tree
		// collapses is skipped.
		this.d_preExpandSelectionPaths = this.getSelectionPaths();
		super.collapsePath(path);
	}

	@Override
	public void expandPath(TreePath path) {
		this.d_preExpandSelectionPaths = this.getSelectionPaths();
		super.expandPath(path);
	}

	@Override
	public void removeSelectionPaths(TreePath[] paths) {
		super.removeSelectionPaths(paths);
	}

	/**
	 * The action is created once and then shared, and each call returns a new toolbar button bound
	 * to it. Because of the AutoExpandAction constructor, the first call also switches selection
	 * tracking and scrolling off.
	 */
	public JToggleButton getAutoExpandButton() {
		if (this.d_autoExpandAction == null) {
			this.d_autoExpandAction = new AutoExpandAction(this);
		}
		return guiUtil
		        .createToolbarToggleButton(this.d_autoExpandAction);
	}

	/**
	 * Uses the tree UI's expanded-node icon for Collapse All, and the expand button below uses the
	 * collapsed-node icon. Both casts require the installed UI to be a BasicTreeUI.
	 */
	public JButton getCollapseAllButton() {
		if (this.d_collapseAllAction == null) {
			this.d_collapseAllAction = new UIHook(
			        new CollapseAllAction(),
			        Intl.intl("Collapse All"),
			        ((BasicTreeUI) this.getUI()).getExpandedIcon(), 0);
		}

		return guiUtil
		        .createToolbarButton(this.d_collapseAllAction);
	}

	public JButton getExpandAllButton() {
		if (this.d_expandAllAction == null) {
			this.d_expandAllAction = new UIHook(
			        new ExpandAllAction(),
			        Intl.intl("Expand All"),
			        ((BasicTreeUI) this.getUI()).getCollapsedIcon(), 0);
		}

		return guiUtil
		        .createToolbarButton(this.d_expandAllAction);

	}

	/**
	 * Hands the recursive collapse from the data root to md.ui instead of running it directly
	 * inside run.
	 */
	private class CollapseAllAction extends AMerlinOp {
		@Override
		public void run(EvdatorApp app, EvdatorData md) {
			md.ui(() -> TreeView.this.collapseAll(TreeView.this.d_data));
		}
	}

	private class ExpandAllAction extends AMerlinOp {
		@Override
		public void run(EvdatorApp app, EvdatorData md) {
			md.ui(() -> TreeView.this.expandAll(TreeView.this.d_data));
		}
	}

	/**
	 * Toggle for selection tracking. When it is on, FriendlyExpansionHack expands to newly
	 * selected objects and SelectionScroller scrolls to them.
	 */
	private static class AutoExpandAction extends BooleanAction {
		private static final long serialVersionUID = 7180023957755234151L;

		private final TreeView d_tv;
		public static final Icon ICON = UIHook
		        .loadIcon("melvotra/gui/graphics/Refresh16.gif");

		public AutoExpandAction(TreeView tv) {
			super(Intl.intl("Auto Expand Selection"),
			        false, ICON);
			this.d_tv = tv;

			// default off
			this.d_tv.d_expansionHack.setEnableSelectionTracking(false);
			this.d_tv.d_selScroll.setEnabled(false);
		}

		@Override
		protected void stateChanged() {
			// The new state comes from flipping the expansion hack's flag rather than reading the
			// action's own value. The hack and the scroller are always set to that same value.
			AMerlinOp op = new AMerlinOp() {
				@Override
				public void run(EvdatorApp app, EvdatorData md) {
					boolean newState = !AutoExpandAction.this.d_tv.d_expansionHack
					        .isEnabledSelectionTracking();
					AutoExpandAction.this.d_tv.d_expansionHack
					        .setEnableSelectionTracking(newState);
					AutoExpandAction.this.d_tv.d_selScroll
					        .setEnabled(newState);

					// When tracking is switched on, every selected object and its children are
					// scrolled to at once, without waiting for the next selection change.
					if (newState) {
						MerlinSelectionModel sel = md.selection;
						Set<Object> selObjs = sel
						        .getSelectedWithChildren(Object.class);
						for (Object o : selObjs) {
							TreePath path = AutoExpandAction.this.d_tv.d_model
							        .getPath(o);
							if (path != null) {
								AutoExpandAction.this.d_tv
								        .scrollPathToVisible(path);
							}
						}
					}
				}
			};
			// Runs the op through UIHook, with a log label formatted from this action.
			UIHook.run(null, UIHook.formatForActionLog(this), op, 0);
		}
	}

	/**
	 * Works post-order: children are collapsed before their parent, so a node reopened later shows
	 * its descendants collapsed too. Leaves return at once, and this method never collapses the
	 * data root itself, because its row is hidden and holds everything.
	 */
	public void collapseAll(IMerlinObj obj) {
		Collection<? extends IMerlinObj> children = obj.getChildren();

		// base case
		if (children.isEmpty())
			return;

		// collapse children
		for (IMerlinObj child : children) {
			collapseAll(child);
		}

		// ignore root node
		if (obj == this.d_data)
			return;

		TreePath path = this.d_model.getPath(obj);
		if (path != null) {
			collapsePath(path);
		}
	}

	/**
	 * Works pre-order: a node is expanded before its children are visited. Leaves are skipped
	 * because they have nothing to expand, and unlike collapseAll, the root is expanded as well.
	 */
	public void expandAll(IMerlinObj obj) {
		Collection<? extends IMerlinObj> children = obj.getChildren();

		if (children.isEmpty())
			return;

		TreePath path = this.d_model.getPath(obj);
		if (path != null) {
			expandPath(path);
		}

		// expand children
		for (IMerlinObj child : children) {
			expandAll(child);
		}
	}

	/**
	 * Returns null, so no menu is shown, when the tree is disabled or the click hits no row; a
	 * click on empty space also clears the selection. A right click on an unselected row first
	 * replaces the selection with that row, while a click inside the selection keeps a multi-row
	 * selection intact.
	 */
	public JPopupMenu getContextMenu(MouseEvent e) {
		if (!this.isEnabled())
			return null;

		// lookup the object at the current location
		TreePath clickPath = getPathForLocation(e.getX(), e.getY());

		// maybe disable
		if (clickPath == null) {
			clearSelection();
			return null;
		}

		// if the right click was on unselected row, select the object
		// under the pointer instead of context menu'ing the selection
		if (!this.isPathSelected(clickPath))
			// select the object under the pointer
			this.setSelectionPath(clickPath);

		// return our context menu
		return EvdatorApp.getApp().getContextMenu();
	}

	/**
	 * Expands the node for o only when the model has a path for it.
	 */
	private void expandRootNode(IMerlinObj o) {
		TreePath path = this.d_model.getPath(o);
		if (path != null) {
			this.expandPath(path);
		}
	}

	/**
	 * Expands tree nodes in response to data events. Its flag is the selection-tracking switch,
	 * but objects whose entry point forces auto-expansion are expanded even while the flag is off.
	 */
	private class FriendlyExpansionHack {
		private final TreeView d_ptv;
		private boolean d_enableAutoExpand;
		private final EvdatorData d_md;

		public FriendlyExpansionHack(TreeView ptv, EvdatorData md) {
			this.d_ptv = ptv;
			this.d_md = md;

			// default off
			this.d_enableAutoExpand = false;
		}

		public void setEnableSelectionTracking(boolean enabled) {
			this.d_enableAutoExpand = enabled;
		}

		public boolean isEnabledSelectionTracking() {
			return this.d_enableAutoExpand;
		}

		public void update(Events events) {
			Model model = (Model) this.d_ptv.getModel();

			// check for model changes here, since this is probably
			// caused by an import
			for (EventChannel<?> channel : events
			        .getAffectedChannels(EvdatorData.class)) {

				// A load, reset or import changes the data wholesale. The whole structure is
				// therefore re-fired from the root, floors is expanded again, and the per-object
				// passes below are skipped for this batch.
				if (channel.containsChange(Import.MODEL_IMPORTED) ||
				        channel.containsChange(EvdatorData.MODEL_LOADED) ||
				        channel.containsChange(EvdatorData.MODEL_RESET)) {

					// say hello to our new children
					TreePath rootPath = model.getPath(model.getRoot());
					model.fireTreeStructureChanged(new TreeModelEvent(
					        this, rootPath));

					// don't forget to expand the tree
					TreeView.this.expandRootNode(this.d_md.floors);
					return;
				}
			}

			// check for possible case of needing to expand out the tree
			// to new obj the user is selecting or adding
			IEventRecord<Object> objEvts = events.getEvents(
			        Object.class,
			        EvdatorData.class);

			// the paths to expand
			SortedSet<TreePath> toExpand = new TreeSet<>(
			        new DescendentComp());

			// for any added object, expand its parent so that the
			// new obj becomes visible
			for (Object o : objEvts.getAddedObjs()) {
				// get the entry point and if not null then retrieve the
				// parent object
				TVEntryPoint<Object> ep = Util.getEP(o);
				if (ep == null)
					// odd, but not worth it
					continue;
				// An added object is made visible by expanding its parent. Parent paths are
				// gathered first, ordered by DescendentComp, and expanded only after the loop.
				Object parent = ep.getParent(TreeView.this.d_data, o);
				if (parent == null)
					// no parent to expand
					continue;

				// parent is in the tree?
				TreePath path = TreeView.this.d_model.getPath(parent);
				// The parent is only queued when it already has a tree path and canExpand allows
				// it for the added object.
				if (path != null && canExpand(o)) {
					toExpand.add(path);
				}
			}

			// expand all desired paths
			for (TreePath path : toExpand)
				this.d_ptv.expandPath(path);

			// for any selected object, to expand out their nodes
			// so that the user can see and edit the selected obj
			for (Object obj : objEvts
			        .getChangedObjs(EvdatorData.SELECTION_CHANGED)) {

				// ignore unselected
				if (!TreeView.this.d_data.selection
				        .isSelected(obj))
					continue;

				// check the exception case
				if (canExpand(obj)) {
					// The object is skipped when its direct parent is also selected, so selecting
					// a parent together with its children does not open that parent. makeVisible
					// below expands the object's ancestors but not the object itself.
					if (Util.objectsParentIsSelected(
					        TreeView.this.d_data, obj))
						// a parent is selected, thus we don't
						// need to expand out the tree
						continue;

					// expand the tree
					TreePath path = TreeView.this.d_model
					        .getPath(obj);
					if (path != null) {
						TreeView.this.makeVisible(path);
					}
				}
			}
		}

		/**
		 * Returns true when tracking is on. With tracking off, it returns true only for an
		 * IMerlinObj whose entry point forces auto-expansion, and false for any other object.
		 */
		private boolean canExpand(Object o) {
			return this.d_enableAutoExpand
			        || o instanceof IMerlinObj
			                && EntryPointFactory.get((IMerlinObj) o).tvEntryPoint
			                        .getForcedAutoexpand(
			                                TreeView.this.d_data,
			                                (IMerlinObj) o);
		}
	}

	/**
	 * Scrolls the tree to the new lead row on a selection change, but only while enabled, only
	 * when the event added a path, and never while a drag is in progress.
	 */
	private static class SelectionScroller implements
	        TreeSelectionListener {
		private final JTree d_tree;
		private final IDnDTreeModel d_model;
		private boolean d_enable;

		public SelectionScroller(JTree tree, IDnDTreeModel model) {
			this.d_tree = tree;
			this.d_model = model;
			// Registers itself on construction, so creating one is enough to attach it to the
			// tree.
			d_tree.addTreeSelectionListener(this);
			this.d_enable = false;
		}

		public void setEnabled(boolean enable) {
			this.d_enable = enable;
		}

		@Override
		public void valueChanged(TreeSelectionEvent e) {
			if (this.d_enable &&
			        e.isAddedPath() &&
			        !this.d_model.isDragging()) {

				this.d_tree.scrollPathToVisible(e.getNewLeadSelectionPath());
			}
		}
	}

	/**
	 * A press on no row clears the whole selection as one undo group. The restore-selection entry
	 * is inserted before the clear, and Undo.end receives whether the selection was non-empty
	 * beforehand.
	 */
	private class SelectionRemovalListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent evt) {
			TreePath clickPath = getExtendedPathForLocation(
			        evt.getX(),
			        evt.getY());

			// clear the selection?
			if (clickPath == null) {
				Undo.begin(Intl.intl("Clear Selection"));
				Undo.insertUndoEntry_restoreSelection(TreeView.this.d_data);
				boolean modified = !TreeView.this.d_data.selection
				        .isEmpty();
				TreeView.this.d_data.selection.clear();
				Undo.end(TreeView.this.d_data, modified);
			}
		}
	}

	private class MouseEditListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent evt) {
			if ((evt.getButton() != MouseEvent.BUTTON1) ||
			        (evt.getClickCount() != 2))
				return;

			// where the user has clicked
			TreePath clickPath = getPathForLocation(evt.getX(), evt.getY());

			// the click must
			// * have occured on an item
			// * the item must be selected
			// * the user must have clicked on the item directly
			if (clickPath == null
			        || !getSelectionModel().isPathSelected(clickPath)
			        || !getPathBounds(clickPath).contains(evt.getPoint()))
				// ignore
				return;

			// run the first enabled double click action
			for (UIHook hook : TreeView.this.d_doubleClickActions)
				if (hook.isEnabled()) {
					// Only the first enabled hook runs, so the list order set in the constructor
					// decides what a double-click does.
					hook.run(evt.getComponent());
					break;
				}
		}
	}

	/**
	 * Starts an inline rename on a second click. The base listener supplies both click paths, and
	 * canRename accepts only a single left click on the same selected row, inside its bounds,
	 * coming from this tree.
	 */
	private class PthSecondClickRenameListener extends SecondClickRenameListener {
		PthSecondClickRenameListener(JTree tree) {
			super(tree);
		}

		@Override
		protected boolean canRename(MouseEvent evt, int mouseButtonNumber,
		        TreePath clickPath,
		        TreePath secondClickPath) {
			return TreeView.this.getSelectionModel().isPathSelected(clickPath)
			        && TreeView.this.getPathBounds(clickPath)
			                .contains(evt.getPoint()) &&
			        mouseButtonNumber == evt.getButton()
			        &&
			        evt.getButton() == MouseEvent.BUTTON1 &&
			        evt.getClickCount() == 1 &&
			        clickPath.equals(secondClickPath) &&
			        evt.getSource() instanceof TreeView;
		}

		/**
		 * Returns null, so no rename starts, when the clicked node is not an IMerlinObj, has no
		 * entry point, or its entry point refuses renaming.
		 */
		protected Action getRenameAction(TreePath pth) {

			Action a = null;

			Object obj = pth.getLastPathComponent();

			if (obj instanceof IMerlinObj) {
				TVEntryPoint<Object> ep = Util.getEP((IMerlinObj) obj);
				if (ep != null
				        && ep.canRename(TreeView.this.d_data, obj))
					a = new BeginRename((TreeView) this.d_tree,
					        (IMerlinObj) obj);
			}

			return a;
		}
	}

	/**
	 * If lock fails, this view ignores the whole batch. Otherwise the model applies changes first,
	 * expansion then runs against the updated model, and the selection handler is updated only
	 * after unlock.
	 */
	@Override
	public void update(Events events) {
		// common case
		if (!this.d_selectionHandler.lock())
			return;

		// move nodes that changed
		this.d_model.update(events);

		// expand nodes that need it
		this.d_expansionHack.update(events);

		// update selection
		this.d_selectionHandler.unlock();
		this.d_selectionHandler.update(events);
	}

	/**
	 * Example: with two rows selected, expandPath stores both paths. If the expansion then calls
	 * clearSelection, that call is skipped and the stored paths are reset to null, so the next
	 * clearSelection clears normally. With nothing selected, getSelectionPaths gives null and the
	 * clear goes ahead.
	 */
	public class EvdatorTreeSelectionModel extends
	        DefaultTreeSelectionModel {
		@Override
		public void clearSelection() {
			if (TreeView.this.d_preExpandSelectionPaths == null
			        || TreeView.this.d_preExpandSelectionPaths.length <= 0) {
				super.clearSelection();
			} else {
				TreeView.this.d_preExpandSelectionPaths = null;
			}
		}
	}
}
