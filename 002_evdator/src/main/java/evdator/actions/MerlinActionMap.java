/*
 * Keeps a registry of keyboard shortcuts keyed by id and pushes keystroke changes onto the Swing
 * actions, tool buttons and views toolbar they drive. The constructor indexes tools by their
 * action name and shortcuts by key, then asks the model view to map shortcuts. updateShortcuts
 * writes new keystroke strings into the stored shortcuts and then re-applies keystrokes for the
 * shortcuts returned by getShortcuts. Two nested helpers adapt this map to keyboard-accelerator
 * file IO and to the custom key dialog. Both send saves through updateShortcuts, and the dialog
 * helper also groups ids into tabs by category.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.KeyStroke;

import melvotra.gui.dialogs.CustomKeyAcceleratorDlg;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.io.KeyboardAcceleratorIO;
import melvotra.util.Pair;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.builders.ToolName;
import evdator.feature.comps.IHotkey;
import evdator.gui.guiUtil;
import evdator.mv.ModelView;

/**
 * Maps shortcut ids to their shortcuts and applies keystroke changes to the UI hooks and tools
 * they operate on.
 */
public class MerlinActionMap
{
	/**
	 * Supplies the tool manager and the views toolbar, and receives the mapShortcuts call once the
	 * maps are built.
	 */
	private final ModelView d_modelView;

	/**
	 * Filled once in the constructor; lookups by id are dereferenced without a null check, so
	 * callers must pass ids that are in this map.
	 */
	private final Map<String, Shortcut> s_idToShortcutMap;
	/**
	 * Lets a ToolName operator, through ToolName.get(), find the Tool whose action has that name.
	 */
	private final Map<String, Tool> toolNameToolMap;

	/**
	 * The camera view tools; their shortcuts update the views toolbar instead of a per-tool
	 * toolbar button.
	 */
	private final Collection<ToolName> viewSwitchTools = Arrays.asList(
					ToolName.PERSPECTIVE_VIEW,
					ToolName.TOP_VIEW,
					ToolName.FRONT_VIEW,
					ToolName.LEFT_VIEW);

	public MerlinActionMap(EvdatorApp app, ModelView mv)
	{
		d_modelView = mv;

		s_idToShortcutMap = new HashMap<>();
		toolNameToolMap = new HashMap<>();

		{
			// Keyed by the action name, not the tool, because shortcuts refer to tools only by
			// ToolName strings.
			ToolManager tm = d_modelView.getTools();
			for (Tool t : tm.getTools())
			{
				toolNameToolMap.put(tm.getToolAction(t).getName(), t);
			}
		}

		// A later shortcut with the same key replaces an earlier one, so an IHotkey component
		// reusing a built-in key wins.
		for (Shortcut sc : getShortcuts())
		{
			s_idToShortcutMap.put(sc.getKey(), sc);
		}

		// Called last, after both maps are populated.
		d_modelView.mapShortcuts();
	}

	/**
	 * Gathered anew on each call, so IHotkey components that appear after construction take part
	 * in updates and tabs but are missing from s_idToShortcutMap.
	 */
	private Collection<Shortcut> getShortcuts()
	{
		Collection<Shortcut> shortcuts = EvdatorShortcuts.getAll();
		// Each component's shortcut is appended to the collection that EvdatorShortcuts.getAll()
		// returned.
		EvdatorApp.getApp().getComponents(IHotkey.class).forEach(obj -> shortcuts.add(obj.getKeyboardShortcut()));
		return shortcuts;
	}

	/**
	 * Each key must be a known shortcut id; a null keystroke clears the binding.
	 */
	public void updateShortcuts(Map<String, KeyStroke> newKeyStrokeValues)
	{
		for (Map.Entry<String, KeyStroke> kvPair : newKeyStrokeValues.entrySet())
		{
			Shortcut sc = s_idToShortcutMap.get(kvPair.getKey());
			// KeyStroke.toString() yields the text form that KeyStroke.getKeyStroke(String) parses
			// back when the shortcut is read.
			String ksString = kvPair.getValue() == null ? "" : kvPair.getValue().toString();
			sc.setKeystroke(ksString);
		}
		// The UI is refreshed once, after every new value has been stored.
		this.updateActions();
	}

