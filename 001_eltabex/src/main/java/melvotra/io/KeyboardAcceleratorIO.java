package melvotra.io;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Saves the keyboard shortcuts of an application's actions to its hotkeys file and loads them back. The
 * file is a JSON object from action key to key stroke (as written by {@link KeyStroke#toString()}), or to
 * null for an action without a shortcut.
 */
public class KeyboardAcceleratorIO
{
	private static final Logger LOGGER = Logger.getLogger(KeyboardAcceleratorIO.class.getName());

	/** What the application tells about its actions. */
	public interface IKeyboardAcceleratorHelper
	{
		/** The path of the hotkeys file. */
		String getDefaultFileLocation();

		/** The current shortcut of an action, or null. */
		KeyStroke getKeyStrokeForActionKey(String key);

		/** The keys of all actions that can have a shortcut, in the order they are saved. */
		Collection<String> getSortedActionList();

		/** Gives the actions named by the keys their new shortcuts (null: none). */
		void updateActionMap(Map<String, KeyStroke> newKeyStrokeValues);
	}

	private KeyboardAcceleratorIO()
	{
	}

	/** Writes the current shortcut of every action to the hotkeys file. */
	public static void exportHotKeys(IKeyboardAcceleratorHelper helper)
	{
		Map<String, String> keys = new LinkedHashMap<>();
		for (String key : helper.getSortedActionList())
		{
			KeyStroke ks = helper.getKeyStrokeForActionKey(key);
			keys.put(key, ks == null ? null : ks.toString());
		}
		File file = new File(helper.getDefaultFileLocation());
		try
		{
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
			{
				JSONObject.writeJSONString(keys, w);
			}
		}
		catch (IOException e)
		{
			TeciLogging.log(LOGGER, "Could not save the keyboard shortcuts to " + file, e);
		}
	}

	/**
	 * Reads the hotkeys file, if there is one, and gives the actions it names their saved shortcuts, the
	 * others keeping theirs (so without a file the actions get their default shortcuts).
	 * Names of actions that no longer exist and key strokes that cannot be read are left out.
	 */
	public static void loadHotKeys(IKeyboardAcceleratorHelper helper)
	{
		File file = new File(helper.getDefaultFileLocation());
		if (!file.isFile())
		{
			helper.updateActionMap(new LinkedHashMap<>());
			return;
		}
		Object json;
		try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
		{
			json = new JSONParser().parse(r);
		}
		catch (IOException | ParseException e)
		{
			TeciLogging.log(LOGGER, "Could not read the keyboard shortcuts from " + file, e);
			return;
		}
		if (!(json instanceof Map<?, ?> saved))
			return;
		Set<String> known = new HashSet<>(helper.getSortedActionList());
		Map<String, KeyStroke> keys = new LinkedHashMap<>();
		saved.forEach((k, v) ->
		{
			if (!known.contains(k))
				return;
			if (v == null || v.toString().isEmpty())
				keys.put((String)k, null);
			else
			{
				KeyStroke ks = KeyStroke.getKeyStroke(v.toString());
				if (ks != null)
					keys.put((String)k, ks);
			}
		});
		helper.updateActionMap(keys);
	}
}
