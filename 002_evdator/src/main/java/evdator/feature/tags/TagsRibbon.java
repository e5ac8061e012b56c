/*
 * Adds a Tags row to the name ribbon editor when the selection shares the TAGS property. The row
 * holds a text field bound to that property and buttons that launch add and remove tag operations.
 * The property connection writes a value only when the field commits. Each write resolves the
 * strings to Tag objects, creating missing ones, inside one undo step.
 */
package evdator.feature.tags;

import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.KeyStroke;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiUtil;
import melvotra.util.GroupedSequence;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.CompElementActions;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.feature.comps.INameRibbonPropProvider;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;

public class TagsRibbon implements INameRibbonPropProvider {
	
	@Override
	public boolean isEnabled(final Set<Object> shared, final Set<Object> unshared) {
		// The unshared set is ignored.
		return shared.contains(EvdatorData.TAGS);
	}
	
	@Override
	public void addPropAdders(final GroupedSequence adders) {
		// Registers addTagsProp in the adders sequence under the key 5.
		adders.add(5, (INameRibbonPropProvider.INameRibbonPropAdder) TagsRibbon::addTagsProp);
	}
	
	private static void addTagsProp(final SelectionEditorPanel.EditorPanel panel, final GridBagHelper gb) {
		final TagsField tagEditor = new TagsField();
		tagEditor.setRequestFocusOnFailedValidate(false);
		tagEditor.setColumns(10);
		// The connection carries values between the field and the TAGS property of the selected
		// objects.
		panel.addConnection(new TagsPropConnection(EvdatorData.TAGS, tagEditor));
		
		final JButton addBtn = new JButton("+");
		addBtn.setToolTipText(Intl.intl("Adds tags to the selected objects. Tags are specified in a separate window."));
		addBtn.setMargin(new Insets(0, 0, 0, 0));
		addBtn.addActionListener(e -> {
			// The add and remove buttons pass the same arguments to UIHook.run; only the label and
			// the operation differ.
			UIHook.run(UIHook.getComponent(e), "Add Tags", MixedTagsAddOp.UI_HOOK_ADD.getMerOp(), 0);
		});
		
		final JButton remBtn = new JButton("-");
		remBtn.setToolTipText(Intl.intl("Removes tags from the selected objects. Tags are specified in a separate window."));
		remBtn.setMargin(new Insets(0, 0, 0, 0));
		remBtn.addActionListener(e -> {
			UIHook.run(UIHook.getComponent(e), "Remove Tags", MixedTagsAddOp.UI_HOOK_REMOVE.getMerOp(), 0);
		});

		gb.add(
			guiUtil.lbl(Intl.intl("Tags:"), Intl.intl("Defines labels that can be applied to the object to quickly find it later and group with like items.")));
		gb.add(tagEditor, 1d);
		
		// The remove button spans two columns and the add button one; the row order is label,
		// field, minus, plus.
		gb.colSpace = 2;
		gb.add(remBtn);
		gb.colSpace = 1;
		gb.add(addBtn);
		gb.nextRow();
	}
	
	private static class TagsPropConnection extends PropConnections.ASinglePropConnection<TagsField> {
		public TagsPropConnection(final Object prop, final TagsField control) {
			super(new CompElementActions.DefProp<>(prop), control);
			final KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
			// Enter is unbound here so that changes reach the property only through the commit
			// listener below.
			control.getInputMap().remove(enter);
			control.addValueCommitListener(evt -> super.onControlChanged()); // only fire value change on commit
		}
		
		/* Get items from TagsUtil, creating them if necessary, and replace all tag assignments (Allowing undo) */
		@SuppressWarnings("unchecked")
		@Override
		public void setProp(final Object prop, final Collection<? extends ICompElement> objs, final TagsField comp) {
			final Set<String> tagStrings = (Set<String>) comp.getValue();
			
			// Begin and end bracket both the insertion of new tags into the root and the
			// assignment, so one undo reverts both.
			Undo.begin(Intl.intl("Set Tags"));
			final EvdatorData vd = EvdatorApp.getApp().getData();
			final Set<Tag> tagsToAssign = TagsUtil.getOrCreateTags(tagStrings, vd);
			
			final CompElementActions.IObjectProp<ICompElement, Set<Tag>> typedProp = (CompElementActions.IObjectProp<ICompElement, Set<Tag>>) prop;
			typedProp.set(vd, objs, tagsToAssign);
			
			Undo.end(vd);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void initFromProp(final Object prop, final Collection<? extends ICompElement> objs, final TagsField comp) {
			// Any value that is not a Set, including null, clears the field.
			final Object val = ((CompElementActions.IObjectProp<ICompElement, ?>) prop).get(EvdatorApp.getApp().getData(), objs);
			if (val instanceof Set) {
				final Set<Tag> tagSet = (Set<Tag>) val;
				comp.setTypedValue(TagsUtil.tagsAsStrings(tagSet));
			} else {
				comp.setValue(null);
			}
			// Clearing the modified flag keeps a value that was only loaded from being treated as
			// a user edit.
			comp.setModified(false);
		}
	}
	
}
