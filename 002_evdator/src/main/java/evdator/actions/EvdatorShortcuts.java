/*
 * Declares every application shortcut as a public static final Shortcut constant. Each constant
 * pairs a ShortcutInfo with a target. The ShortcutInfo holds a string id, a Category and, when
 * present, a default key text. The target is usually a UIHook, a ToolName for tool and view
 * switching, and sometimes a label from Intl.intl as well. getAll finds the constants by
 * reflection, so a new shortcut only needs a new static field here to be returned. All fields are
 * set by the static initializer before getAll can run, because calling getAll first initializes
 * the class.
 */
package evdator.actions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

import evdator.Intl;
import evdator.actions.ShortcutInfo.Category;
import evdator.actions.copypaste.Copy;
import evdator.actions.copypaste.Paste;
import evdator.actions.geomops.CleanupRooms;
import evdator.actions.geomops.MergeGeom;
import evdator.actions.geomops.SeparateGeom;
import evdator.actions.importgeom.Import;
import evdator.builders.ToolName;
import evdator.feature.simparams.EditSimParamsAction;

/**
 * Centralizes all the shortcuts.
 */
public final class EvdatorShortcuts
{
  //File Shortcuts
  public static final Shortcut<UIHook> NEW = new Shortcut(
      new ShortcutInfo("new", Category.FILE, "ctrl N"), New.UI_HOOK);
  /**
   * Default key text is the optional third ShortcutInfo argument. No two fields in this class
   * share the same key text, so check the existing strings before adding or changing one.
   */
  public static final Shortcut<UIHook> OPEN = new Shortcut(
      new ShortcutInfo("open", Category.FILE, "ctrl O"), Open.UI_HOOK);
  public static final Shortcut<UIHook> SAVE = new Shortcut(
      new ShortcutInfo("save", Category.FILE, "ctrl S"), Save.UI_HOOK);
  /**
   * SAVE_AS uses the two-argument ShortcutInfo form, so it gets an id and category but no default
   * key text.
   */
  public static final Shortcut<UIHook> SAVE_AS = new Shortcut(
      new ShortcutInfo("saveAs", Category.FILE), SaveAs.UI_HOOK);
  public static final Shortcut<UIHook> EDIT_PREFERENCES = new Shortcut(
      new ShortcutInfo("editPreferences", Category.FILE),
      EditPreferences.UI_HOOK);
  public static final Shortcut<UIHook> SCREENSHOT = new Shortcut(
      new ShortcutInfo("screenshot", Category.FILE), Screenshot.UI_HOOK);
  public static final Shortcut<UIHook> IMPORT = new Shortcut(
      new ShortcutInfo("import", Category.FILE), Import.UI_HOOK);
  /**
   * The hook comes from Export while the id is writeMesh; the pairing of an id with its hook
   * exists only in these declarations.
   */
  public static final Shortcut<UIHook> WRITE_MESH = new Shortcut(
      new ShortcutInfo("writeMesh", Category.FILE), Export.UI_HOOK);
  public static final Shortcut<UIHook> WRITE_VIEWS = new Shortcut(
      new ShortcutInfo("writeViews", Category.FILE), WriteViews.UI_HOOK);
  public static final Shortcut<UIHook> WRITE_VIS = new Shortcut(
      new ShortcutInfo("writeVis", Category.FILE), WriteVis.UI_HOOK);