	private void updateActions()
	{
		// View tools share one toolbar, so the tool name picks which button gets the keystroke.
		BiConsumer<Shortcut, String> viewSwitchUpdater = (sc, name) ->
		{
			KeyStroke ks = KeyStroke.getKeyStroke(sc.getKeystroke());
			guiUtil.keyboardShortcutUpdate(d_modelView.getViewsToolbar(), ks, name);
		};

		for (Shortcut sc : getShortcuts())
		{
			Object operator = sc.getOperator();
			// Operators that are neither UIHook nor ToolName are left unchanged.
			if (operator instanceof UIHook)
			{
				KeyStroke ks = KeyStroke.getKeyStroke(sc.getKeystroke());
				((UIHook) operator).setKeyStroke(ks);
			}
			else if (operator instanceof ToolName)
			{
				ToolName toolName = (ToolName) operator;
				if (this.viewSwitchTools.contains(toolName))
				{
					viewSwitchUpdater.accept(sc, toolName.get());
				}
				else
				{
					ToolManager tm = d_modelView.getTools();
					KeyStroke ks = KeyStroke.getKeyStroke(sc.getKeystroke());
					// Each ToolName that is not a view tool must name a tool indexed in the
					// constructor for its props to be found.
					ToolManager.ToolProps tp = tm.getProps(this.toolNameToolMap.get(((ToolName) operator).get()));
					guiUtil.keyboardShortcutUpdate(tp.toolbarBtn, ks, tp.action.getTool());
				}
			}
		}
	}

	/**
	 * Parses the stored string, so the result reflects the latest updateShortcuts call.
	 */
	public KeyStroke getKeyStrokeForActionKey(String key)
	{
		Shortcut sc = s_idToShortcutMap.get(key);
		return KeyStroke.getKeyStroke(sc.getKeystroke());
	}

	public KeyStroke getDefaultKeyStrokeForActionKey(String key)
	{
		Shortcut sc = s_idToShortcutMap.get(key);
		return KeyStroke.getKeyStroke(sc.getDefaultKeystroke());
	}

	/**
	 * Resolves names in order: the override name, then the UIHook's Action "Name" value, then the
	 * ToolName string; any other operator yields an empty string.
	 */
	private String getActionNameForShortcut(Shortcut sc)
	{
		if (sc.hasOverrideName())
		{
			return sc.getOverrideName();
		}
		if (sc.getOperator() instanceof UIHook)
		{
			return (String) ((UIHook) sc.getOperator()).getValue("Name");
		}
		else if (sc.getOperator() instanceof ToolName)
		{
			return ((ToolName) sc.getOperator()).get();
		}
		// Fires only when assertions are enabled; otherwise the empty name is returned.
		assert (false) : sc.getKey() + " isn't in the map!";
		return "";
	}

	private String getActionNameForActionKey(String key)
	{
		Shortcut sc = s_idToShortcutMap.get(key);
		return this.getActionNameForShortcut(sc);
	}

	/**
	 * Prefers the Action long description when it is non-empty and otherwise returns the short
	 * description. Returns null for other operators or for a ToolName with no indexed tool.
	 */
	private String getTooltipForActionKey(String key)
	{
		Shortcut sc = s_idToShortcutMap.get(key);
		Object o = null;
		if (sc.getOperator() instanceof UIHook)
		{
			o = (UIHook) sc.getOperator();
		}
		else if (sc.getOperator() instanceof ToolName)
		{
			Tool tool = this.toolNameToolMap.get(((ToolName) sc.getOperator()).get());
			if (tool != null)
			{
				ToolManager tm = d_modelView.getTools();
				o = tm.getProps(tool).action;
			}
		}
		if (o != null)
		{
			String longDesc = (String) ((Action) o).getValue("LongDescription");
			if (longDesc != null && !longDesc.isEmpty())
			{
				return longDesc;
			}
			else
			{
				return (String) ((Action) o).getValue("ShortDescription");
			}
		}
		return null;
	}

	public KeyboardAcceleratorIO.IKeyboardAcceleratorHelper getIoHelper(EvdatorApp app)
	{
		return new MerlinKeyboardAcceleratorIOHelper(app, this);
	}

	private static class MerlinKeyboardAcceleratorIOHelper implements KeyboardAcceleratorIO.IKeyboardAcceleratorHelper
	{
		private final EvdatorApp d_merApp;
		private final MerlinActionMap  d_merMap;

		public MerlinKeyboardAcceleratorIOHelper(EvdatorApp app, MerlinActionMap merMap)
		{
			d_merApp = app;
			d_merMap = merMap;
		}

		@Override
		public String getDefaultFileLocation()
		{
			// Joined by plain concatenation, so the app data directory string must already end
			// with a separator.
			return d_merApp.getAppDataDir() + "keybindings.json";
		}

		@Override
		public void updateActionMap(Map<String, KeyStroke> newKeyStrokeValues)
		{
			d_merMap.updateShortcuts(newKeyStrokeValues);
		}

		@Override
		public Collection<String> getSortedActionList()
		{
			// Lists only ids from the constructor-built map, sorted by id rather than by display
			// name.
			return d_merMap.s_idToShortcutMap.values().stream()
					.map(sc -> sc.getKey())
					.sorted()
					.collect(Collectors.toList());
		}

