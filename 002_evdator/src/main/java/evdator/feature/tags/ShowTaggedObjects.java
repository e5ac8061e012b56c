/*
 * Offers "Show Tagged Objects" from the context menu and a keyboard shortcut. It is enabled only
 * while the selection holds some tag. Running it reuses one options dialog and gathers the objects
 * whose tags match the selected tags under the dialog's rule. It then either replaces the
 * selection with those objects in an undoable step or lists them in a modeless dialog.
 * getDialogCallback supplies the taggable elements and their tag sets. Every match query runs
 * against that callback, including the static getObjs helpers that ActivateTagAction uses.
 */
package evdator.feature.tags;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import melvotra.gui.dialogs.ShowTaggedObjsDialog;
import melvotra.gui.guiDialog;
import melvotra.util.Events;
import melvotra.util.GroupedSequence;
import melvotra.util.IEventObserver;
import melvotra.util.IFilteredCollection;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.SelectionObserver;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.gui.ShowObjectsDlg;

class ShowTaggedObjects implements IContextMenuItem, IEventObserver, IHotkey<UIHook> {
	private final UIHook hook = new UIHook(new ShowTagged(), Intl.intl("Show Tagged Objects..."));
	private final Shortcut<UIHook> shortcut = new Shortcut<>(new ShortcutInfo("showTaggedObjects", ShortcutInfo.Category.SELECTION), hook);
	
	public ShowTaggedObjects() {
	}
	
	@Override
	public void addContextMenuItem(GroupedSequence root) {
		root.getNode("enable-select").add(hook);
	}
	
	@Override
	public Shortcut<UIHook> getKeyboardShortcut() {
		return shortcut;
	}
	
	@Override
	public boolean isHeadless() {
		return true;
	}
	
	@Override
	public void update(Events events) {
		if (SelectionObserver.isSelectionEvent(events)) {
			EvdatorData md = EvdatorApp.getApp().getData();
			// Enabled only when the selection, searched deeply, contains at least one Tag.
			hook.setEnabled(!md.selection.isDeepEmpty(Tag.class));
		}
	}
	
	public static ShowTaggedObjsDialog.ICallback<ICompElement,Tag> getDialogCallback(EvdatorData vd) {
		return new ShowTaggedObjsDialog.ICallback<>() {
			@Override
			public Collection<? extends ICompElement> getAllTaggable() {
				// The candidates are the workspace's direct children that are ICompElement
				// instances, flattened to those that define TAGS locally.
				IFilteredCollection<ICompElement> compObjs = theUtil.filter(vd.getChildren(), ICompElement.class);
				return CompElementActions.flattenToLocallyDefined(EvdatorData.TAGS, compObjs);
			}
			@Override
			public Set<? extends Tag> getTags(ICompElement obj) {
				// An element without a TAGS property counts as having no tags.
				return obj.getProp(EvdatorData.TAGS).orElse(Collections.emptySet());
			}
		};
	}
	
	private static class ShowTagged extends AMerlinOp {
		/** Created on first use and reused afterwards. */
		private ShowTaggedObjsDialog d_optionsDlg = null;
		
		@Override
		public void run(EvdatorApp app, EvdatorData md) {
			// The dialog is built lazily on the first run with the frame active at that time.
			// Later runs reuse it, and it keeps that first owner.
			if (d_optionsDlg == null)
				d_optionsDlg = new ShowTaggedObjsDialog(app.getActiveFrame());
			IFilteredCollection<Tag> selectedTags = md.selection.flatten(Tag.class);
			// Tags are shown in the dialog by their getName value.
			d_optionsDlg.setTags(selectedTags, NamedMerlinObj::getName);
			if (d_optionsDlg.doModal() != guiDialog.OK)
				return;
			
			// Computed once before the switch, so both show modes work on the same set.
			Set<? extends IMerlinObj> objs = d_optionsDlg.getTaggedObjs(getDialogCallback(md), selectedTags);
			
			switch (d_optionsDlg.getShowMode()) {
			case SELECT:
				try (EvdatorData.WriteLock lock = md.lockWrite()) {
					Undo.begin(Intl.intl("Select Tagged Objects"));
					// The old selection is recorded before clear(), so undoing restores it.
					Undo.insertUndoEntry_restoreSelection(md);
					md.selection.clear();
					md.selection.selectAll(objs);
					Undo.end(md);
				}
				break;
			case LIST:
				// The title is prefixed with the description of the combine rule chosen in the
				// dialog.
				String title = generateTitle(md, d_optionsDlg.getTagsCombine().desc);
				showTaggedObjects(app.getActiveFrame(), title, md, objs);
				break;
			// Any other show mode does nothing.
			default:
				break;
			}
		}
		
		private String generateTitle(EvdatorData md, String prefix) {
			// Collected into a hash set, so duplicate names collapse and the tag order in the
			// title does not follow the selection order.
			Set<String> tags =
					md.selection.flatten(Tag.class).stream().map(tag -> tag.getName()).collect(Collectors.toSet());
			
			String joinedTags = StringTagsUtil.format(tags);
			return String.format(Intl.intl("Tagged Objects: %1$s %2$s"), prefix, joinedTags);
		}
	}
	
	/**
	 * Each of these four helpers builds a fresh callback for md and delegates to the
	 * ShowTaggedObjsDialog matcher of the same name.
	 */
	static LinkedIdentityHashSet<? extends IMerlinObj> getObjsAny(EvdatorData md, Set<Tag> selectedTags) {
		return ShowTaggedObjsDialog.getObjsAny(getDialogCallback(md), selectedTags);
	}
	static LinkedIdentityHashSet<? extends IMerlinObj> getObjsAll(EvdatorData md, Set<Tag> selectedTags) {
		return ShowTaggedObjsDialog.getObjsAll(getDialogCallback(md), selectedTags);
	}
	static LinkedIdentityHashSet<? extends IMerlinObj> getObjsOnly(EvdatorData md, Set<Tag> selectedTags) {
		return ShowTaggedObjsDialog.getObjsOnly(getDialogCallback(md), selectedTags);
	}
	static LinkedIdentityHashSet<? extends IMerlinObj> getObjsExact(EvdatorData md, Set<Tag> selectedTags) {
		return ShowTaggedObjsDialog.getObjsExact(getDialogCallback(md), selectedTags);
	}
	
	/**
	 * Opens a modeless dialog listing the given objects.
	 * 
	 * @param parent
	 *	Parent window.
	 * @param title
	 *	Dialog (window) title.
	 * @param md
	 *	Workspace data.
	 * @param objs
	 *	Objects to display in the dialog.
	 */
	public static void showTaggedObjects(Window parent, String title, EvdatorData md, Collection<? extends IMerlinObj> objs) {
		ShowObjectsDlg dlg = new ShowObjectsDlg(parent, md, title, Intl.intl("Select Tagged Objects"), objs);
		// doModeless returns without waiting, so the caller carries on while the list stays open.
		dlg.doModeless();
	}
}