  //Edit Shortcuts
  public static final Shortcut<UIHook> UNDO = new Shortcut(
      new ShortcutInfo("undo", Category.EDIT, "ctrl Z"),
      Undo.UI_HOOK_UNDO, Intl.intl("Undo"));
  /**
   * The undo family adds a third Shortcut argument from Intl.intl. That call runs during this
   * class's static initialization, so Intl must be usable before any code touches
   * EvdatorShortcuts.
   */
  public static final Shortcut<UIHook> REDO = new Shortcut(
      new ShortcutInfo("redo", Category.EDIT, "ctrl Y"),
      Undo.UI_HOOK_REDO, Intl.intl("Redo"));
  /**
   * The key is UNDO's key plus shift, and it takes the MAJOR undo hook rather than the plain one;
   * REDO_EDIT mirrors this for REDO.
   */
  public static final Shortcut<UIHook> UNDO_EDIT = new Shortcut(
      new ShortcutInfo("undoEdit", Category.EDIT, "ctrl shift Z"),
      Undo.UI_HOOK_UNDO_MAJOR, Intl.intl("Undo Edit"));
  public static final Shortcut<UIHook> REDO_EDIT = new Shortcut(
      new ShortcutInfo("redoEdit", Category.EDIT, "ctrl shift Y"),
      Undo.UI_HOOK_REDO_MAJOR, Intl.intl("Redo Edit"));
  public static final Shortcut<UIHook> COPY = new Shortcut(
      new ShortcutInfo("copy", Category.EDIT, "ctrl C"),
      Copy.UI_HOOK);
  public static final Shortcut<UIHook> PASTE = new Shortcut(
      new ShortcutInfo("paste", Category.EDIT, "ctrl V"),
      Paste.UI_HOOK);
  /**
   * DELETE and ESCAPE are bare key names with no modifier, unlike most edit entries.
   */
  public static final Shortcut<UIHook> DELETE = new Shortcut(
      new ShortcutInfo("delete", Category.EDIT, "DELETE"),
      Delete.UI_HOOK);
  public static final Shortcut<UIHook> CLEAR_SELECTION = new Shortcut(
      new ShortcutInfo("clearSelection", Category.EDIT, "ESCAPE"),
      ClearSelection.UI_HOOK);
  public static final Shortcut<UIHook> FIND = new Shortcut(
      new ShortcutInfo("find", Category.EDIT, "ctrl F"), FindAction.UI_HOOK);
  /**
   * HIDE, SHOW, SHOW_ALL and FILTER share the alt shift modifier pair and differ only by letter.
   */
  public static final Shortcut<UIHook> HIDE = new Shortcut(
      new ShortcutInfo("hide", Category.EDIT, "alt shift H"), Hide.UI_HOOK);
  public static final Shortcut<UIHook> SHOW = new Shortcut(
      new ShortcutInfo("show", Category.EDIT, "alt shift S"), Show.UI_HOOK);
  public static final Shortcut<UIHook> SHOW_ALL = new Shortcut(
      new ShortcutInfo("showAll", Category.EDIT, "alt shift A"), ShowAll.UI_HOOK);
  public static final Shortcut<UIHook> FILTER = new Shortcut(
      new ShortcutInfo("filter", Category.EDIT, "alt shift F"), FilterVisible.UI_HOOK);

  //Model Shortcuts
  public static final Shortcut<UIHook> NEW_GROUP = new Shortcut(
      new ShortcutInfo("newGroup", Category.MODEL), NewGroup.MENU_HOOK);
  /**
   * Entries in the MODEL group draw on either a MENU_HOOK or a UI_HOOK constant, depending on
   * which the action class provides.
   */
  public static final Shortcut<UIHook> EDIT_MATERIALS = new Shortcut(
      new ShortcutInfo("editMaterials", Category.MODEL), ManageMaterials.UI_HOOK);
  public static final Shortcut<UIHook> ADD_BACKGROUND_IMAGE = new Shortcut(
      new ShortcutInfo("addBackgroundImage", Category.MODEL), AddBGImage.UI_HOOK);
  public static final Shortcut<UIHook> NEW_VIEW_FROM_CAM = new Shortcut(
      new ShortcutInfo("newViewFromCamera", Category.MODEL), NewViewFromCamera.MENU_HOOK);
  /**
   * MERGE_ROOMS and SEPARATE_ROOMS are the only MODEL entries with default keys.
   */
  public static final Shortcut<UIHook> MERGE_ROOMS = new Shortcut(
      new ShortcutInfo("mergeRooms", Category.MODEL, "ctrl M"),
      MergeGeom.UI_HOOK);
  public static final Shortcut<UIHook> SEPARATE_ROOMS = new Shortcut(
      new ShortcutInfo("separateRooms", Category.MODEL, "ctrl P"),
      SeparateGeom.UI_HOOK);
  /**
   * The id passed is newLevel, not the field name; only the id string reaches ShortcutInfo.
   */
  public static final Shortcut<UIHook> NEW_FLOOR = new Shortcut(
      new ShortcutInfo("newLevel", Category.MODEL),
      NewFloor.UI_HOOK);

