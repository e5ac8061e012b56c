package evdator.util;

import java.awt.Component;
import java.awt.Point;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.SetActiveFloor;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorOptions;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;

/**
 * Logic base class that determines which items get selected
 * 
 *
 */
public class MerlinSelectionLogic {
	/**
	 * Handle single item selection from Model View
	 * 
	 * @param app
	 *            EvdatorApp
	 * @param data
	 *            EvdatorData
	 * @param owner
	 *            Component
	 * @param ptScreen
	 *            Point - mouse position
	 * @param addToSel
	 *            boolean true if control is pressed
	 * @param selectParent
	 *            boolean
	 * @param editObjs
	 *            boolean
	 * @param showMeta
	 *            boolean true if right button is held
	 * @param hitObjs
	 *            Collection - selected Objects
	 */
	public void handleSelectionSingle(EvdatorApp app, EvdatorData data, Component owner,
			Point ptScreen, boolean addToSel, boolean selectParent, boolean editObjs,
			boolean showMeta,
			Collection<? extends Object> hitObjs) {
		// The write lock covers only the selection change. The context menu is shown after the
		// lock is released.
		try (EvdatorData.WriteLock lock = data.lockWrite()) {
			Object selObj = null;
			// Only the first hit object is considered. If it lies outside the allowed region it
			// becomes null, and the null goes on to handleSelection.
			if (!hitObjs.isEmpty()) {
				selObj = hitObjs.iterator().next();
				// Check if the selected item is in the limited selection region
				if (!getFilter(data).test(selObj)) {
					selObj = null;
				}
			}
			// Show context menu, the context menu selects the item under the mouse before
			// displaying the menu
			if (!showMeta || (showMeta && (selObj == null || !data.selection.isSelected(selObj)))) {
				// A null entry is skipped later, so a plain click on nothing (or a filtered-out
				// object) only clears the selection.
				handleSelection(addToSel, selectParent, Arrays.asList(selObj));
			}
		}
		if (showMeta) {
			showContextMenu(app, data, owner, ptScreen);
		}
	}

	/**
	 * Handle multiple objects selected
	 * 
	 * @param app
	 *            EvdatorApp
	 * @param data
	 *            EvdatorData
	 * @param owner
	 *            Component
	 * @param ptScreen
	 *            Point
	 * @param addToSel
	 *            boolean true if ctrl is pressed
	 * @param selectParent
	 *            boolean
	 * @param editObjs
	 *            boolean
	 * @param showMeta
	 *            boolean
	 * @param hitObjs
	 *            Collection
	 */
	public void handleSelectionMultiple(EvdatorApp app, EvdatorData data, Component owner,
			Point ptScreen, boolean addToSel, boolean selectParent, boolean editObjs,
			boolean showMeta,
			Collection<? extends Object> hitObjs) {
		// Filter selected items
		hitObjs = theUtil.filter(hitObjs, getFilter(data));
		try (EvdatorData.WriteLock lock = data.lockWrite()) {
			handleSelection(addToSel, selectParent, hitObjs);
		}
		if (showMeta) {
			showContextMenu(app, data, owner, ptScreen);
		}
	}

	private void showContextMenu(EvdatorApp app, EvdatorData md, Component owner, Point ptScreen) {
		JPopupMenu menu = app.getContextMenu();
		if (menu != null) {
			md.ui(() -> {
				// convertPointFromScreen changes its argument in place, so a copy keeps the
				// caller's screen point unchanged.
				Point pt = new Point(ptScreen.x, ptScreen.y);
				SwingUtilities.convertPointFromScreen(pt, owner);
				menu.show(owner, pt.x, pt.y);
			});
		}
	}