		@Override
		public KeyStroke getKeyStrokeForActionKey(String key)
		{
			return d_merMap.getKeyStrokeForActionKey(key);
		}
	}

	public CustomKeyAcceleratorDlg.ICustomKeyUIHelper getUiHelper()
	{
		return new MerlinCustomUIHelper(this);
	}

	private static class MerlinCustomUIHelper implements CustomKeyAcceleratorDlg.ICustomKeyUIHelper
	{
		private final MerlinActionMap  d_merMap;

		public MerlinCustomUIHelper(MerlinActionMap merMap)
		{
			d_merMap = merMap;
		}

		@Override
		public KeyStroke getKeyStrokeForID(String id)
		{
			return d_merMap.getKeyStrokeForActionKey(id);
		}

		@Override
		public KeyStroke getDefaultKeyStrokeForID(String id)
		{
			return d_merMap.getDefaultKeyStrokeForActionKey(id);
		}

		@Override
		public String getActionNameForID(String id)
		{
			return d_merMap.getActionNameForActionKey(id);
		}

		@Override
		public String getTooltipForID(String id)
		{
			return d_merMap.getTooltipForActionKey(id);
		}

		@Override
		public void saveToActionMap(Map<String, KeyStroke> keystrokes)
		{
			d_merMap.updateShortcuts(keystrokes);
		}

		@Override
		public Collection<Pair<String, Collection<String>>> getTabStrings()
		{
			Collection<Pair<String, Collection<String>>> tabList = new ArrayList<>();
			// Builds one tab per category, in enum declaration order.
			for (ShortcutInfo.Category type : ShortcutInfo.Category.values())
			{
				String labelForType = MerlinActionMap.getLabelForShortcutType(type);
				List<String> actionKeys;
				// These three categories are ordered by display name; the rest keep the order that
				// getShortcuts returns.
				if (type.equals(ShortcutInfo.Category.TOOL) || type.equals(ShortcutInfo.Category.SELECTION)
					|| type.equals(ShortcutInfo.Category.CONTEXT))
				{
					actionKeys = this.getSortedActionKeys(type);
				}
				else
				{
					actionKeys = d_merMap.getActionKeysForShortcutType(type);
				}

				tabList.add(new Pair<String, Collection<String>>(labelForType, actionKeys));
			}
			return tabList;
		}

		/**
		 * Returns ids ordered by their action names. For example, id "a.zoom" named "Zoom" and id
		 * "b.pan" named "Pan" give ["b.pan", "a.zoom"]. Names come from the id map, so each
		 * shortcut in the category must be in it.
		 */
		private List<String> getSortedActionKeys(ShortcutInfo.Category type)
		{
			Collection<Shortcut> scs = d_merMap.getShortcutsForShortcutType(type);

			Map<String, String> idToNameMap = new HashMap<>();
			for (Shortcut sc : scs)
			{
				idToNameMap.put(sc.getKey(), this.getActionNameForID(sc.getKey()));
			}

			// order the ids by their action names
			List<Map.Entry<String, String>> asList = new ArrayList<>(idToNameMap.entrySet());
			asList.sort(Map.Entry.comparingByValue());

			List<String> sortedVals = new ArrayList<>();
			for (Map.Entry<String, String> kvPair : asList)
			{
				sortedVals.add(kvPair.getKey());
			}
			return sortedVals;
		}
	}

	/**
	 * Any category not listed gets the "General" label.
	 */
	private static String getLabelForShortcutType(ShortcutInfo.Category type)
	{
		switch (type)
		{
			case FILE:
				return Intl.intl("File");
			case EDIT:
				return Intl.intl("Edit");
			case MODEL:
				return Intl.intl("Model");
			case VIEW:
				return Intl.intl("View");
			case SIMULATION:
				return Intl.intl("Simulation");
			case RESULTS:
				return Intl.intl("Results");
			case HELP:
				return Intl.intl("Help");
			case SELECTION:
				return Intl.intl("Selection");
			case CONTEXT:
				return Intl.intl("Context");
			case TOOL:
				return Intl.intl("Tool");
			default:
				return Intl.intl("General");
		}
	}

	/**
	 * Keeps the order of getShortcuts with no sorting.
	 */
	private List<String> getActionKeysForShortcutType(ShortcutInfo.Category type)
	{
		Collection<Shortcut> scs = this.getShortcutsForShortcutType(type);
		List<String> actionKeys = new ArrayList<>();
		for (Shortcut sc : scs)
		{
			actionKeys.add(sc.getKey());
		}
		return actionKeys;
	}

	private Collection<Shortcut> getShortcutsForShortcutType(ShortcutInfo.Category type)
	{
		// Filters the freshly gathered shortcuts, so it sees the same set as updateActions.
		return theUtil.filter(this.getShortcuts(), sc -> sc.getCategory().equals(type));
	}
}