  //View Shortcuts
  public static final Shortcut<UIHook> RESET_VIEW = new Shortcut(
      new ShortcutInfo("resetView", Category.VIEW, "ctrl R"));
  /**
   * Like RESET_VIEW, this is built from its ShortcutInfo alone, with no hook or tool passed;
   * RESET_TO_SELECTION, EDIT_SNAP_GRID and EDIT_XRAY_OPACITY are built the same way.
   */
  public static final Shortcut<UIHook> FILL_VIEW = new Shortcut(
      new ShortcutInfo("fillSelection", Category.VIEW));
  public static final Shortcut<UIHook> RESET_TO_SELECTION = new Shortcut(
      new ShortcutInfo("resetToSelection", Category.VIEW, "ctrl E"));
  /**
   * The four camera views are typed Shortcut<ToolName> and bound to the plain digit keys 1 to 4,
   * so each view switch is a tool target rather than a UIHook.
   */
  public static final Shortcut<ToolName> PERSPECTIVE_VIEW = new Shortcut(
      new ShortcutInfo("perspectiveView", Category.VIEW, "1"), ToolName.PERSPECTIVE_VIEW);
  public static final Shortcut<ToolName> TOP_VIEW = new Shortcut(
      new ShortcutInfo("topView", Category.VIEW, "2"), ToolName.TOP_VIEW);
  public static final Shortcut<ToolName> FRONT_VIEW = new Shortcut(
      new ShortcutInfo("frontView", Category.VIEW, "3"), ToolName.FRONT_VIEW);
  public static final Shortcut<ToolName> LEFT_VIEW = new Shortcut(
      new ShortcutInfo("leftView", Category.VIEW, "4"), ToolName.LEFT_VIEW);
  /**
   * Although it sits in the VIEW category, this entry takes ShowView's CONTEXT_HOOK.
   */
  public static final Shortcut<UIHook> SHOW_VIEW = new Shortcut(
      new ShortcutInfo("showView", Category.VIEW), ShowView.CONTEXT_HOOK);
  public static final Shortcut<UIHook> SHOW_LOWER_ACTIVE_FLOOR = new Shortcut(
      new ShortcutInfo("showLowerActiveFloor", Category.VIEW, "ctrl L"), ShowLowerActiveLevel.UI_HOOK);
  public static final Shortcut<UIHook> SHOW_ALL_FLOORS = new Shortcut(
      new ShortcutInfo("showAllLevels", Category.VIEW), ShowAllFloors.UI_HOOK);
  public static final Shortcut<UIHook> EDIT_SNAP_GRID = new Shortcut(
      new ShortcutInfo("editSnapGrid", Category.VIEW));
  public static final Shortcut<UIHook> EDIT_XRAY_OPACITY = new Shortcut(
      new ShortcutInfo("editXrayOpacity", Category.VIEW));

  //Simulation Shortcuts
  public static final Shortcut<UIHook> EDIT_SIM_PARAMS = new Shortcut(
      new ShortcutInfo("editSimParams", Category.SIMULATION),
      EditSimParamsAction.UI_HOOK);

  //Help Shortcuts
  public static final Shortcut<UIHook> SAVE_OUTPUT_LOG = new Shortcut(
      new ShortcutInfo("saveOutputLog", Category.HELP),
      SaveOutputLogAction.UI_HOOK);
  /**
   * No entry in the HELP category has default key text.
   */
  public static final Shortcut<UIHook> ABOUT_DLG = new Shortcut(
      new ShortcutInfo("about", Category.HELP), AboutAction.UI_HOOK);
  public static final Shortcut<UIHook> CHECK_UPDATES = new Shortcut(
      new ShortcutInfo("checkForUpdates", Category.HELP),
      CheckForUpdatesAction.UI_HOOK);
  public static final Shortcut<UIHook> LICENSE = new Shortcut(
      new ShortcutInfo("license", Category.HELP), License.UI_HOOK);

