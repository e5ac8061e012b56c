/*
 * Builds, in one lazily created instance, the links between string action ids, the Swing Action
 * objects or toolbar tools they drive, their default accelerator texts and the keystrokes
 * currently bound to them. The constructor gathers actions from the application, its model view
 * and its tool manager, then records the default accelerator strings. Keystrokes reach the actions
 * only through updateActionMap, which merges a caller's map with the defaults and hands each id to
 * the branch in updateActions that fits its category. The nested helper classes expose this state
 * to the shortcut dialog and to the keyboard-accelerator file helper, and the static id sets set
 * the tab grouping and the order in which ids are listed.
 */
package eltabex.gui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.mv.ModelView;
import eltabex.mv.tools.ManipulationTool;
import eltabex.mv.tools.ToolNames;

import melvotra.geometry.GeomConstants;
import melvotra.gui.dialogs.CustomKeyAcceleratorDlg;
import melvotra.gui.guiUtil;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.io.KeyboardAcceleratorIO;
import melvotra.util.Pair;

/**
 * A class for defining maps between Action objects (Action), Action IDs
 * (NamedActions), default accelerator values, and KeyStroke values
 * <p>
 * This class is where you should go when you create a new Action or change the
 * default trigger combination for an action. This class is also accessed when
 * a user wants to remap a keyboard accelerator. It is a singleton, reached
 * through getInstance() and the nested helper classes.
 */
@SuppressWarnings("unused")
public class PyroActionMap
{
	/* ------------------------------------------------------------------------
	 * Static Classes
	 * --------------------------------------------------------------------- */
	public static class NamedActions
	{
		/*
		 * File Menu Actions
		 */
		public static final String NEW = "newFile";
		public static final String OPEN = "openFile";
		public static final String SAVE = "saveFile";
		public static final String SAVE_AS = "saveFileAs";
		public static final String SCREENSHOT = "screenshot";

		/*
		 * Edit Menu Actions
		 */
		public static final String UNDO = "undo";
		public static final String REDO = "redo";
		public static final String UNDO_EDIT = "undoEdit";
		public static final String REDO_EDIT = "redoEdit";

		public static final String DELETE = "delete";
		public static final String FIND = "find";

		// Cut, copy, paste
		public static final String CUT = "cut";
		public static final String COPY = "copy";
		public static final String COPY_FDS = "copyFDS";
		public static final String PASTE = "paste";

		// Hide Objs
		public static final String HIDE_OBJ = "hideObj";
		public static final String SHOW_OBJ = "showObj";
		public static final String SHOW_ALL = "showAll";
		public static final String FILTER = "filterObjs";

		/*
		 * View Menu Actions
		 */
		public static final String NEW_VIEW = "newView";
		public static final String NEW_SECTION_BOX = "newSectionBox";
		public static final String RESET_SECTION_BOX = "resetSectionBox";
		public static final String SAVE_VIEWPOINT = "saveViewpoint";
		public static final String RESET_TO_VIEWPOINT = "resetToViewpoint";

		// Camera controls
		public static final String RESET_VIEW = "resetView";
		public static final String RESET_TO_SELECTION = "resetToSelection";
		public static final String FILL_SELECTION = "fillSelection";
		public static final String ENABLE_SECTION_BOXES = "enableSectionBoxes";
		public static final String SHOW_SECTION_BOXES = "showSectionBoxes";

		// Predef cams
		public static final String RESET_TO_TOP = "resetToTop";
		public static final String RESET_TO_BOTTOM = "resetToBottom";
		public static final String RESET_TO_FRONT = "resetToFront";
		public static final String RESET_TO_BACK = "resetToBack";
		public static final String RESET_TO_LEFT = "resetToLeft";
		public static final String RESET_TO_RIGHT = "resetToRight";

		// Draw tool
		public static final String DRAW_MESH_TOOL = "drawMesh";
		public static final String DRAW_SLAB_TOOL = "drawSlab";
		public static final String DRAW_SLAB_HOLE_TOOL = "drawSlabHole";
		public static final String DRAW_WALL_TOOL = "drawWall";
		public static final String DRAW_WALL_HOLE_TOOL = "drawWallHole";
		public static final String DRAW_BLOCK_TOOL = "drawBlock";
		public static final String DRAW_BLOCK_HOLE_TOOL = "drawBlockHole";
		public static final String DRAW_ROOM_TOOL = "drawRoom";
		public static final String DRAW_ZONE_TOOL = "drawZone";
		public static final String DRAW_VENT_TOOL = "drawVent";
		public static final String DRAW_INIT_TOOL = "drawInitRegion";
		public static final String DRAW_PARTICLE_CLOUD_TOOL = "drawParticleCloud";
		public static final String DRAW_PARTICLE_TOOL = "drawParticle";
		public static final String DRAW_SLICE_2D_TOOL = "drawSlice2d";
		public static final String DRAW_SLICE_3D_TOOL = "drawSlice3d";
		public static final String DRAW_DEVICE_TOOL = "drawDevice";
		public static final String DRAW_NODE_TOOL = "drawNode";
		public static final String DRAW_DUCT_TOOL = "drawDuct";

		// Other Tools
		public static final String MEASURE_TOOL = "measureTool";
		public static final String TOOL_OPTIONS = "toolOptionsMenu";

		// Manipulation tools
		public static final String MOVE_MANIP_TOOL = "moveTool";
		public static final String ROTATE_MANIP_TOOL = "rotateTool";
		public static final String MIRROR_MANIP_TOOL = "mirrorTool";

		// Orientation and pan tools
		public static final String SELECT_TOOL = "selectionTool";
		/**
		 * SELECT_TOOL_3D and SELECT_TOOL_2D are the ids the tool loop actually registers for
		 * select tools, while SELECT_TOOL is the id shown to the user, and its binding drives both
		 * variants.
		 */
		public static final String SELECT_TOOL_3D = "selectionTool3d";
		public static final String SELECT_TOOL_2D = "selectionTool2d";
		public static final String ORBIT_TOOL = "orbitTool";
		public static final String ROAM_TOOL = "roamTool";
		public static final String PAN_TOOL = "panTool";
		public static final String ZOOM_TOOL = "zoomTool";
		public static final String ZOOM_BOX_TOOL = "zoomBoxTool";

		/*
		 * Selection Menu Actions
		 */
		public static final String EDIT_TAGS = "editTags";
		public static final String ADD_TAGS = "addTags";
		public static final String REMOVE_TAGS = "removeTags";
		public static final String SHOW_TAGS = "showTaggedObjects";
		public static final String SELECT_REFERENCING = "selectReferencingObjects";
		public static final String SHOW_REFERENCING = "showReferencingObjects";

