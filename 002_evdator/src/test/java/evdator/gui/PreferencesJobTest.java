/*
 * Changes preferences through the Preferences dialog and checks that they take effect. The first
 * test sets an undo history of one step and turns autosave off; the second gives Save As a new
 * shortcut. Each test registers its dialog answers before running the EditPreferences hook. Its
 * finally block puts the global state back: removed preference keys and a fresh model in the first
 * test, a cleared shortcut and a deleted keybindings file in the second.
 */
package evdator.gui;

import static evdator.EditJobs.answer;
import static evdator.EditJobs.find;
import static evdator.EditJobs.onEdt;
import static evdator.ProgramRun.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

import melvotra.gui.ValueField;

import evdator.EditJobs;
import evdator.EvdatorApp;
import evdator.MerlinPrefs;
import evdator.TestApp;
import evdator.actions.EditPreferences;
import evdator.actions.SaveAs;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;

/** File>Preferences: its fields apply on OK (undo history, autosave); the keyboard shortcuts it edits (key after key) apply and are saved. */
class PreferencesJobTest
{
	@Test
	void okAppliesTheUndoHistoryAndAutosaveSettings() throws Exception
	{
		EvdatorData md = EditJobs.newModel();
		answer("Preferences", null, dlg -> {
			// The dialog's first value field is the undo history size, read back as
			// UNDO_STACK_SIZE below.
			find(dlg, ValueField.class).setText("1");
			// Clicking the checkbox turns autosave off, as the assertion on BACKUP_AUTOSAVE shows.
			click(dlg, "Autosave:");
			click(dlg, "OK");
		});
		EditJobs.run(EditPreferences.UI_HOOK);
		try
		{
			assertEquals(1, MerlinPrefs.get(MerlinPrefs.UNDO_STACK_SIZE));
			assertFalse(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE));
			// Each room is one undoable edit, so two edits go onto a one-step history.
			EditJobs.room(md, "A", 0, 0, 2, 2);
			EditJobs.room(md, "B", 3, 0, 5, 2);
			// With one step kept, a single undo removes B and leaves A; nothing more can be
			// undone, so the hook is disabled.
			EditJobs.run(Undo.UI_HOOK_UNDO);
			assertEquals(1, md.floors.flatten(SchematicRoom.class).size());
			assertFalse(Undo.UI_HOOK_UNDO.isEnabled());
		}
		finally
		{
			onEdt(() -> {
				EvdatorApp.removePref(MerlinPrefs.UNDO_STACK_SIZE);
				EvdatorApp.removePref(MerlinPrefs.BACKUP_AUTOSAVE);
			});
			// A fresh model leaves none of this test's rooms or undo steps behind.
			EditJobs.newModel();
		}
	}

	@Test
	void editedShortcutsApplyAndAreWrittenToTheHotkeysFile() throws Exception
	{
		EvdatorApp app = TestApp.get();
		KeyStroke ctrlAltJ = KeyStroke.getKeyStroke(KeyEvent.VK_J, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
		answer("Preferences", null, dlg -> {
			// The shortcut dialog's answer is registered inside the preferences answer, before
			// "Edit..." opens that dialog.
			answer("Keyboard Shortcuts", null, keys -> {
				JTable table = find(keys, JTable.class);
				// Selects the row whose first column reads "Save As..."; the key presses below
				// apply to it.
				for (int r = 0; r < table.getRowCount(); r++)
					if (Objects.equals("Save As...", table.getValueAt(r, 0)))
						table.setRowSelectionInterval(r, r);
				JTextField field = find(keys, JTextField.class);
				for (int key : new int[] {KeyEvent.VK_K, KeyEvent.VK_J}) // two keys in a row: the row stays selected, the last counts
				{
					// Each press carries the ctrl and alt modifiers of ctrlAltJ and is handed
					// straight to the field's listeners instead of going through the event queue.
					KeyEvent press = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, ctrlAltJ.getModifiers(), key, KeyEvent.CHAR_UNDEFINED);
					for (KeyListener l : field.getKeyListeners())
						l.keyPressed(press);
				}
				click(keys, "OK");
			});
			click(dlg, "Edit...");
			click(dlg, "OK");
		});
		EditJobs.run(EditPreferences.UI_HOOK);
		File hotkeys = new File(app.getAppDataDir(), "keybindings.json");
		try
		{
			// The new stroke is already the action's accelerator once Preferences closes.
			assertEquals(ctrlAltJ, SaveAs.UI_HOOK.getValue(javax.swing.Action.ACCELERATOR_KEY));
			onEdt(app::saveKeyboardAccelerators);
			// The file maps the action key "saveAs" to the stroke's text form.
			assertTrue(Files.readString(hotkeys.toPath()).contains("\"saveAs\":\"ctrl alt pressed J\""));
		}
		finally
		{
			Map<String, KeyStroke> none = new HashMap<>();
			// A null stroke for "saveAs" clears the shortcut this test set.
			none.put("saveAs", null);
			onEdt(() -> app.getHotkeys().updateShortcuts(none));
			hotkeys.delete();
		}
	}
}