  //Context Shortcuts
  public static final Shortcut<UIHook> EDIT_PROPS = new Shortcut(
      new ShortcutInfo("editProps", Category.CONTEXT), EditProps.UI_HOOK);
  /**
   * This is the context-menu twin of NEW_GROUP: the id gets a _context suffix and NewGroup
   * supplies a separate CONTEXT_HOOK. The distinct id keeps the two entries apart.
   */
  public static final Shortcut<UIHook> NEW_GROUP_CONTEXT = new Shortcut(
      new ShortcutInfo("newGroup_context", Category.CONTEXT),
      NewGroup.CONTEXT_HOOK);
  public static final Shortcut<UIHook> CHANGE_GROUP = new Shortcut(
      new ShortcutInfo("changeGroupNode", Category.CONTEXT),
      ChangeGroupAction.UI_HOOK);
  public static final Shortcut<UIHook> CAPTURE_CAMERA = new Shortcut(
      new ShortcutInfo("captureCamera", Category.CONTEXT),
      CaptureCamera.CONTEXT_HOOK);
  /**
   * ENABLE and DISABLE share the EnableAction class but use different hook constants, one per
   * direction.
   */
  public static final Shortcut<UIHook> ENABLE =
      new Shortcut(new ShortcutInfo("enable", Category.CONTEXT),
      EnableAction.UI_ENABLE_HOOK);
  public static final Shortcut<UIHook> DISABLE =
      new Shortcut(new ShortcutInfo("disable", Category.CONTEXT),
      EnableAction.UI_DISABLE_HOOK);
  public static final Shortcut<UIHook> RENAME =
      new Shortcut(new ShortcutInfo("rename", Category.CONTEXT),
      RenameAction.UI_HOOK);
  public static final Shortcut<UIHook> SELECT_NON_GROUP = new Shortcut(
      new ShortcutInfo("selectNonGroups", Category.CONTEXT),
      SelectNonGroupDescendents.UI_HOOK);
  public static final Shortcut<UIHook> CLOSE_GAPS = new Shortcut(
      new ShortcutInfo("closeGaps", Category.CONTEXT),
      CloseGapsAction.UI_HOOK);
  public static final Shortcut<UIHook> REMOVE_VERTS = new Shortcut(
      new ShortcutInfo("removeExtraVerts", Category.CONTEXT),
      CleanupRooms.UI_HOOK);
  public static final Shortcut<UIHook> ADD_BACKGROUND_QUAD = new Shortcut(
      new ShortcutInfo("addBackgroundQuad", Category.CONTEXT),
      AddBackgroundQuad.UI_HOOK);
  public static final Shortcut<UIHook> SORT_BY_FLOOR = new Shortcut(
      new ShortcutInfo("sortByLevel", Category.CONTEXT), SortByFloor.UI_HOOK);
  public static final Shortcut<UIHook> SORT_ALPHA = new Shortcut(
      new ShortcutInfo("sortAlpha", Category.CONTEXT), SortAlphaAction.UI_HOOK);
  public static final Shortcut<UIHook> SET_ACTIVE_FLOOR = new Shortcut(
      new ShortcutInfo("setActiveLevel", Category.CONTEXT),
      SetActiveFloor.UI_HOOK);
  public static final Shortcut<UIHook> SET_Z = new Shortcut(
      new ShortcutInfo("setZ", Category.CONTEXT), SetZAction.UI_HOOK);
  public static final Shortcut<UIHook> MERGE_IMPORTED_GEOM = new Shortcut(
      new ShortcutInfo("mergeImportedGeom", Category.CONTEXT),
      MergeImportedGeomAction.UI_HOOK);
  /**
   * This is paired with NEW_VIEW_FROM_CAM in the MODEL group, using the same _context id suffix
   * and NewViewFromCamera's CONTEXT_HOOK.
   */
  public static final Shortcut<UIHook> NEW_VIEW_FROM_CAMERA_CONTEXT = new Shortcut(
      new ShortcutInfo("newViewFromCamera_context", Category.CONTEXT),
      NewViewFromCamera.CONTEXT_HOOK);
  public static final Shortcut<UIHook> REMOVE_IMPORTED_TEX_UV = new Shortcut(
      new ShortcutInfo("removeImportedTexUV", Category.CONTEXT), 
      RemoveImportedUVAction.UI_HOOK);

  //Tool Shortcuts
  public static final Shortcut<ToolName> MOVE_MANIP_TOOL = new Shortcut(
      new ShortcutInfo("moveTool", Category.TOOL), ToolName.MOVE);
  /**
   * Every TOOL entry targets a ToolName and omits key text.
   */
  public static final Shortcut<ToolName> ROTATE_MANIP_TOOL = new Shortcut(
      new ShortcutInfo("rotateTool", Category.TOOL), ToolName.ROTATE);
  public static final Shortcut<ToolName> MIRROR_MANIP_TOOL = new Shortcut(
      new ShortcutInfo("mirrorTool", Category.TOOL), ToolName.MIRROR);
  public static final Shortcut<ToolName> SELECT_TOOL = new Shortcut(
      new ShortcutInfo("selectionTool", Category.TOOL), ToolName.SELECT);
  public static final Shortcut<ToolName> ORBIT_TOOL = new Shortcut(
      new ShortcutInfo("orbitTool", Category.TOOL), ToolName.ORBIT);
  public static final Shortcut<ToolName> ROAM_TOOL = new Shortcut(
      new ShortcutInfo("roamTool", Category.TOOL), ToolName.ROAM);
  public static final Shortcut<ToolName> PAN_TOOL = new Shortcut(
      new ShortcutInfo("panTool", Category.TOOL), ToolName.PAN);
  public static final Shortcut<ToolName> ZOOM_TOOL = new Shortcut(
      new ShortcutInfo("zoomTool", Category.TOOL), ToolName.ZOOM);
  public static final Shortcut<ToolName> ZOOM_BOX_TOOL = new Shortcut(
      new ShortcutInfo("zoomBoxTool", Category.TOOL), ToolName.ZOOM_BOX);
  public static final Shortcut<ToolName> POLY_ROOM_TOOL = new Shortcut(
      new ShortcutInfo("polyRoomTool", Category.TOOL), ToolName.NEW_POLY_ROOM);
  public static final Shortcut<ToolName> RECT_ROOM_TOOL = new Shortcut(
      new ShortcutInfo("rectRoomTool", Category.TOOL), ToolName.NEW_RECT_ROOM);
  public static final Shortcut<ToolName> THIN_WALL_TOOL = new Shortcut(
      new ShortcutInfo("thinWallTool", Category.TOOL), ToolName.ADD_THIN_WALL);
  public static final Shortcut<ToolName> THICK_WALL_TOOL = new Shortcut(
      new ShortcutInfo("thickWallTool", Category.TOOL), ToolName.ADD_THICK_WALL);
  public static final Shortcut<ToolName> MEASUREMENT_TOOL = new Shortcut(
      new ShortcutInfo("measurementTool", Category.TOOL), ToolName.MEASURE);