		/**
		 * These four private sets decide, in updateActions, how a keystroke is applied to an id;
		 * an id in none of them falls through to having the keystroke set as the Action's
		 * accelerator directly.
		 */
		private static final Collection<String> VIEW_ACTIONS;
		private static final Collection<String> TOOLBAR_ACTIONS;
		private static final Collection<String> MANIP_ACTIONS;
		private static final Collection<String> CONTEXT_ACTIONS;
		static
		{
			// The six predefined-camera ids, whose keystrokes go to the 2D and 3D camera toolbars
			// by action name rather than to the listener objects stored for them.
			VIEW_ACTIONS = new LinkedHashSet<>();
			VIEW_ACTIONS.add(RESET_TO_TOP);
			VIEW_ACTIONS.add(RESET_TO_BOTTOM);
			VIEW_ACTIONS.add(RESET_TO_FRONT);
			VIEW_ACTIONS.add(RESET_TO_BACK);
			VIEW_ACTIONS.add(RESET_TO_LEFT);
			VIEW_ACTIONS.add(RESET_TO_RIGHT);

			// Ids whose keystroke goes to a tool's toolbar button. SELECT_TOOL_2D and
			// SELECT_TOOL_3D are also in MANIP_ACTIONS, which updateActions tests first, so for
			// those two this set never decides the outcome.
			TOOLBAR_ACTIONS = new LinkedHashSet<>();
			TOOLBAR_ACTIONS.add(DRAW_MESH_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_SLAB_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_SLAB_HOLE_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_WALL_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_WALL_HOLE_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_BLOCK_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_BLOCK_HOLE_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_ROOM_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_ZONE_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_VENT_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_INIT_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_PARTICLE_CLOUD_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_PARTICLE_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_SLICE_2D_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_SLICE_3D_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_DEVICE_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_NODE_TOOL);
			TOOLBAR_ACTIONS.add(DRAW_DUCT_TOOL);
			TOOLBAR_ACTIONS.add(MEASURE_TOOL);
			TOOLBAR_ACTIONS.add(MOVE_MANIP_TOOL);
			TOOLBAR_ACTIONS.add(ROTATE_MANIP_TOOL);
			TOOLBAR_ACTIONS.add(MIRROR_MANIP_TOOL);
			TOOLBAR_ACTIONS.add(SELECT_TOOL);
			TOOLBAR_ACTIONS.add(SELECT_TOOL_2D);
			TOOLBAR_ACTIONS.add(SELECT_TOOL_3D);
			TOOLBAR_ACTIONS.add(ORBIT_TOOL);
			TOOLBAR_ACTIONS.add(ROAM_TOOL);
			TOOLBAR_ACTIONS.add(PAN_TOOL);
			TOOLBAR_ACTIONS.add(ZOOM_TOOL);
			TOOLBAR_ACTIONS.add(ZOOM_BOX_TOOL);

			// The two select-tool variants; updateActions binds both to the keystroke stored under
			// SELECT_TOOL, so one user setting drives the select tool in both view modes.
			MANIP_ACTIONS = new LinkedHashSet<>();
			MANIP_ACTIONS.add(SELECT_TOOL_2D);
			MANIP_ACTIONS.add(SELECT_TOOL_3D);

			// Holds the selection-menu ids SHOW_TAGS, SELECT_REFERENCING and SHOW_REFERENCING as
			// well as the three tag-editing ids, so all six are bound through
			// ComponentSensitiveAction.setKeyStroke instead of the accelerator property.
			CONTEXT_ACTIONS = new LinkedHashSet<>();
			CONTEXT_ACTIONS.add(EDIT_TAGS);
			CONTEXT_ACTIONS.add(ADD_TAGS);
			CONTEXT_ACTIONS.add(REMOVE_TAGS);
			CONTEXT_ACTIONS.add(SHOW_TAGS);
			CONTEXT_ACTIONS.add(SELECT_REFERENCING);
			CONTEXT_ACTIONS.add(SHOW_REFERENCING);
		}

	}

	/**
	 * Default accelerator texts in the format read by KeyStroke.getKeyStroke, for example "ctrl
	 * shift Z" for control plus shift plus Z. Only constants referenced in initIdToDefaultMap
	 * become defaults, and the text is parsed again each time a default is needed.
	 */
	public static class DefaultAcceleratorStrings
	{
		/*
		 * File Menu Actions
		 */
		public static final String NEW = "ctrl N";
		public static final String OPEN = "ctrl O";
		public static final String SAVE = "ctrl S";
		public static final String SAVE_AS = "";
		public static final String SCREENSHOT = "";

		/*
		 * Edit Menu Actions
		 */
		public static final String COPY = "ctrl C";
		public static final String COPY_FDS = "";
		public static final String PASTE = "ctrl V";
		public static final String CUT = "ctrl X";
		public static final String DELETE = "DELETE";

		// Hide Objs
		public static final String HIDE = "alt shift H";
		public static final String FILTER = "alt shift F";
		public static final String SHOW_ALL = "alt shift A";
		public static final String SHOW = "alt shift S";
		public static final String UNDO = "ctrl Z";
		public static final String REDO = "ctrl Y";
		public static final String UNDO_EDIT = "ctrl shift Z";
		public static final String REDO_EDIT = "ctrl shift Y";

		/*
		 * View Menu Actions
		 */
		public static final String FILL_VIEW = "F";
		public static final String RESET_VIEW = "ctrl R";
		public static final String RESET_SELECTED = "ctrl E";
		public static final String GARBAGE_COLLECTOR = "ctrl shift G";
		public static final String CRASH = "ctrl alt F6";
		public static final String NEW_VIEW = "ctrl shift V";
		public static final String NEW_SECTION_BOX = "ctrl shift S";
		public static final String RESET_SECTION_BOX = "ctrl shift R";
		public static final String SAVE_VIEWPOINT = "ctrl shift P";
		public static final String SHOW_VIEWPOINT = "ctrl shift I";
		public static final String SHOW_SECTION_BOXES = "ctrl shift D";
		public static final String ENABLE_SECTION_BOXES = "ctrl shift E";

		/*
		 * Selection Menu Actions
		 */
		public static final String FIND = "ctrl F";

		// Predef cams
		public static final String RESET_TOP = "ctrl 5";
		public static final String RESET_BOTTOM = "ctrl 6";
		public static final String RESET_FRONT = "ctrl 1";
		public static final String RESET_BACK = "ctrl 2";
		public static final String RESET_LEFT = "ctrl 3";
		public static final String RESET_RIGHT = "ctrl 4";

		// Draw tool
		public static final String DRAW_MESH_TOOL = "";
		public static final String DRAW_SLAB_TOOL = "";
		public static final String DRAW_SLAB_HOLE_TOOL = "";
		public static final String DRAW_WALL_TOOL = "";
		public static final String DRAW_WALL_HOLE_TOOL = "";
		public static final String DRAW_BLOCK_TOOL = "";
		public static final String DRAW_BLOCK_HOLE_TOOL = "";
		public static final String DRAW_ROOM_TOOL = "";
		public static final String DRAW_ZONE_TOOL = "";
		public static final String DRAW_VENT_TOOL = "";
		public static final String DRAW_INIT_TOOL = "";
		public static final String DRAW_PARTICLE_CLOUD_TOOL = "";
		public static final String DRAW_PARTICLE_TOOL = "";
		public static final String DRAW_SLICE_2D_TOOL = "";
		public static final String DRAW_SLICE_3D_TOOL = "";
		public static final String DRAW_DEVICE_TOOL = "";
		public static final String DRAW_NODE_TOOL = "";
		public static final String DRAW_DUCT_TOOL = "";

		// Other tools
		public static final String MEASURE_TOOL = "";

		// Manipulation tools
		public static final String MOVE_MANIP_TOOL = "";
		public static final String ROTATE_MANIP_TOOL = "";
		public static final String MIRROR_MANIP_TOOL = "";

		// Orientation and pan tools
		public static final String SELECT_TOOL = "";
		public static final String ORBIT_TOOL = "";
		public static final String ROAM_TOOL = "";
		public static final String PAN_TOOL = "";
		public static final String ZOOM_TOOL = "";
		public static final String ZOOM_BOX_TOOL = "";

