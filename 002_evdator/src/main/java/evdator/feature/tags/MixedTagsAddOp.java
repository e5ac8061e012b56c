/*
 * Adds tags to, or removes tags from, every selected workspace element in one undoable step. Both
 * operations share ModifyTags. It asks for tag names in a dialog and turns them into Tag objects:
 * adding creates any missing tags, while removing looks up existing ones. Then, under the write
 * lock, it applies a merge function to each element. The merge function returns the element's old
 * set itself when nothing changes, so ModifyTags can skip that element by an identity check.
 */
package evdator.feature.tags;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;

/**
 * Tag Add/Remove operations for the contents of workspace elements
 */
public class MixedTagsAddOp {
	public static final UIHook UI_HOOK_ADD = new UIHook(new AddTagsOp(), Intl.intl("Add Tags"));
	public static final UIHook UI_HOOK_REMOVE = new UIHook(new RemoveTagsOp(), Intl.intl("Remove Tags"));
	
	public static class AddTagsOp extends AMerlinOp {
		@Override
		public void run(EvdatorApp app, EvdatorData md) {
			ModifyTags(app, md, Intl.intl("Add Tags"),
				(vd, strTags) -> TagsUtil.getOrCreateTags(strTags, vd),
				(oldTags, modTags) -> {
					// An untagged element takes the requested set itself, not a copy.
					if (oldTags.isEmpty()) return modTags;
					// Returning oldTags itself, rather than an equal copy, tells ModifyTags that
					// the element is unchanged.
					if (oldTags.containsAll(modTags)) return oldTags;
					LinkedIdentityHashSet<Tag> result = new LinkedIdentityHashSet<>(oldTags);
					result.addAll(modTags);
					return result;
				});
		}
	}
	
	public static class RemoveTagsOp extends AMerlinOp {
		@Override
		public void run(EvdatorApp app, EvdatorData md) {
			ModifyTags(app, md, Intl.intl("Remove Tags"),
				(vd, strTags) -> TagsUtil.getExistingTags(strTags, vd, s -> {}),
				(oldTags, modTags) -> {
					// If no requested tag is present, the old set is returned unchanged, so the
					// element is skipped.
					if (oldTags.isEmpty() || modTags.stream().noneMatch(oldTags::contains))
						return oldTags;
					LinkedIdentityHashSet<Tag> result = new LinkedIdentityHashSet<>(oldTags);
					result.removeAll(modTags);
					// A set emptied by removal becomes Collections.emptySet(). For example,
					// removing {a} from {a} stores the shared empty set.
					return result.isEmpty() ? Collections.emptySet() : result;
				});
		}
	}
	
	public static void ModifyTags(EvdatorApp app, EvdatorData md, String title,
			BiFunction<EvdatorData, Set<String>, Set<Tag>> convertModTags,
			BiFunction<Set<Tag>, Set<Tag>, Set<Tag>> modifyTags) {
		ModifyMixedTagsDlg editTagsDlg = new ModifyMixedTagsDlg(app.getActiveFrame(), title);
		// Cancelling leaves the data untouched and opens no undo group.
		if (editTagsDlg.doModal() != guiDialog.OK)
			return;
		
		Set<String> strTags = editTagsDlg.tags.getValue();
		
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			// Maps each resulting set to the first equal instance seen. computeIfAbsent(newTags, t
			// -> t) returns that earlier instance, so elements that end up with equal tags share
			// one set object.
			Map<Set<Tag>, Set<Tag>> tagsCache = new HashMap<>();
			Set<ICompElement> getObjs = md.selection.getSelected(ICompElement.class);
			Undo.begin(title);
			Set<Tag> modTags = convertModTags.apply(md, strTags);
			// When no tags resolve, the undo group still opens and closes but holds no entry.
			if (!modTags.isEmpty()) { // add or remove was specified
				List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(EvdatorData.TAGS, getObjs);
				List<Pair<ICompElement,Set<Tag>>> modifications = new ArrayList<>(modObjs.size());
				for (ICompElement obj : modObjs) {
					Set<Tag> oldTags = obj.getProp(EvdatorData.TAGS).orElse(Collections.emptySet());
					Set<Tag> newTags = modifyTags.apply(oldTags, modTags);
					// This is an identity comparison, so it depends on the merge functions
					// returning oldTags itself for "no change".
					if (oldTags == newTags)
						continue;
					// share equal tag sets between objects
					Set<Tag> replTags = tagsCache.computeIfAbsent(newTags, t -> t);
					modifications.add(new Pair<>(obj, replTags));
				}
				
				// The restore entry must capture each element's current TAGS value before the
				// setProp loop overwrites it.
				if (!modifications.isEmpty()) {
					Undo.insertUndoEntry_propRestore(md, modifications.stream().map(p -> p.v1).toList(), EvdatorData.TAGS);
					for (Pair<ICompElement,Set<Tag>> entry : modifications) {
						entry.v1.setProp(EvdatorData.TAGS, entry.v2);
					}
				}
			}
			// Called inside the try block, so the undo group closes while the write lock is still
			// held.
			Undo.end(md);
		}
	}
	
	public static class ModifyMixedTagsDlg extends guiDialog {
		private static final long serialVersionUID = 1L;
		private final TagsField tags = new TagsField();
		
		public ModifyMixedTagsDlg(Window owner, String title) {
			super(owner, title, guiDialog.OK | guiDialog.CANCEL);
			// With empty and null input rejected, an OK result always carries at least one tag
			// name.
			tags.setEmptyAllowed(false);
			tags.setNullAllowed(false);
			GridBagHelper gb = new GridBagHelper(getDialogPane());
			gb.addRow(Intl.intl("Tags:"), tags, 1.0, 0);
			gb.finalizeRows();
			setResizable(true);
		}
	}
}