  //Selection Shortcuts
  public static final Shortcut<UIHook> SELECT_BY_COLOR = new Shortcut(
      new ShortcutInfo("selectByColor", Category.SELECTION), SelectByColor.UI_HOOK);
  /**
   * No SELECTION entry has default key text.
   */
  public static final Shortcut<UIHook> SELECT_BY_MATERIAL = new Shortcut(
      new ShortcutInfo("selectByMaterial", Category.SELECTION), SelectByMaterial.UI_HOOK);
  public static final Shortcut<UIHook> SELECT_CONFLICTS = new Shortcut(
      new ShortcutInfo("selectConflicts", Category.SELECTION), SelectConflictingComps.UI_HOOK);
  /**
   * SELECT_INVALID_OBJECTS and SELECT_INVALID_OBJECTS_MODERATE both come from SelectInvalidObjs
   * and differ only by the hook constant, CRITICAL versus MODERATE.
   */
  public static final Shortcut<UIHook> SELECT_INVALID_OBJECTS = new Shortcut(
      new ShortcutInfo("selectInvalidObjects", Category.SELECTION), SelectInvalidObjs.CRITICAL_HOOK);
  public static final Shortcut<UIHook> SELECT_INVALID_OBJECTS_MODERATE = new Shortcut(
      new ShortcutInfo("selectWarningObjs", Category.SELECTION), SelectInvalidObjs.MODERATE_HOOK);
  public static final Shortcut<UIHook> SELECT_REFERENCING = new Shortcut(
      new ShortcutInfo("selectReferencing", Category.SELECTION), SelectReferencing.UI_HOOK);
  public static final Shortcut<UIHook> SHOW_REFERENCING = new Shortcut(
      new ShortcutInfo("showReferencing", Category.SELECTION), ShowReferencingObjects.UI_HOOK);
  public static final Shortcut<UIHook> SELECT_SUBITEMS = new Shortcut(
      new ShortcutInfo("selectSubitems", Category.SELECTION), SelectSubitems.UI_HOOK);

  /**
   * Together with the final class modifier, the private constructor leaves the static fields and
   * getAll as the only way to use this class.
   */
  private EvdatorShortcuts()
  {
  }

  //Gets a collection of all shortcuts found in this class
  public static Collection<Shortcut> getAll()
  {
    // A new list is built on each call, so callers may change it without affecting the fields.
    Collection<Shortcut> shortcuts = new ArrayList();

    // Java does not guarantee any order for getDeclaredFields, so the result's order should not be
    // relied on to match declaration order.
    for(Field f : EvdatorShortcuts.class.getDeclaredFields())
    {
      // Every field here is static, which makes get(null) valid. An instance field added to this
      // class would make get(null) throw NullPointerException instead of IllegalAccessException,
      // and that exception would pass this catch.
      try
      {
        // Code inside the class can read its own fields, so IllegalAccessException is not expected
        // here.
        final Object obj = f.get(null);
        // The instanceof test skips any field that is not a Shortcut, and also any field whose
        // value is null. The cast after it cannot fail.
        if(obj instanceof Shortcut)
          shortcuts.add((Shortcut) Shortcut.class.cast(obj));
      }
      catch(IllegalAccessException e)
      {
        //should never happen
        throw new RuntimeException(e);
      }
    }

    // The result holds one element for each Shortcut-valued field. Two fields referring to the
    // same object would appear twice, since no duplicate check is made.
    return shortcuts;
  }
}