		/**
		 * Used as the default for the tag and referencing ids in initIdToDefaultMap, which keeps
		 * those ids among the default keys that updateActionMap walks.
		 */
		public static final String UNDEFINED = "";
	}

	/**
	 * Ids grouped by menu. Each set keeps insertion order, and that order is the order in which
	 * the shortcut dialog tabs and the accelerator file helper list them. This first set is
	 * created here but filled in the static block below, like the others.
	 */
	private static final Set<String> s_fileActionList = new LinkedHashSet<>();

	public static Set<String> getFileActionList()
	{
		// Returns a read-only view, so callers cannot add or remove ids.
		return Collections.unmodifiableSet(s_fileActionList);
	}

	private static final Set<String> s_editActionList;

	public static Set<String> getEditActionList()
	{
		return Collections.unmodifiableSet(s_editActionList);
	}

	private static final Set<String> s_viewActionList;

	public static Set<String> getViewActionList()
	{
		return Collections.unmodifiableSet(s_viewActionList);
	}

	private static final Set<String> s_selectionActionList;

	public static Set<String> getSelectionActionList()
	{
		return Collections.unmodifiableSet(s_selectionActionList);
	}

	private static final Set<String> s_contextActionList;

	public static Set<String> getContextActionList()
	{
		return Collections.unmodifiableSet(s_contextActionList);
	}

	/**
	 * The tool tab lists SELECT_TOOL but not its 2D and 3D variants; those get their keystroke
	 * through SELECT_TOOL in updateActions.
	 */
	private final static Set<String> s_toolActionList;

	public static Set<String> getToolActionList()
	{
		return Collections.unmodifiableSet(s_toolActionList);
	}

	/**
	 * Runs once when the class is loaded; afterwards the sets stay fixed, because only read-only
	 * views of them leave the class.
	 */
	static
	{
		// FILE MENU
		s_fileActionList.add(NamedActions.NEW);
		s_fileActionList.add(NamedActions.OPEN);
		s_fileActionList.add(NamedActions.SAVE);
		s_fileActionList.add(NamedActions.SAVE_AS);
		s_fileActionList.add(NamedActions.SCREENSHOT);

		// EDIT MENU
		s_editActionList = new LinkedHashSet<>();
		s_editActionList.add(NamedActions.UNDO);
		s_editActionList.add(NamedActions.REDO);
		s_editActionList.add(NamedActions.UNDO_EDIT);
		s_editActionList.add(NamedActions.REDO_EDIT);
		s_editActionList.add(NamedActions.CUT);
		s_editActionList.add(NamedActions.COPY);
		s_editActionList.add(NamedActions.COPY_FDS);
		s_editActionList.add(NamedActions.PASTE);
		s_editActionList.add(NamedActions.DELETE);
		s_editActionList.add(NamedActions.FIND);
		s_editActionList.add(NamedActions.HIDE_OBJ);
		s_editActionList.add(NamedActions.SHOW_OBJ);
		s_editActionList.add(NamedActions.SHOW_ALL);
		s_editActionList.add(NamedActions.FILTER);

		// VIEW MENU
		s_viewActionList = new LinkedHashSet<>();
		s_viewActionList.add(NamedActions.RESET_VIEW);
		s_viewActionList.add(NamedActions.FILL_SELECTION);
		s_viewActionList.add(NamedActions.RESET_TO_SELECTION);
		s_viewActionList.add(NamedActions.RESET_TO_TOP);
		s_viewActionList.add(NamedActions.RESET_TO_BOTTOM);
		s_viewActionList.add(NamedActions.RESET_TO_FRONT);
		s_viewActionList.add(NamedActions.RESET_TO_BACK);
		s_viewActionList.add(NamedActions.RESET_TO_LEFT);
		s_viewActionList.add(NamedActions.RESET_TO_RIGHT);
		s_viewActionList.add(NamedActions.ENABLE_SECTION_BOXES);
		s_viewActionList.add(NamedActions.SHOW_SECTION_BOXES);
		s_viewActionList.add(NamedActions.NEW_SECTION_BOX);
		s_viewActionList.add(NamedActions.RESET_SECTION_BOX);
		s_viewActionList.add(NamedActions.NEW_VIEW);
		s_viewActionList.add(NamedActions.SAVE_VIEWPOINT);
		s_viewActionList.add(NamedActions.RESET_TO_VIEWPOINT);

		// SELECTION MENU
		s_selectionActionList = new LinkedHashSet<>();
		s_selectionActionList.add(NamedActions.SELECT_REFERENCING);
		s_selectionActionList.add(NamedActions.SHOW_REFERENCING);
		s_selectionActionList.add(NamedActions.SHOW_TAGS);

		// CONTEXT MENU
		s_contextActionList = new LinkedHashSet<>();
		s_contextActionList.add(NamedActions.EDIT_TAGS);
		s_contextActionList.add(NamedActions.ADD_TAGS);
		s_contextActionList.add(NamedActions.REMOVE_TAGS);

		// TOOLS
		s_toolActionList = new LinkedHashSet<>();
		s_toolActionList.add(NamedActions.ORBIT_TOOL);
		s_toolActionList.add(NamedActions.DRAW_MESH_TOOL);
		s_toolActionList.add(NamedActions.DRAW_SLAB_TOOL);
		s_toolActionList.add(NamedActions.DRAW_SLAB_HOLE_TOOL);
		s_toolActionList.add(NamedActions.DRAW_WALL_TOOL);
		s_toolActionList.add(NamedActions.DRAW_WALL_HOLE_TOOL);
		s_toolActionList.add(NamedActions.DRAW_BLOCK_TOOL);
		s_toolActionList.add(NamedActions.DRAW_BLOCK_HOLE_TOOL);
		s_toolActionList.add(NamedActions.DRAW_ROOM_TOOL);
		s_toolActionList.add(NamedActions.DRAW_ZONE_TOOL);
		s_toolActionList.add(NamedActions.DRAW_VENT_TOOL);
		s_toolActionList.add(NamedActions.DRAW_INIT_TOOL);
		s_toolActionList.add(NamedActions.DRAW_PARTICLE_TOOL);
		s_toolActionList.add(NamedActions.DRAW_PARTICLE_CLOUD_TOOL);
		s_toolActionList.add(NamedActions.DRAW_SLICE_2D_TOOL);
		s_toolActionList.add(NamedActions.DRAW_SLICE_3D_TOOL);
		s_toolActionList.add(NamedActions.DRAW_DEVICE_TOOL);
		s_toolActionList.add(NamedActions.DRAW_NODE_TOOL);
		s_toolActionList.add(NamedActions.DRAW_DUCT_TOOL);
		s_toolActionList.add(NamedActions.MOVE_MANIP_TOOL);
		s_toolActionList.add(NamedActions.MEASURE_TOOL);
		s_toolActionList.add(NamedActions.MIRROR_MANIP_TOOL);
		s_toolActionList.add(NamedActions.PAN_TOOL);
		s_toolActionList.add(NamedActions.ROAM_TOOL);
		s_toolActionList.add(NamedActions.ROTATE_MANIP_TOOL);
		s_toolActionList.add(NamedActions.SELECT_TOOL);
		s_toolActionList.add(NamedActions.ZOOM_TOOL);
		s_toolActionList.add(NamedActions.ZOOM_BOX_TOOL);
	}

	/* ------------------------------------------------------------------------
	 * Static Variables
	 * --------------------------------------------------------------------- */
	private static PyroActionMap INSTANCE;

