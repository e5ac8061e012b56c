/*
 * Checks KeyboardAcceleratorIO by exporting shortcuts from one Helper and loading them into
 * another Helper that points at the same file. Helper offers three fixed actions and keeps its
 * shortcuts in a map. Loading merges the file's entries into that map through updateActionMap. The
 * second test writes the file by hand to show which entries loading leaves out.
 */
package melvotra.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyboardAcceleratorIOTest
{
	/** An application whose actions have the shortcuts in a map. */
	static class Helper implements KeyboardAcceleratorIO.IKeyboardAcceleratorHelper
	{
		final Path d_file;
		/**
		 * Starts empty, so an action without an entry has no shortcut. updateActionMap overwrites
		 * only the keys it is given.
		 */
		final Map<String, KeyStroke> d_keys = new HashMap<>();

		Helper(Path file)
		{
			d_file = file;
		}

		@Override
		public String getDefaultFileLocation()
		{
			return d_file.toString();
		}

		@Override
		public KeyStroke getKeyStrokeForActionKey(String key)
		{
			return d_keys.get(key);
		}

		@Override
		public Collection<String> getSortedActionList()
		{
			return List.of("copy", "paste", "undo");
		}

		@Override
		public void updateActionMap(Map<String, KeyStroke> newKeyStrokeValues)
		{
			d_keys.putAll(newKeyStrokeValues);
		}
	}

	@Test
	void savedShortcutsLoadBack(@TempDir Path dir) throws Exception
	{
		// The prefs directory is not created here, so the round trip works only if the export
		// creates it.
		Path file = dir.resolve("prefs").resolve("keybindings.json");
		Helper saved = new Helper(file);
		saved.d_keys.put("copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
		saved.d_keys.put("undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		KeyboardAcceleratorIO.exportHotKeys(saved);

		Helper loaded = new Helper(file);
		// paste has a shortcut before loading, but the file holds it with none, so loading
		// replaces it with null.
		loaded.d_keys.put("paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
		KeyboardAcceleratorIO.loadHotKeys(loaded);
		Map<String, KeyStroke> expected = new HashMap<>(saved.d_keys);
		expected.put("paste", null); // saved without a shortcut
		assertEquals(expected, loaded.d_keys);
	}

	@Test
	void unknownActionsAndBadKeyStrokesAreLeftOut(@TempDir Path dir) throws Exception
	{
		Path file = dir.resolve("keybindings.json");
		// gone is not among the listed actions and "no such key" is not a valid key stroke, so
		// only undo is applied.
		Files.writeString(file, "{\"gone\": \"ctrl G\", \"copy\": \"no such key\", \"undo\": \"ctrl pressed Z\"}");
		Helper loaded = new Helper(file);
		KeyboardAcceleratorIO.loadHotKeys(loaded);
		// The map holding undo alone also shows that copy is not put with null, unlike paste in
		// the saved file.
		assertEquals(Map.of("undo", KeyStroke.getKeyStroke("ctrl pressed Z")), loaded.d_keys);
	}
}
