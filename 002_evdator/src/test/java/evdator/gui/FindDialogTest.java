/*
 * Drives the Find dialog against three rooms, one of them tagged, and checks the selection and
 * message it leaves. The d_dlg field holds the open dialog, found among the showing windows after
 * the find action runs; search and message both need it set. Find All selects every match at once.
 * Find Next steps through the matches one at a time, and each step can be undone.
 */
package evdator.gui;

import static evdator.EditJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.util.Set;

import org.junit.jupiter.api.Test;

import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;

import evdator.actions.FindAction;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.tags.MixedTagsAddOp;
import evdator.feature.tags.TagsField;

/** Edit>Find: Find All and Find Next by name, by tag, with wildcards, and nothing found. */
class FindDialogTest
{
	/**
	 * Set once the find action has opened the dialog; the finally block disposes of it.
	 */
	private EvdatorFindDialog d_dlg;

	private void search(String text, String button) throws Exception
	{
		onEdt(() -> {
			// The text goes into the combo box's editor and the button is pressed in the same EDT
			// task, so the search sees the new text.
			find(d_dlg, guiComboBox.class).getEditor().setItem(text);
			press(d_dlg, button);
		});
	}

	private static Set<SchematicRoom> selected(EvdatorData md)
	{
		return Set.copyOf(md.selection.getSelected(SchematicRoom.class));
	}

	@Test
	void findByNameAndTag() throws Exception
	{
		EvdatorData md = newModel();
		SchematicRoom lobby = room(md, "Lobby", 0, 0, 4, 4), office = room(md, "Office 1", 4, 0, 8, 4),
			office2 = room(md, "Office 2", 8, 0, 12, 4);
		select(md, lobby);
		answer("Add Tags", "OK", dlg -> find(dlg, TagsField.class).setTypedValue(Set.of("open plan")));
		run(MixedTagsAddOp.UI_HOOK_ADD);

		run(FindAction.UI_HOOK);
		onEdt(() -> {
			for(Window w : Window.getWindows())
				if(w instanceof EvdatorFindDialog dlg && dlg.isShowing())
					d_dlg = dlg;
		});
		try
		{
			// Lowercase "office" finds both "Office" rooms, so name matching ignores case.
			search("office", "Find All");
			assertEquals(Set.of(office, office2), selected(md));
			assertEquals("2 objects found.", message());

			// "?" stands for one character: the first Find Next selects Office 1 and the second
			// moves on to Office 2.
			search("Office ?", "Find Next");
			assertEquals(Set.of(office), selected(md));
			search("Office ?", "Find Next");
			assertEquals(Set.of(office2), selected(md));
			// Undo brings back Office 1, so a Find Next selection is an undoable step.
			run(Undo.UI_HOOK_UNDO);
			assertEquals(Set.of(office), selected(md));

			// by tags only: the room tagged, not the tag named
			onEdt(() -> press(d_dlg, "Object Names"));
			// "plan" finds the room tagged "open plan", so a tag search matches part of a tag.
			search("plan", "Find All");
			assertEquals(Set.of(lobby), selected(md));
			// Exactly one object of any kind is selected, so the tag itself is not among the
			// results.
			assertEquals(1, md.selection.getSelected(Object.class).size());
			search("office", "Find All");
			assertEquals("No objects found.", message());
			// A search that finds nothing leaves the previous selection in place.
			assertEquals(Set.of(lobby), selected(md));
		}
		finally
		{
			// Disposed of even when an assertion fails, so the dialog does not stay open for later
			// tests.
			onEdt(d_dlg::dispose);
		}
	}

	private String message()
	{
		// Returns null when no label mentions "found", such as before any search has run.
		return all(d_dlg, guiLabel.class).stream().map(guiLabel::getText).filter(t -> t.contains("found")).findFirst().orElse(null);
	}
}