	/* ------------------------------------------------------------------------
	 * Member variables
	 * --------------------------------------------------------------------- */
	// A map between NamedAction ids (Strings) and the actions (Action) they trigger
	private final Map<String, Collection<Action>> idToActionMap = new HashMap<>();

	// A map between NamedAction ids (Strings) and the action name (String)
	private final Map<String, String> idToOverrideNameMap = new HashMap<>();

	// A map between NamedAction ids (Strings) and the string representation of
	// the default accelerator combination (String)
	private final Map<String, String> idToAcceleratorDefaultMap = new LinkedHashMap<>();

	// A map between NamedAction ids (Strings) and the current KeyStroke objects
	// associated with that action
	private final Map<String, KeyStroke> idToKeybindMap = new HashMap<>();

	// A map for items on the toolbar
	private final Map<String, ToolManager.ToolProps> idToToolbarProps = new HashMap<>();

	/**
	 * Camera toolbars of the two view modes, captured during initIdToActionMap; updateActions
	 * pushes predefined-camera keystrokes into both of them by action name.
	 */
	private JToolBar d_toolbar3d, d_toolbar2d;

	/* ------------------------------------------------------------------------
	 * Constructor
	 * --------------------------------------------------------------------- */

	private PyroActionMap()
	{
		// Only actions and defaults are set up here. idToKeybindMap stays empty until
		// updateActionMap is called, so getKeyStrokeForID returns null for every id before that
		// call.
		initIdToActionMap();
		initIdToDefaultMap();
	}

	/* ------------------------------------------------------------------------
	 * Public Static Methods
	 * --------------------------------------------------------------------- */

	public static PyroActionMap getInstance()
	{
		// Created on the first call. The constructor reads EltaBex.getApp() and its model view and
		// tool manager, so the first call needs the application and its model view to exist
		// already.
		if (INSTANCE == null)
		{
			INSTANCE = new PyroActionMap();
		}

		return INSTANCE;
	}

	/* ------------------------------------------------------------------------
	 * Initialization methods
	 * --------------------------------------------------------------------- */