	/**
	 * Runs inside one undo step. The previous selection is recorded before anything is cleared, so
	 * undo can restore it.
	 */
	private void handleSelection(boolean addToSel, boolean selectParent, Collection<?> objs) {
		Undo.begin(Intl.intl("Select Objects"));
		EvdatorData data = EvdatorApp.getApp().getData();
		boolean modified = false;
		// Restore current selection on undo
		Undo.insertUndoEntry_restoreSelection(data);
		// Clearing counts as a change only if something was selected.
		if (!addToSel) {
			if (!data.selection.isEmpty()) {
				modified = true;
			}
			data.selection.clear();
		}
		if (objs != null) {
			// Identity set of the raw hits, taken before any parent substitution. It decides which
			// children of the deepest selected ancestor stay selected.
			Set<Object> hitObjs = new IdentityHashSet<>(objs);
			// Accumulate objects to lists
			Set<Object> objsToSelect = new LinkedIdentityHashSet<>();
			Set<Object> objsToDeselect = new LinkedIdentityHashSet<>();
			for (Object target : objs) {
				if (target == null) {
					continue;
				}
				boolean select = true;
				// Auto-select parent if enabled
				if (selectParent) {
					Object parent = data.hierarchy.getParent(target);
					if (parent != null) {
						target = parent;
					}
				}
				if (addToSel) {
					// Starting from root
					Object[] pathFromRoot = data.hierarchy.getPath(target);
					// Excluding target item
					pathFromRoot = Arrays.copyOf(pathFromRoot, pathFromRoot.length - 1);
					boolean foundSelectedParent = false;

					// Ctrl + Click to deselect
					// Note that Ctrl + Click selects parent down to the tree view leaf if the leaf
					// of the tree is not selected
					// So need to deselect all parents in this case
					if (pathFromRoot != null && !selectParent) {
						// Example path Root > A > B with target C, and A selected. A and B are
						// deselected, A's children other than B are selected, and B's children
						// that were not hit are selected. C itself ends up deselected, so only the
						// clicked branch loses its selection.
						for (int j = 0; j < pathFromRoot.length; j++) {
							if (foundSelectedParent || data.selection.isSelected(pathFromRoot[j])) {
								foundSelectedParent = true;
								// Ctrl + Click on a parent unselects all children
								// Note: Ctrl + Click a parent will deselect the parent
								objsToSelect.remove(pathFromRoot[j]);
								objsToDeselect.add(pathFromRoot[j]);
								for (Object member : data.hierarchy.getChildren(pathFromRoot[j])) {
									// Note that this doesn't deselect sub tree when Ctrl + Click on the
									// Child of a selected parent
									if ((j < pathFromRoot.length - 1 && member != pathFromRoot[j + 1])
											|| (j == pathFromRoot.length - 1 && !hitObjs.contains(member))) {
										objsToDeselect.remove(member);
										objsToSelect.add(member);
									}
								}
							}
						}
						select = false;
					}
					// With no selected ancestor, Ctrl+Click toggles the target.
					if (!foundSelectedParent) {
						select = !data.selection.isSelected(target);
					}
				}
				// Select or unselect
				if (select) {
					objsToDeselect.remove(target);
					objsToSelect.add(target);
				} else {
					objsToSelect.remove(target);
					objsToDeselect.add(target);
				}
			}
			// Make sure something changed before modifying the selection
			if ((!objsToSelect.isEmpty()) || (!objsToDeselect.isEmpty())) {
				modified = true;
				data.selection.deselectAll(objsToDeselect);
				data.selection.selectAll(objsToSelect);

			}
		}
		Undo.end(data, modified);
	}

	/**
	 * Gets the filter for selecting focus Object from a giving EvdatorData
	 * 
	 * @param d_data
	 *            EvdatorData
	 * @return Predicate for selecting Objects
	 */
	private static Predicate<Object> getFilter(EvdatorData d_data) {
		// If only active floor is shown, all else is grayed out and cannot be selected
		Collection<Floor> floors = d_data.floors.getMembers(Floor.class);
		Optional<Floor> belowActive = SetActiveFloor.getFloorBelow(d_data, d_data.floors.getActive());
		// The limit applies only when both options are on and the visible floors are exactly the
		// active floor and the one below it. Any other visibility state accepts everything.
		boolean limitToActiveFloor = d_data.floorOptions.get(FloorOptions.SHOW_LOWER_FLOOR) &&
				d_data.floorOptions.get(FloorOptions.LIMIT_SELECTION_TO_ACTIVE) &&
				floors.stream().allMatch((f) -> {
					boolean shouldBeVisible = f == d_data.floors.getActive() ||
							(belowActive.isPresent() && belowActive.get() == f);
					return shouldBeVisible == f.isVisible();
				});
		if (limitToActiveFloor) {
			Floor active = d_data.floors.getActive();
			ConvexHull ch = d_data.floors.getSingleFloorClippingRegion(active);
			ModelView mv = EvdatorApp.getAppOpt().map(EvdatorApp::getModelView).orElse(null);
			// Without a clipping region or model view, only floor membership matters. Objects
			// outside the floors are always accepted.
			if (ch.acceptsAll() || mv == null) {
				return (obj) -> {
					// Can only select other floors objects from active floor
					return !d_data.hierarchy.isDescendent(d_data.floors, obj) ||
							d_data.hierarchy.isDescendent(active, obj);
				};
			} else {
				// Cache displayManager instead of looking it up each time
				GlobalDisplayMgr dispMgr = mv.getDisplayManager();
				return (obj) -> {
					if (d_data.hierarchy.isDescendent(d_data.floors, obj)) {
						return d_data.hierarchy.isDescendent(active, obj);
					} else {
						// Objects outside the floors but clipped by a floor must have bounds that
						// pass the hull test. Objects with no bounds are accepted.
						if (dispMgr.isClippedByFloor(obj)) {
							AABox bounds = d_data.geomLocation.getBounds(obj);
							if (bounds != null) {
								return ch.test(bounds).positive;
							}
						}
					}
					return true;
				};
			}
		} else {
			return Filters.acceptAll();
		}
	}
}