	private void initIdToActionMap()
	{
		// EDIT MENU ACTIONS
		idToActionMap.put(NamedActions.UNDO, Collections.singletonList(Actions.getUndoAction()));
		idToActionMap.put(NamedActions.REDO, Collections.singletonList(Actions.getRedoAction()));
		// The undo and redo pairs also get an override name, read once here from the action's
		// "Name" value (the key that Action.NAME denotes); getActionNameForID returns this stored
		// text ahead of the action's current name.
		idToOverrideNameMap.put(NamedActions.UNDO, Actions.getUndoAction().getValue("Name").toString());
		idToOverrideNameMap.put(NamedActions.REDO, Actions.getRedoAction().getValue("Name").toString());
		idToActionMap.put(NamedActions.UNDO_EDIT, Collections.singletonList(Actions.getUndoMajorAction()));
		idToActionMap.put(NamedActions.REDO_EDIT, Collections.singletonList(Actions.getRedoMajorAction()));
		idToOverrideNameMap.put(NamedActions.UNDO_EDIT, Actions.getUndoMajorAction().getValue("Name").toString());
		idToOverrideNameMap.put(NamedActions.REDO_EDIT, Actions.getRedoMajorAction().getValue("Name").toString());
		idToActionMap.put(NamedActions.DELETE, Collections.singletonList(Actions.getDeleteAction()));
		idToActionMap.put(NamedActions.FIND, Collections.singletonList(Actions.getFindAction()));
		idToActionMap.put(NamedActions.CUT, Collections.singletonList(Actions.getCutAction()));
		idToActionMap.put(NamedActions.COPY, Collections.singletonList(Actions.getCopyAction()));
		idToActionMap.put(NamedActions.COPY_FDS, Collections.singletonList(Actions.getCopyFDSAction()));
		idToActionMap.put(NamedActions.PASTE, Collections.singletonList(Actions.getPasteAction()));
		idToActionMap.put(NamedActions.HIDE_OBJ, Collections.singletonList(Actions.getHideNodeAction()));
		idToActionMap.put(NamedActions.SHOW_OBJ, Collections.singletonList(Actions.getShowNodeAction()));
		idToActionMap.put(NamedActions.SHOW_ALL, Collections.singletonList(Actions.getShowAllNodesAction()));
		idToActionMap.put(NamedActions.FILTER, Collections.singletonList(Actions.getHideUnselectedNodeAction()));

		// CONTEXT OPERATIONS
		idToActionMap.put(NamedActions.EDIT_TAGS, Collections.singletonList(Actions.getEditTagsAction()));
		idToActionMap.put(NamedActions.ADD_TAGS, Collections.singletonList(Actions.getAddTagsAction()));
		idToActionMap.put(NamedActions.REMOVE_TAGS, Collections.singletonList(Actions.getRemoveTagsAction()));
		idToActionMap.put(NamedActions.SHOW_TAGS, Collections.singletonList(Actions.getShowTagsAction()));
		idToActionMap.put(NamedActions.SELECT_REFERENCING, Collections.singletonList(Actions.getSelectReferencingObjsAction()));
		idToActionMap.put(NamedActions.SHOW_REFERENCING, Collections.singletonList(Actions.getShowReferencingObjsAction()));

		// VIEW MENU ACTIONS
		idToActionMap.put(NamedActions.NEW_VIEW, Collections.singletonList(Actions.getNewViewAction()));
		idToActionMap.put(NamedActions.NEW_SECTION_BOX, Collections.singletonList(Actions.getNewSectionBoxAction()));
		idToActionMap.put(NamedActions.RESET_SECTION_BOX, Collections.singletonList(Actions.getResetSectionBoxAction()));
		idToActionMap.put(NamedActions.SAVE_VIEWPOINT, Collections.singletonList(Actions.getSaveViewpointAction()));
		idToActionMap.put(NamedActions.RESET_TO_VIEWPOINT, Collections.singletonList(Actions.getResetViewpointAction()));

		// FILE MENU ACTIONS
		EltaBex app = EltaBex.getApp();
		// File actions come from the application object itself rather than from Actions.
		idToActionMap.put(NamedActions.NEW, Collections.singletonList(app.getNewAction()));
		idToActionMap.put(NamedActions.OPEN, Collections.singletonList(app.getOpenAction()));
		idToActionMap.put(NamedActions.SAVE, Collections.singletonList(app.getSaveAction()));
		idToActionMap.put(NamedActions.SAVE_AS, Collections.singletonList(app.getSaveAsAction()));
		idToActionMap.put(NamedActions.SCREENSHOT, Collections.singletonList(app.getScreenShotAction()));

		// ENVIRONMENT ACTIONS
		ModelView mv = app.getModelView();

		// Each view mode builds a camera toolbar for this model view; keeping the references lets
		// updateActions reach both toolbars later.
		d_toolbar2d = mv.getViewMode2d().getCameraToolbar(mv);
		d_toolbar3d = mv.getViewMode3d().getCameraToolbar(mv);

		idToActionMap.put(NamedActions.RESET_VIEW, Collections.singletonList(mv.getResetToAllAction()));
		idToActionMap.put(NamedActions.RESET_TO_SELECTION, Collections.singletonList(mv.getResetToSelectedAction()));
		idToActionMap.put(NamedActions.FILL_SELECTION, Collections.singletonList(mv.getFillViewAction()));
		idToActionMap.put(NamedActions.ENABLE_SECTION_BOXES, Collections.singletonList(mv.getEnableSectionBoxesAction()));
		idToActionMap.put(NamedActions.SHOW_SECTION_BOXES, Collections.singletonList(mv.getShowSectionBoxesAction()));

		// Initialize the predefined camera actions
		idToActionMap.put(NamedActions.RESET_TO_TOP, new HashSet<>());
		// The six camera ids get mutable HashSets, unlike the single-element lists elsewhere,
		// because the consumer below adds one listener per matching camera from each view mode; a
		// Collections.singletonList would reject that add.
		idToActionMap.put(NamedActions.RESET_TO_BOTTOM, new HashSet<>());
		idToActionMap.put(NamedActions.RESET_TO_FRONT, new HashSet<>());
		idToActionMap.put(NamedActions.RESET_TO_BACK, new HashSet<>());
		idToActionMap.put(NamedActions.RESET_TO_LEFT, new HashSet<>());
		idToActionMap.put(NamedActions.RESET_TO_RIGHT, new HashSet<>());
		// Function to associate a predefined cam action to the right item in
		// the Map
		Consumer<Map.Entry<ModelView.PredefCam, ModelView.AChangeViewListener>> viewActionConsumer =
			(Map.Entry<ModelView.PredefCam, ModelView.AChangeViewListener> kvPair) -> {
				// Sorts a camera by its reset orientation: VEC3D_ZNEG goes to top, ZPOS to bottom,
				// YPOS to front, YNEG to back, XPOS to left and XNEG to right. A camera whose
				// orientation equals none of these six vectors is not registered under any id.
				if (kvPair.getKey().getResetOrientation().equals(GeomConstants.VEC3D_ZNEG))
				{
					idToActionMap.get(NamedActions.RESET_TO_TOP).add(kvPair.getValue());
				}
				else if (kvPair.getKey().getResetOrientation().equals(GeomConstants.VEC3D_ZPOS))
				{
					idToActionMap.get(NamedActions.RESET_TO_BOTTOM).add(kvPair.getValue());
				}
				else if (kvPair.getKey().getResetOrientation().equals(GeomConstants.VEC3D_YPOS))
				{
					idToActionMap.get(NamedActions.RESET_TO_FRONT).add(kvPair.getValue());
				}
				else if (kvPair.getKey().getResetOrientation().equals(GeomConstants.VEC3D_YNEG))
				{
					idToActionMap.get(NamedActions.RESET_TO_BACK).add(kvPair.getValue());
				}
				else if (kvPair.getKey().getResetOrientation().equals(GeomConstants.VEC3D_XPOS))
				{
					idToActionMap.get(NamedActions.RESET_TO_LEFT).add(kvPair.getValue());
				}
				else if (kvPair.getKey().getResetOrientation().equals(GeomConstants.VEC3D_XNEG))
				{
					idToActionMap.get(NamedActions.RESET_TO_RIGHT).add(kvPair.getValue());
				}
			};
		// Add all 2D predefined cams
		for (Map.Entry<ModelView.PredefCam, ModelView.AChangeViewListener> kvPair : mv.getViewMode2d().getViewActionMap().entrySet())
		{
			// 2D and 3D cameras with the same orientation land in the same set, so an id such as
			// RESET_TO_TOP can hold two listeners; getActionNameForID then asserts that the two
			// share one name.
			viewActionConsumer.accept(kvPair);
		}
		// Add all 3D predefined cams
		for (Map.Entry<ModelView.PredefCam, ModelView.AChangeViewListener> kvPair : mv.getViewMode3d().getViewActionMap().entrySet())
		{
			viewActionConsumer.accept(kvPair);
		}

		// Each tool of the model view's tool manager is matched to an id by the name of its
		// action. A match keys both idToActionMap and idToToolbarProps, so updateActions can find
		// the toolbar button later.
		ToolManager tm = mv.getToolManager();

		for (Tool t : tm.getTools())
		{
			ToolManager.ToolProps tp = tm.getProps(t);
			// todo make tool names resources, then these should be much easier
			String toolName = tp.action.getName();
			String nameKey = null;

			// These are separate if statements, not an else-if chain, so every comparison runs; if
			// two names matched, the later assignment would stand.
			if (toolName.equals(ToolNames.NEW_MESH))
			{
				nameKey = NamedActions.DRAW_MESH_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_WALL))
			{
				nameKey = NamedActions.DRAW_WALL_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_WALL_HOLE))
			{
				nameKey = NamedActions.DRAW_WALL_HOLE_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_BLOCK))
			{
				nameKey = NamedActions.DRAW_BLOCK_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_BLOCK_HOLE))
			{
				nameKey = NamedActions.DRAW_BLOCK_HOLE_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_SLAB))
			{
				nameKey = NamedActions.DRAW_SLAB_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_SLAB_HOLE))
			{
				nameKey = NamedActions.DRAW_SLAB_HOLE_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_ROOM))
			{
				nameKey = NamedActions.DRAW_ROOM_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_ZONE))
			{
				nameKey = NamedActions.DRAW_ZONE_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_VENT))
			{
				nameKey = NamedActions.DRAW_VENT_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_PARTICLE_CLOUD))
			{
				nameKey = NamedActions.DRAW_PARTICLE_CLOUD_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_PARTICLE_LOCATION))
			{
				nameKey = NamedActions.DRAW_PARTICLE_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_PLANAR_SLICE))
			{
				nameKey = NamedActions.DRAW_SLICE_2D_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_3D_SLICE))
			{
				nameKey = NamedActions.DRAW_SLICE_3D_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_INIT))
			{
				nameKey = NamedActions.DRAW_INIT_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_DEVICE))
			{
				nameKey = NamedActions.DRAW_DEVICE_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_HVAC_DUCT))
			{
				nameKey = NamedActions.DRAW_DUCT_TOOL;
			}
			if (toolName.equals(ToolNames.NEW_HVAC_NODE))
			{
				nameKey = NamedActions.DRAW_NODE_TOOL;
			}
			if (toolName.equals(ToolNames.MEASURE))
			{
				nameKey = NamedActions.MEASURE_TOOL;
			}
			if (toolName.equals(ToolNames.SURFACE_PAINTER))
			{
				// TODO
			}
			if (toolName.equals(ToolNames.SURFACE_PICKER))
			{
				// TODO
			}
			if (toolName.equals(ToolNames.MOVE))
			{
				nameKey = NamedActions.MOVE_MANIP_TOOL;
			}
			if (toolName.equals(ToolNames.ROTATE))
			{
				nameKey = NamedActions.ROTATE_MANIP_TOOL;
			}
			if (toolName.equals(ToolNames.MIRROR))
			{
				nameKey = NamedActions.MIRROR_MANIP_TOOL;
			}
			if (toolName.equals(ToolNames.SELECT))
			{
				// Only a ManipulationTool named SELECT gets an id, chosen by its threeDim flag.
				// With one select tool per view mode this fills both SELECT_TOOL_3D and
				// SELECT_TOOL_2D, and neither tool fills SELECT_TOOL itself.
				if (t instanceof ManipulationTool manipTool)
				{
					nameKey = manipTool.threeDim ? NamedActions.SELECT_TOOL_3D : NamedActions.SELECT_TOOL_2D;
				}
			}
			if (toolName.equals(ToolNames.ROAM))
			{
				nameKey = NamedActions.ROAM_TOOL;
			}
			if (toolName.equals(ToolNames.PAN))
			{
				nameKey = NamedActions.PAN_TOOL;
			}
			if (toolName.equals(ToolNames.ZOOM))
			{
				nameKey = NamedActions.ZOOM_TOOL;
			}
			if (toolName.equals(ToolNames.ZOOM_BOX))
			{
				nameKey = NamedActions.ZOOM_BOX_TOOL;
			}
			if (toolName.equals(ToolNames.ORBIT))
			{
				nameKey = NamedActions.ORBIT_TOOL;
			}

			// Tools that end up with no id are left out of both maps, so they get no binding and
			// never come up in updateActions.
			if (nameKey != null) // Don't add null keys
			{
				// Writing both maps together means every toolbar id in idToActionMap has a
				// matching entry in idToToolbarProps, which updateActions depends on when it reads
				// tp.toolbarBtn.
				idToActionMap.put(nameKey, Collections.singleton(tp.action));
				idToToolbarProps.put(nameKey, tp);
			}
		}
	}

	/**
	 * Records the default accelerator text for each id in a LinkedHashMap, so updateActionMap
	 * walks the defaults in this insertion order. Only ids entered here have a default; an id
	 * missing here that is also absent from a caller's keystroke map has no binding after
	 * updateActionMap.
	 */
	private void initIdToDefaultMap()
	{
		// EDIT MENU ACTIONS
		idToAcceleratorDefaultMap.put(NamedActions.UNDO, DefaultAcceleratorStrings.UNDO);
		idToAcceleratorDefaultMap.put(NamedActions.REDO, DefaultAcceleratorStrings.REDO);
		idToAcceleratorDefaultMap.put(NamedActions.UNDO_EDIT, DefaultAcceleratorStrings.UNDO_EDIT);
		idToAcceleratorDefaultMap.put(NamedActions.REDO_EDIT, DefaultAcceleratorStrings.REDO_EDIT);
		idToAcceleratorDefaultMap.put(NamedActions.DELETE, DefaultAcceleratorStrings.DELETE);
		idToAcceleratorDefaultMap.put(NamedActions.FIND, DefaultAcceleratorStrings.FIND);
		idToAcceleratorDefaultMap.put(NamedActions.CUT, DefaultAcceleratorStrings.CUT);
		idToAcceleratorDefaultMap.put(NamedActions.COPY, DefaultAcceleratorStrings.COPY);
		idToAcceleratorDefaultMap.put(NamedActions.COPY_FDS, DefaultAcceleratorStrings.COPY_FDS);
		idToAcceleratorDefaultMap.put(NamedActions.PASTE, DefaultAcceleratorStrings.PASTE);
		idToAcceleratorDefaultMap.put(NamedActions.HIDE_OBJ, DefaultAcceleratorStrings.HIDE);
		idToAcceleratorDefaultMap.put(NamedActions.SHOW_OBJ, DefaultAcceleratorStrings.SHOW);
		idToAcceleratorDefaultMap.put(NamedActions.SHOW_ALL, DefaultAcceleratorStrings.SHOW_ALL);
		idToAcceleratorDefaultMap.put(NamedActions.FILTER, DefaultAcceleratorStrings.FILTER);
		idToAcceleratorDefaultMap.put(NamedActions.EDIT_TAGS, DefaultAcceleratorStrings.UNDEFINED);
		idToAcceleratorDefaultMap.put(NamedActions.ADD_TAGS, DefaultAcceleratorStrings.UNDEFINED);
		idToAcceleratorDefaultMap.put(NamedActions.REMOVE_TAGS, DefaultAcceleratorStrings.UNDEFINED);
		idToAcceleratorDefaultMap.put(NamedActions.SHOW_TAGS, DefaultAcceleratorStrings.UNDEFINED);
		idToAcceleratorDefaultMap.put(NamedActions.SELECT_REFERENCING, DefaultAcceleratorStrings.UNDEFINED);
		idToAcceleratorDefaultMap.put(NamedActions.SHOW_REFERENCING, DefaultAcceleratorStrings.UNDEFINED);

		// VIEW MENU ACTIONS
		idToAcceleratorDefaultMap.put(NamedActions.NEW_VIEW, DefaultAcceleratorStrings.NEW_VIEW);
		idToAcceleratorDefaultMap.put(NamedActions.NEW_SECTION_BOX, DefaultAcceleratorStrings.NEW_SECTION_BOX);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_SECTION_BOX, DefaultAcceleratorStrings.RESET_SECTION_BOX);
		idToAcceleratorDefaultMap.put(NamedActions.SAVE_VIEWPOINT, DefaultAcceleratorStrings.SAVE_VIEWPOINT);
		// RESET_TO_VIEWPOINT takes its default from the constant named SHOW_VIEWPOINT; this line
		// is the only link between the two names.
		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_VIEWPOINT, DefaultAcceleratorStrings.SHOW_VIEWPOINT);

		// FILE MENU ACTIONS
		idToAcceleratorDefaultMap.put(NamedActions.NEW, DefaultAcceleratorStrings.NEW);
		idToAcceleratorDefaultMap.put(NamedActions.OPEN, DefaultAcceleratorStrings.OPEN);
		idToAcceleratorDefaultMap.put(NamedActions.SAVE, DefaultAcceleratorStrings.SAVE);
		idToAcceleratorDefaultMap.put(NamedActions.SAVE_AS, DefaultAcceleratorStrings.SAVE_AS);
		idToAcceleratorDefaultMap.put(NamedActions.SCREENSHOT, DefaultAcceleratorStrings.SCREENSHOT);

		// ENVIRONMENT ACTIONS
		idToAcceleratorDefaultMap.put(NamedActions.RESET_VIEW, DefaultAcceleratorStrings.RESET_VIEW);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_SELECTION, DefaultAcceleratorStrings.RESET_SELECTED);
		idToAcceleratorDefaultMap.put(NamedActions.ENABLE_SECTION_BOXES, DefaultAcceleratorStrings.ENABLE_SECTION_BOXES);
		idToAcceleratorDefaultMap.put(NamedActions.SHOW_SECTION_BOXES, DefaultAcceleratorStrings.SHOW_SECTION_BOXES);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_TOP, DefaultAcceleratorStrings.RESET_TOP);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_BOTTOM, DefaultAcceleratorStrings.RESET_BOTTOM);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_FRONT, DefaultAcceleratorStrings.RESET_FRONT);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_BACK, DefaultAcceleratorStrings.RESET_BACK);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_LEFT, DefaultAcceleratorStrings.RESET_LEFT);
		idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_RIGHT, DefaultAcceleratorStrings.RESET_RIGHT);

		// DRAW TOOLS
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_MESH_TOOL, DefaultAcceleratorStrings.DRAW_MESH_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_SLAB_TOOL, DefaultAcceleratorStrings.DRAW_SLAB_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_SLAB_HOLE_TOOL, DefaultAcceleratorStrings.DRAW_SLAB_HOLE_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_WALL_TOOL, DefaultAcceleratorStrings.DRAW_WALL_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_WALL_HOLE_TOOL, DefaultAcceleratorStrings.DRAW_WALL_HOLE_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_BLOCK_TOOL, DefaultAcceleratorStrings.DRAW_BLOCK_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_BLOCK_HOLE_TOOL, DefaultAcceleratorStrings.DRAW_BLOCK_HOLE_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_ROOM_TOOL, DefaultAcceleratorStrings.DRAW_ROOM_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_ZONE_TOOL, DefaultAcceleratorStrings.DRAW_ZONE_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_VENT_TOOL, DefaultAcceleratorStrings.DRAW_VENT_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_INIT_TOOL, DefaultAcceleratorStrings.DRAW_INIT_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_PARTICLE_CLOUD_TOOL, DefaultAcceleratorStrings.DRAW_PARTICLE_CLOUD_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_PARTICLE_TOOL, DefaultAcceleratorStrings.DRAW_PARTICLE_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_SLICE_2D_TOOL, DefaultAcceleratorStrings.DRAW_SLICE_2D_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_SLICE_3D_TOOL, DefaultAcceleratorStrings.DRAW_SLICE_3D_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_DEVICE_TOOL, DefaultAcceleratorStrings.DRAW_DEVICE_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_NODE_TOOL, DefaultAcceleratorStrings.DRAW_NODE_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.DRAW_DUCT_TOOL, DefaultAcceleratorStrings.DRAW_DUCT_TOOL);

		// OTHER TOOLS
		idToAcceleratorDefaultMap.put(NamedActions.MEASURE_TOOL, DefaultAcceleratorStrings.MEASURE_TOOL);

		// MANIPULATION TOOL
		idToAcceleratorDefaultMap.put(NamedActions.MOVE_MANIP_TOOL, DefaultAcceleratorStrings.MOVE_MANIP_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.ROTATE_MANIP_TOOL, DefaultAcceleratorStrings.ROTATE_MANIP_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.MIRROR_MANIP_TOOL, DefaultAcceleratorStrings.MIRROR_MANIP_TOOL);

		// ORIENTATION AND PAN TOOL
		idToAcceleratorDefaultMap.put(NamedActions.SELECT_TOOL, DefaultAcceleratorStrings.SELECT_TOOL);
		// All three select ids share the SELECT_TOOL default, but only the SELECT_TOOL binding is
		// read for the 2D and 3D variants in updateActions.
		idToAcceleratorDefaultMap.put(NamedActions.SELECT_TOOL_2D, DefaultAcceleratorStrings.SELECT_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.SELECT_TOOL_3D, DefaultAcceleratorStrings.SELECT_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.ORBIT_TOOL, DefaultAcceleratorStrings.ORBIT_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.ROAM_TOOL, DefaultAcceleratorStrings.ROAM_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.PAN_TOOL, DefaultAcceleratorStrings.PAN_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.ZOOM_TOOL, DefaultAcceleratorStrings.ZOOM_TOOL);
		idToAcceleratorDefaultMap.put(NamedActions.ZOOM_BOX_TOOL, DefaultAcceleratorStrings.ZOOM_BOX_TOOL);
	}

	/* ------------------------------------------------------------------------
	 * Private Methods
	 * --------------------------------------------------------------------- */
	private void updateActionMap(Map<String, KeyStroke> newKeyStrokeValues)
	{
		// Get the default accelerators - these will need to be added if not
		// already present in the map
		Set<String> defaultFuncNames = idToAcceleratorDefaultMap.keySet();
		// Collects, in default-map order, every id that has a default but is absent from the
		// caller's map. An id that is present with a null value counts as present, so its default
		// is not used.
		Map<String, String> defaultsToAdd = new LinkedHashMap<>();

		for (String defName : defaultFuncNames)
		{
			// If the defaults map to an id that isn't currently present, add the
			// default keystroke
			if (!newKeyStrokeValues.containsKey(defName))
			{
				defaultsToAdd.put(defName, idToAcceleratorDefaultMap.get(defName));
			}
		}

		// The clear comes after the missing ids are found and before either source is copied in.
		// The result therefore holds only defaults plus the caller's values, and an id bound
		// earlier but left out of the new map goes back to its default, or loses its binding if it
		// has none.
		idToKeybindMap.clear();

		// Add the default keystrokes to the map
		for (Map.Entry<String, String> kvPair : defaultsToAdd.entrySet())
		{
			// KeyStroke.getKeyStroke returns null for text it cannot parse, and that null is
			// stored as the binding.
			KeyStroke ks = KeyStroke.getKeyStroke(kvPair.getValue());

			idToKeybindMap.put(kvPair.getKey(), ks);
		}

		// Update the keybind map from the user modified presets
		for (Map.Entry<String, KeyStroke> kvPair : newKeyStrokeValues.entrySet())
		{
			// Caller values are written last, so they override defaults, and ids without a default
			// are kept as given. Example: defaults undo "ctrl Z" and redo "ctrl Y", with a caller
			// map holding only undo bound to ctrl U, leave undo at ctrl U and redo at ctrl Y.
			idToKeybindMap.put(kvPair.getKey(), kvPair.getValue());
		}

		// Finally, update the actions with current keystroke set
		updateActions();
	}

	// Map all the keystroke values that are currently in the map to their
	// associated action
	private void updateActions()
	{
		// Visits every id that has actions, in the HashMap's unspecified order; ids that exist
		// only in the keybind map are not applied to anything. The branch tests run in a fixed
		// order, and the manip test must come before the toolbar test because the select variants
		// belong to both sets.
		for (Map.Entry<String, Collection<Action>> idToActionKV : idToActionMap.entrySet())
		{
			String actionStr = idToActionKV.getKey();

			if (isViewAction(actionStr))
			{
				// Camera keystrokes go to both camera toolbars keyed by action name, so
				// getActionNameForID must be able to resolve the id here.
				KeyStroke ks = idToKeybindMap.get(actionStr);
				String actionName = getActionNameForID(actionStr);
				guiUtil.keyboardShortcutUpdate(d_toolbar2d, ks, actionName);
				guiUtil.keyboardShortcutUpdate(d_toolbar3d, ks, actionName);
			}
			else if (isManipAction(actionStr))
			{
				// The 2D and 3D select tools ignore their own keybind entries and use the one
				// stored under SELECT_TOOL.
				KeyStroke ks = idToKeybindMap.get(NamedActions.SELECT_TOOL); // select tool is the parent action
				ToolManager.ToolProps tp = idToToolbarProps.get(actionStr);
				// tp comes from the tool loop in initIdToActionMap, which filled idToToolbarProps
				// for every select variant it put in idToActionMap.
				guiUtil.keyboardShortcutUpdate(tp.toolbarBtn, ks, tp.action.getTool());
			}
			else if (isToolbarAction(actionStr))
			{
				KeyStroke ks = idToKeybindMap.get(actionStr);
				ToolManager.ToolProps tp = idToToolbarProps.get(actionStr);
				guiUtil.keyboardShortcutUpdate(tp.toolbarBtn, ks, tp.action.getTool());
			}
			else if (isContextAction(actionStr))
			{
				KeyStroke ks = idToKeybindMap.get(actionStr);

				for (Action action : idToActionKV.getValue())
				{
					// The assert only runs when assertions are enabled; otherwise an action of
					// another type is skipped by the check below and keeps whatever keystroke it
					// had.
					assert (action instanceof ComponentSensitiveAction);

					if (action instanceof ComponentSensitiveAction compSensitive)
					{
						compSensitive.setKeyStroke(ks);
					}
				}
			}
			else
			{
				// Remaining ids, such as the file, edit and non-camera view actions, get the
				// keystroke as the ACCELERATOR_KEY property of each of their actions; an id with
				// no binding passes null.
				KeyStroke ks = idToKeybindMap.get(actionStr);

				for (Action action : idToActionKV.getValue())
				{
					action.putValue(Action.ACCELERATOR_KEY, ks);
				}
			}
		}
	}

	/* ------------------------------------------------------------------------
	 * Static Private Methods
	 * --------------------------------------------------------------------- */
	private static boolean isToolbarAction(String action)
	{
		return NamedActions.TOOLBAR_ACTIONS.contains(action);
	}

	private static boolean isViewAction(String action)
	{
		return NamedActions.VIEW_ACTIONS.contains(action);
	}

	private static boolean isManipAction(String action)
	{
		return NamedActions.MANIP_ACTIONS.contains(action);
	}

	private static boolean isContextAction(String action)
	{
		return NamedActions.CONTEXT_ACTIONS.contains(action);
	}

	/**
	 * @param namedActionId - the String id that refers to a specific action
	 * @return the overridden name if one is set, otherwise the realized action
	 * name
	 */
	private String getActionNameForID(String namedActionId)
	{
		// SELECT_TOOL has no entry in idToActionMap, because the tool loop only registers the 2D
		// and 3D variants, so its display name is taken from the tool name constant.
		if (namedActionId.equals(NamedActions.SELECT_TOOL))
		{
			return ToolNames.SELECT;
		}

		// Checked before the action map, so the undo and redo ids use the name captured at
		// construction.
		String overrideName = idToOverrideNameMap.get(namedActionId);

		if (overrideName != null)
		{
			return overrideName;
		}

		// Past the two returns above, the id must be a key of idToActionMap, or the stream call
		// below fails on null.
		Collection<Action> actions = idToActionMap.get(namedActionId);

		// Names are gathered into a set, so several actions under one id, such as a 2D and a 3D
		// camera listener, collapse to one entry when they agree. If they disagree and assertions
		// are off, the method returns whichever name the set's iterator yields first.
		Set<String> actionNames = actions.stream().map(a -> (String) a.getValue(Action.NAME)).collect(Collectors.toSet());

		assert (actionNames.size() == 1);

		return actionNames.iterator().next();
	}

	private String getTooltipForActionKey(String id)
	{
		Action action = null;
		if (idToActionMap.get(id) != null)
		{
			// Only the first action of the id's collection is consulted; for the camera ids that
			// is whichever listener the HashSet yields first.
			action = idToActionMap.get(id).iterator().next();
		}
		else if (idToToolbarProps.get(id) != null)
		{
			// Toolbar props are the fallback for an id that is absent from the action map.
			action = idToToolbarProps.get(id).action;
		}
		if (action != null)
		{
			String longDesc = (String) action.getValue(Action.LONG_DESCRIPTION);
			// A non-empty long description wins; otherwise the short description is returned, and
			// it may itself be null. Example: a long description of "" and a short one of "Move
			// objects" give "Move objects".
			if (longDesc != null && !longDesc.isEmpty())
			{
				return longDesc;
			}
			else
			{
				return (String) action.getValue(Action.SHORT_DESCRIPTION);
			}
		}
		else
		{
			// Ids found in neither map have no tooltip.
			return null;
		}
	}

	private KeyStroke getKeyStrokeForID(String namedActionId)
	{
		// The binding from the last updateActionMap call, or null before any call or for an id
		// with no binding.
		return idToKeybindMap.get(namedActionId);
	}

	private KeyStroke getDefaultKeyStrokeForID(String namedActionId)
	{
		// Parsed again on each call. Ids without a default pass null, for which
		// KeyStroke.getKeyStroke returns null.
		String defKSString = idToAcceleratorDefaultMap.get(namedActionId);
		return KeyStroke.getKeyStroke(defKSString);
	}

	/* ------------------------------------------------------------------------
	 * Public Static Classes
	 * --------------------------------------------------------------------- */
	public static class PyroShortcutUIHelper implements CustomKeyAcceleratorDlg.ICustomKeyUIHelper
	{
		/**
		 * Adapter that gives the shortcut dialog access to the singleton's private lookups; each
		 * method fetches the instance again through getInstance.
		 */
		@Override
		public KeyStroke getKeyStrokeForID(String id)
		{
			return PyroActionMap.getInstance().getKeyStrokeForID(id);
		}

		@Override
		public KeyStroke getDefaultKeyStrokeForID(String id)
		{
			return PyroActionMap.getInstance().getDefaultKeyStrokeForID(id);
		}

		@Override
		public String getActionNameForID(String id)
		{
			return PyroActionMap.getInstance().getActionNameForID(id);
		}

		@Override
		public String getTooltipForID(String id)
		{
			return PyroActionMap.getInstance().getTooltipForActionKey(id);
		}

		@Override
		public void saveToActionMap(Map<String, KeyStroke> keystrokes)
		{
			// Saving from the dialog goes through the same merge as loading from file, so ids the
			// dialog leaves out fall back to their defaults.
			PyroActionMap.getInstance().updateActionMap(keystrokes);
		}

		@Override
		public Collection<Pair<String, Collection<String>>> getTabStrings()
		{
			// Six tabs in menu order, each titled with a localized string from Intl.intl and
			// holding the read-only id view for that menu.
			List<Pair<String, Collection<String>>> tabs = new ArrayList<>();
			tabs.add(new Pair<>(Intl.intl("File"), PyroActionMap.getFileActionList()));
			tabs.add(new Pair<>(Intl.intl("Edit"), PyroActionMap.getEditActionList()));
			tabs.add(new Pair<>(Intl.intl("View"), PyroActionMap.getViewActionList()));
			tabs.add(new Pair<>(Intl.intl("Selection"), PyroActionMap.getSelectionActionList()));
			tabs.add(new Pair<>(Intl.intl("Context"), PyroActionMap.getContextActionList()));
			tabs.add(new Pair<>(Intl.intl("Tool"), PyroActionMap.getToolActionList()));

			return tabs;
		}
	}

	/**
	 * Adapter for the keyboard-accelerator file helper; it holds the application object only to
	 * find the data directory.
	 */
	public static class PyroShortcutIOHelper implements KeyboardAcceleratorIO.IKeyboardAcceleratorHelper
	{
		private final EltaBex d_pyroApp;

		public PyroShortcutIOHelper(EltaBex pyro)
		{
			d_pyroApp = pyro;
		}

		@Override
		public String getDefaultFileLocation()
		{
			// The file name is appended by plain concatenation with no separator added, so the
			// directory text is used exactly as the application returns it.
			return d_pyroApp.getAppDataDir() + "keybindings.json";
		}

		@Override
		public void updateActionMap(Map<String, KeyStroke> newKeyStrokeValues)
		{
			// Loaded keystrokes replace the current bindings through the same merge with defaults
			// that the dialog uses.
			PyroActionMap.getInstance().updateActionMap(newKeyStrokeValues);
		}

		@Override
		public Collection<String> getSortedActionList()
		{
			// Joins the six menu sets in tab order. A LinkedHashSet keeps first-seen order, so an
			// id listed in two sets would appear once, at its earlier place. SELECT_TOOL_2D and
			// SELECT_TOOL_3D are in none of these sets, so they are never listed here.
			Set<String> sorted = new LinkedHashSet<>();
			sorted.addAll(PyroActionMap.getFileActionList());
			sorted.addAll(PyroActionMap.getEditActionList());
			sorted.addAll(PyroActionMap.getViewActionList());
			sorted.addAll(PyroActionMap.getSelectionActionList());
			sorted.addAll(PyroActionMap.getContextActionList());
			sorted.addAll(PyroActionMap.getToolActionList());

			return sorted;
		}

		@Override
		public KeyStroke getKeyStrokeForActionKey(String key)
		{
			// Returns the live binding, so the result reflects the last updateActionMap call.
			return PyroActionMap.getInstance().getKeyStrokeForID(key);
		}
	}
}
