package eltabex.gui.actions;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import melvotra.gui.guiDialog;
import melvotra.geometry.objs.Point;
import javax.vecmath.Point3d;
import eltabex.gui.devices.IDevcEditor;
import eltabex.gui.devices.DevcEditorFactory;
import eltabex.gui.devices.DeviceDlg;
import eltabex.gui.HvacEditor;
import eltabex.gui.reaction.ReactionConfigPanel;
import eltabex.gui.zones.ZonePnl;
import eltabex.domain.devices.IDevice;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.zones.Zone;
import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.DepUtil;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tags.TagRoot;
import eltabex.domain.tags.TagsUtil;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.tasks.ViewPropTask;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.gui.ObjectManagerDlg;
import eltabex.gui.PyroGuiUtil;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.mv.ModelView;
import eltabex.treeview.ConflictResolution;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.dialogs.AFindDlg;
import melvotra.gui.guiAction;
import melvotra.gui.guiJFXFileChooser;
import melvotra.gui.guiUtil;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.AUndoableTask;
import melvotra.util.CompositeTask;
import melvotra.util.EmptyTask;
import melvotra.util.Events;
import melvotra.util.FileFilters;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Task;

/**
 * The actions of EltaBex's menus and context menus (undo, clipboard, delete, find, visibility, tags,
 * references, views) and the tasks behind them: deleting objects with what depends on them, replacing
 * references, and copying objects within a model or from one model to another.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public final class Actions
{
	private static guiAction s_undo;
	private static guiAction s_redo;
	private static guiAction s_undoMajor;
	private static guiAction s_redoMajor;
	private static guiAction s_delete;
	private static guiAction s_find;
	private static guiAction s_cut;
	private static guiAction s_copy;
	private static guiAction s_copyFDS;
	private static guiAction s_paste;
	private static guiAction s_hide;
	private static guiAction s_show;
	private static guiAction s_showAll;
	private static guiAction s_hideUnselected;
	private static ComponentSensitiveAction s_editTags;
	private static ComponentSensitiveAction s_addTags;
	private static ComponentSensitiveAction s_removeTags;
	private static ComponentSensitiveAction s_showTags;
	private static ComponentSensitiveAction s_selectReferencing;
	private static ComponentSensitiveAction s_showReferencing;
	private static guiAction s_newView;
	private static guiAction s_newSectionBox;
	private static guiAction s_resetSectionBox;
	private static guiAction s_saveViewpoint;
	private static guiAction s_resetViewpoint;

	/** Enables the model-dependent actions after each change; kept here because events hold observers weakly. */
	private static IEventObserver s_enabler;

	/** The objects copied or cut last. */
	private static Copies s_clipboard;

	private Actions()
	{
	}

	// ------------------------------------------------------------------------------------------------
	// the actions

	public static guiAction getUndoAction()
	{
		if (s_undo == null)
		{
			// Undoes one task at a time, unlike Undo Edit, which goes back to the last edit.
			s_undo = new ModelAction(Intl.intl("Undo"), PyroGuiUtil.loadTeciIcon("Undo16.gif"),
					md -> md.getTaskManager().undoStep(), md -> md.getTaskManager().canUndo());
		}
		return s_undo;
	}

	public static guiAction getRedoAction()
	{
		if (s_redo == null)
		{
			s_redo = new ModelAction(Intl.intl("Redo"), PyroGuiUtil.loadTeciIcon("Redo16.gif"),
					md -> md.getTaskManager().redoStep(), md -> md.getTaskManager().canRedo());
		}
		return s_redo;
	}

	/** Undoes the actions back to and including the last edit of the model. */
	public static guiAction getUndoMajorAction()
	{
		if (s_undoMajor == null)
		{
			s_undoMajor = new ModelAction(Intl.intl("Undo Edit"), null, md -> md.getTaskManager().undo(),
					md -> md.getTaskManager().canUndo());
		}
		return s_undoMajor;
	}

	/** Redoes the actions up to and including the next edit of the model. */
	public static guiAction getRedoMajorAction()
	{
		if (s_redoMajor == null)
		{
			s_redoMajor = new ModelAction(Intl.intl("Redo Edit"), null, md -> md.getTaskManager().redo(),
					md -> md.getTaskManager().canRedo());
		}
		return s_redoMajor;
	}

	public static guiAction getDeleteAction()
	{
		if (s_delete == null)
		{
			s_delete = new ModelAction(Intl.intl("Delete"), PyroGuiUtil.loadTeciIcon("Delete16.gif"), md -> {
				// Null means nothing could be deleted, or another object requires one of them and
				// the user has already been told.
				Task task = getDeleteTask(md, getSelectionRoots(md));
				if (task != null)
				{
					md.getTaskManager().exec(task, Intl.intl("Delete Objects"));
				}
			}, md -> !getDeletable(md, getSelectionRoots(md)).isEmpty());
		}
		return s_delete;
	}

	public static guiAction getFindAction()
	{
		if (s_find == null)
		{
			s_find = new ModelAction(Intl.intl("Find..."), null,
					md -> new FindDlg(EltaBex.getApp().getActiveFrame(), md).doModeless(), md -> true);
		}
		return s_find;
	}

	public static guiAction getCutAction()
	{
		if (s_cut == null)
		{
			s_cut = new ModelAction(Intl.intl("Cut"), null, md -> {
				List<IPyroObject> objs = getSelectionRoots(md);
				Task delete = getDeleteTask(md, objs);
				// The delete task is built first, so when it is refused the clipboard keeps what
				// it held; when copying fails, nothing is deleted.
				if (delete != null && copyToClipboard(md, objs))
				{
					md.getTaskManager().exec(delete, Intl.intl("Cut"));
				}
			}, md -> !getDeletable(md, getSelectionRoots(md)).isEmpty());
		}
		return s_cut;
	}

	public static guiAction getCopyAction()
	{
		if (s_copy == null)
		{
			s_copy = new ModelAction(Intl.intl("Copy"), PyroGuiUtil.loadTeciIcon("Copy16.gif"),
					md -> copyToClipboard(md, getSelectionRoots(md)), md -> !getSelectionRoots(md).isEmpty());
		}
		return s_copy;
	}

	/** Copies the FDS input records of the selected objects to the system clipboard as text. */
	public static guiAction getCopyFDSAction()
	{
		if (s_copyFDS == null)
		{
			s_copyFDS = new ModelAction(Intl.intl("Copy FDS"), null, md -> {
				String text = renderFDS(md, getSelectionRoots(md));
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
			}, md -> !getSelectionRoots(md).isEmpty());
		}
		return s_copyFDS;
	}

	public static guiAction getPasteAction()
	{
		if (s_paste == null)
		{
			s_paste = new ModelAction(Intl.intl("Paste"), PyroGuiUtil.loadTeciIcon("Paste16.gif"), Actions::paste,
					md -> s_clipboard != null);
		}
		return s_paste;
	}

	public static guiAction getHideNodeAction()
	{
		if (s_hide == null)
		{
			s_hide = new ModelAction(Intl.intl("Hide Object"), null,
					md -> setVisible(md, getSelectedDisplayables(md), false, Intl.intl("Hide Objects")),
					md -> !getSelectedDisplayables(md).isEmpty());
		}
		return s_hide;
	}

	public static guiAction getShowNodeAction()
	{
		if (s_show == null)
		{
			s_show = new ModelAction(Intl.intl("Show Object"), null,
					md -> setVisible(md, getSelectedDisplayables(md), true, Intl.intl("Show Objects")),
					md -> !getSelectedDisplayables(md).isEmpty());
		}
		return s_show;
	}

	public static guiAction getShowAllNodesAction()
	{
		if (s_showAll == null)
		{
			s_showAll = new ModelAction(Intl.intl("Show All Objects"), null,
					md -> setVisible(md, getAllDisplayables(md), true, Intl.intl("Show All Objects")), md -> true);
		}
		return s_showAll;
	}

	/** Hides every object that is not selected. */
	public static guiAction getHideUnselectedNodeAction()
	{
		if (s_hideUnselected == null)
		{
			s_hideUnselected = new ModelAction(Intl.intl("Filter Selection"), null, md -> {
				// An identity set, so only the selected instances themselves count as selected.
				Set<IDisplayableGeomSrc> selected = new LinkedIdentityHashSet<>(getSelectedDisplayables(md));
				List<IDisplayableGeomSrc> others = new ArrayList<>(getAllDisplayables(md));
				others.removeIf(selected::contains);
				setVisible(md, others, false, Intl.intl("Hide Unselected Objects"));
			}, md -> !getSelectedDisplayables(md).isEmpty());
		}
		return s_hideUnselected;
	}

	public static ComponentSensitiveAction getEditTagsAction()
	{
		if (s_editTags == null)
		{
			s_editTags = new EditTagsAction();
		}
		return s_editTags;
	}

	public static ComponentSensitiveAction getAddTagsAction()
	{
		if (s_addTags == null)
		{
			s_addTags = new AddTagsAction();
		}
		return s_addTags;
	}

	public static ComponentSensitiveAction getRemoveTagsAction()
	{
		if (s_removeTags == null)
		{
			s_removeTags = new RemoveTagsAction();
		}
		return s_removeTags;
	}

	public static ComponentSensitiveAction getShowTagsAction()
	{
		if (s_showTags == null)
		{
			s_showTags = new ShowTaggedObjectsAction();
		}
		return s_showTags;
	}

	public static ComponentSensitiveAction getSelectReferencingObjsAction()
	{
		if (s_selectReferencing == null)
		{
			s_selectReferencing = new SelectReferencingAction();
		}
		return s_selectReferencing;
	}

	public static ComponentSensitiveAction getShowReferencingObjsAction()
	{
		if (s_showReferencing == null)
		{
			s_showReferencing = new ShowReferencingObjectsAction();
		}
		return s_showReferencing;
	}

	/** Adds a view holding the current camera of the 3D view. */
	public static guiAction getNewViewAction()
	{
		if (s_newView == null)
		{
			s_newView = new ModelAction(Intl.intl("New View"), null, md -> {
				ModelView mv = EltaBex.getApp().getModelView();
				View view = new View(md.getNames(View.class).generateName(Intl.intl("View")));
				CompositeTask<PyroMod> task = new CompositeTask<>(md);
				task.addTask(new eltabex.domain.tasks.AddTask<>(md.getViews(), view));
				// Without a 3D view, the view is added without a camera.
				if (mv != null)
				{
					task.addTask(mv.taskSaveViewState(md, List.of(view)));
				}
				md.getTaskManager().exec(task, Intl.intl("New View"));
			}, md -> true);
		}
		return s_newView;
	}

	/** Gives the active view a section box around the selected objects (all objects if none is selected). */
	public static guiAction getNewSectionBoxAction()
	{
		if (s_newSectionBox == null)
		{
			s_newSectionBox = new ModelAction(Intl.intl("New Section Box"), null, md -> {
				// Falls back to the obstructions when nothing with geometry is selected; nothing
				// happens if no object has valid bounds.
				AABox bounds = getBounds(md, true);
				if (bounds != null)
				{
					setSectionBox(md, new SectionBox(new AABoxGeom(bounds)), Intl.intl("New Section Box"));
				}
			}, md -> true);
		}
		return s_newSectionBox;
	}

	/** Fits the section box of the active view to all objects of the model. */
	public static guiAction getResetSectionBoxAction()
	{
		if (s_resetSectionBox == null)
		{
			s_resetSectionBox = new ModelAction(Intl.intl("Reset Section Box"), null, md -> {
				AABox bounds = getBounds(md, false);
				SectionBox old = md.getViews().getActiveView().get(View.PROP_SECTION_BOX);
				if (bounds != null && old != null)
				{
					// The old box is cloned, not changed, so undo can put it back as it was; its
					// other settings carry over.
					SectionBox box = (SectionBox) old.clone();
					box.setGeom(new AABoxGeom(bounds));
					setSectionBox(md, box, Intl.intl("Reset Section Box"));
				}
			}, md -> md.getViews().getActiveView().get(View.PROP_SECTION_BOX) != null);
		}
		return s_resetSectionBox;
	}

	/** Stores the current camera of the 3D view in the active view. */
	public static guiAction getSaveViewpointAction()
	{
		if (s_saveViewpoint == null)
		{
			s_saveViewpoint = new ModelAction(Intl.intl("Save Viewpoint"), null, md -> {
				ModelView mv = EltaBex.getApp().getModelView();
				if (mv != null)
				{
					md.getTaskManager().exec(mv.taskSaveViewState(md, List.of(md.getViews().getActiveView())),
							Intl.intl("Save Viewpoint"));
				}
			}, md -> EltaBex.getApp().getModelView() != null);
		}
		return s_saveViewpoint;
	}

	/** Shows the camera stored in the active view again. */
	public static guiAction getResetViewpointAction()
	{
		if (s_resetViewpoint == null)
		{
			s_resetViewpoint = new ModelAction(Intl.intl("Reset to Viewpoint"), null, md -> {
				View view = md.getViews().getActiveView();
				CameraState camera = view.get(View.PROP_CAMERA);
				ModelView mv = EltaBex.getApp().getModelView();
				if (camera != null && mv != null)
				{
					mv.setView(camera, view.get(View.PROP_NAV_TOOL));
				}
			}, md -> md.getViews().getActiveView().get(View.PROP_CAMERA) != null);
		}
		return s_resetViewpoint;
	}

	/** The context menu of the selected objects. */
	public static JPopupMenu getContextMenu(Set<?> selection)
	{
		JPopupMenu menu = new JPopupMenu();
		addItems(menu, getEditTagsAction(), getAddTagsAction(), getRemoveTagsAction());
		// Showing tagged objects is offered only when a tag is selected.
		if (selection.stream().anyMatch(o -> o instanceof Tag))
		{
			addItems(menu, getShowTagsAction());
		}
		menu.addSeparator();
		addItems(menu, getSelectReferencingObjsAction(), getShowReferencingObjsAction(), SelectNonGroupChildren.s_uiHook);
		menu.addSeparator();
		addItems(menu, getCutAction(), getCopyAction(), getCopyFDSAction(), getPasteAction(), getDeleteAction());
		menu.addSeparator();
		addItems(menu, getHideNodeAction(), getShowNodeAction(), getHideUnselectedNodeAction(), getShowAllNodesAction());
		return menu;
	}

	private static void addItems(JPopupMenu menu, guiAction... actions)
	{
		for (guiAction action : actions)
		{
			// Brought up to date before it is shown; the tag and reference actions are not among
			// those that updateAll enables.
			action.updateEnabled();
			menu.add(action);
		}
	}

	// ------------------------------------------------------------------------------------------------
	// editing categories of objects

	/** Opens the species of the model for editing, the given one selected. */
	public static void editSpecies(ExSpec spec)
	{
		PyroMod md = EltaBex.getApp().getMediator();
		ObjectManagerDlg.edit(EltaBex.getApp().getActiveFrame(), md, md.getExSpecList(), spec, Intl.intl("Edit Species"),
				name -> new ExSpec(name, ExSpec.TYPE_PRIMITIVE));
	}

	/** Opens the controls of the model for editing, the given one selected. */
	public static void editControls(ControlBridge control)
	{
		PyroMod md = EltaBex.getApp().getMediator();
		ObjectManagerDlg.edit(EltaBex.getApp().getActiveFrame(), md, md.getControls(), control, Intl.intl("Edit Controls"),
				ControlBridge::initNewMathCtrl);
	}

	/** Opens the particles of the model for editing, the given one selected. */
	public static void editParticles(Particle particle)
	{
		PyroMod md = EltaBex.getApp().getMediator();
		ObjectManagerDlg.edit(EltaBex.getApp().getActiveFrame(), md, md.getPartList(), particle, Intl.intl("Edit Particles"),
				name -> new Particle(name, Particle.Type.TRACER, Output.DEFAULT, null));
	}

	/** Opens the zones of the model for editing, the given one selected. */
	public static void editZones(Zone zone)
	{
		PyroMod md = EltaBex.getApp().getMediator();
		ObjectManagerDlg.edit(EltaBex.getApp().getActiveFrame(), md, md.getZoneMgr(), zone, Intl.intl("Edit Zones"),
				name -> new Zone(name, new Point(new Point3d())), new ZonePnl(md), false);
	}

	/** Opens the gas-phase reactions of the model for editing, the given one selected. */
	public static void editReactions(Reaction reac)
	{
		PyroMod md = EltaBex.getApp().getMediator();
		ObjectManagerDlg.edit(EltaBex.getApp().getActiveFrame(), md, md.getReactions(), reac, Intl.intl("Edit Reactions"),
				name -> new Reaction(name, Reaction.ReacType.SIMPLE), new ReactionConfigPanel(md.getExSpecList()), true);
	}

	/** Opens the HVAC components of the model for editing, the given one selected. */
	public static void editHvac(IHvacObject hvac)
	{
		PyroMod md = EltaBex.getApp().getMediator();
		Map<String, Function<String, IHvacObject>> kinds = new LinkedHashMap<>();
		kinds.put(Intl.intl("New Fan..."), HvacFan::new);
		kinds.put(Intl.intl("New Air Coil..."), HvacAircoil::new);
		kinds.put(Intl.intl("New Filter..."), HvacFilter::new);
		kinds.put(Intl.intl("New Leak..."), HvacLeak::new);
		ObjectManagerDlg.edit(EltaBex.getApp().getActiveFrame(), md, md.getHvacList(), hvac, Intl.intl("Edit HVAC"), kinds,
				new HvacEditor(md, EltaBex.getApp().getUnitSystem()), false);
	}

	/**
	 * Edits the device in its dialog: on OK an edited copy replaces it (what referred to it refers to the
	 * copy), with its tags, as one undoable task.
	 */
	public static void editDevice(IDevice devc)
	{
		PyroMod md = EltaBex.getApp().getMediator();
		IDevcEditor editor = DevcEditorFactory.create(md, devc.getClass(), IDevcEditor.Mode.EDIT, 0);
		// No editor for this kind of device: nothing is done.
		if (editor == null)
		{
			return;
		}
		DeviceDlg dlg = new DeviceDlg(EltaBex.getApp().getActiveFrame(), md, devc.getClass(), editor);
		dlg.load(devc);
		if (dlg.doModal() != guiDialog.OK)
		{
			return;
		}
		// The dialog saves into a clone, so a cancelled dialog or an undo leaves the original
		// untouched.
		IDevice copy = (IDevice) dlg.save((IDevice) devc.clone());
		CompositeTask<PyroMod> task = new CompositeTask<>(md);
		task.addTask(Tasks.replace(List.of(devc), List.of(copy), true));
		task.addTask(dlg.getBundledUpdates(md, copy));
		md.getTaskManager().exec(task, Intl.intl("Edit Device"));
	}

	/** True if the species can be chosen: it is one of its model's species. */
	public static boolean isValidSpecies(ExSpec spec)
	{
		return spec != null && spec.getDomain() != null && spec.getDomain().getExSpecList().containsDeep(spec);
	}

	// ------------------------------------------------------------------------------------------------
	// delete and replace

	/**
	 * The task that deletes the objects (and what is in them): references to them are cleared, objects
	 * that cannot exist without them are deleted too. Null if nothing can be deleted, or if another object
	 * requires one of them (the user is told which).
	 */
	public static Task getDeleteTask(PyroMod md, List<? extends IPyroObject> objs)
	{
		List<IPyroObject> deletable = getDeletable(md, objs);
		if (deletable.isEmpty())
		{
			return null;
		}
		DepSnapshot deps = md.getDependencies();
		// deleted holds every object that goes, members included; toDelete holds the objects
		// queued for deletion, and it grows in the loop below.
		Set<IPyroObject> deleted = new LinkedIdentityHashSet<>(Hierarchy.flatten(deletable, IPyroObject.class));
		List<IPyroObject> toDelete = new ArrayList<>(deletable);
		List<Dependency> weak = new ArrayList<>();
		// objects that cannot exist without a deleted one go too, and so on
		for (int m = 0; m < toDelete.size(); m++)
		{
			for (IPyroObject target : Hierarchy.flatten(List.of(toDelete.get(m)), IPyroObject.class))
			{
				for (Dependency dep : deps.getDependents(target))
				{
					IPyroObject holder = deps.getHolder(dep.source);
					// Skipped: a dependency with no holder, a holder that goes anyway, or one
					// inside the target, which goes with it.
					if (holder == null || deleted.contains(holder) || Hierarchy.isDescendent(target, holder))
					{
						continue;
					}
					// A single required dependency refuses the whole delete, and no task is built.
					if (dep.link == DLink.REQUIRED)
					{
						JOptionPane.showMessageDialog(EltaBex.getApp() != null ? EltaBex.getApp().getActiveFrame() : null,
								String.format(Intl.intl("\"%s\" cannot be deleted: \"%s\" requires it."), Util.getName(target),
										Util.getName(holder)));
						return null;
					}
					if (dep.link == DLink.STRONG)
					{
						deleted.addAll(Hierarchy.flatten(List.of(holder), IPyroObject.class));
						toDelete.add(holder);
					}
					else
					{
						// Weak references are cleared later, and only if their holder is not
						// deleted by a cascade found after them.
						weak.add(dep);
					}
				}
			}
		}
		// the deleted objects leave the selection (undoing brings it back)
		List<Object> kept = new ArrayList<>(md.getSelectionModel().getSelection());
		kept.removeIf(deleted::contains);
		// The selection task comes first, so the deleted objects leave the selection before they
		// are removed.
		CompositeTask<PyroMod> task = new SelectTask(md, kept);
		for (Dependency dep : weak)
		{
			IPyroObject holder = deps.getHolder(dep.source);
			if (!deleted.contains(holder))
			{
				Task clear = DepUtil.getReplacementTask(deps, dep.source, (IPyroObject) dep.target, null);
				if (clear != EmptyTask.INSTANCE)
				{
					task.addTask(clear);
				}
			}
		}
		// members of deleted groups go with their group
		List<IPyroObject> roots = new ArrayList<>(toDelete);
		// An object inside another deleted one is left out, since it goes with its group.
		roots.removeIf(o -> toDelete.stream().anyMatch(p -> p != o && Hierarchy.isDescendent(p, o)));
		task.addTask(Tasks.delete(roots));
		return task;
	}

	/** The objects that the tree lets be deleted (not the categories, nor e.g. the active view). */
	private static List<IPyroObject> getDeletable(PyroMod md, List<? extends IPyroObject> objs)
	{
		List<IPyroObject> deletable = new ArrayList<>();
		for (IPyroObject obj : objs)
		{
			Object parent = ep(obj).getTreeviewParent(md, obj);
			if (parent != null && ep(parent).canDelete(md, parent, obj))
			{
				deletable.add(obj);
			}
		}
		return deletable;
	}

	/** The tasks that make every object referring to <tt>old</tt> refer to <tt>replacement</tt>. */
	public static List<Task> getReplaceTasks(PyroMod md, IPyroObject old, IPyroObject replacement)
	{
		// The dependencies are taken only of old.
		DepSnapshot deps = md.getDependencies(old);
		List<Task> tasks = new ArrayList<>();
		for (Dependency dep : deps.getDependents(old))
		{
			Task task = DepUtil.getReplacementTask(deps, dep.source, old, replacement);
			if (task != EmptyTask.INSTANCE)
			{
				tasks.add(task);
			}
		}
		return tasks;
	}

	// ------------------------------------------------------------------------------------------------
	// copying objects

	/**
	 * Copies the objects of one model into another (e.g. from a library), with the objects they depend on
	 * that the other model does not have yet, as one undoable task of the other model. An object that
	 * clashes with one of the other model (same name) replaces it, is added under a new name or is left
	 * out, as the user chooses; one that is the same as the clashing one is left out.
	 */
	public static void doTransfer(PyroMod from, PyroMod to, List<IPyroObject> objs) throws IOException
	{
		Component owner = EltaBex.getApp() != null ? EltaBex.getApp().getActiveFrame() : null;
		// what each object becomes in the other model: null = copy it
		Map<IPyroObject, Object> existing = new IdentityHashMap<>();
		Map<IPyroObject, ConflictResolution> resolutions = new IdentityHashMap<>();
		List<IPyroObject> copied = new ArrayList<>();
		for (IPyroObject obj : objs)
		{
			Object conflict = getConflict(to, obj);
			if (conflict == null)
			{
				copied.add(obj);
				continue;
			}
			Object location = ep(obj).getPasteLocation(to, obj);
			// A clashing object equivalent to the copy is used in its place without asking.
			if (ep(location).isEquivalent(to, location, conflict, obj))
			{
				existing.put(obj, conflict);
				continue;
			}
			ConflictResolution cr = askConflict(owner, Util.getName(obj));
			// A skipped object is not copied; references to it point to the clashing object.
			if (cr == null)
			{
				existing.put(obj, conflict);
			}
			else
			{
				resolutions.put(obj, cr);
				copied.add(obj);
			}
		}
		// the objects they depend on, unless the other model has them
		for (int m = 0; m < copied.size(); m++)
		{
			for (IPyroObject dep : getDependencies(from, copied.get(m)))
			{
				// An object with no paste location in the other model is not copied; a reference
				// to it resolves through getConflict, which gives null when there is no location.
				if (existing.containsKey(dep) || copied.contains(dep) || ep(dep).getPasteLocation(to, dep) == null)
				{
					continue;
				}
				Object conflict = getConflict(to, dep);
				if (conflict != null)
				{
					existing.put(dep, conflict);
				}
				else
				{
					copied.add(dep);
				}
			}
		}
		if (copied.isEmpty())
		{
			return;
		}
		Copies copies = new Copies(from, copied);
		// A reference to an object that was not copied resolves to the object chosen for it above,
		// else to the same-named object in the other model, else to null.
		List<IPyroObject> pasted = copies.read(ref -> existing.containsKey(ref) ? existing.get(ref) : getConflict(to, ref));
		DepSnapshot deps = to.getDependencies();
		CompositeTask<PyroMod> task = new CompositeTask<>(to);
		// The copies come back in the order of copied, so pasted.get(m) is the copy of
		// copied.get(m).
		for (int m = 0; m < pasted.size(); m++)
		{
			IPyroObject copy = pasted.get(m);
			Object location = ep(copy).getPasteLocation(to, copy);
			// Objects that did not clash, and copied dependencies, are renamed if a clash appears
			// on pasting.
			ConflictResolution cr = resolutions.getOrDefault(copied.get(m), ConflictResolution.RENAME_NEW);
			Object conflict = getConflict(to, copied.get(m));
			task.addTask(ep(location).paste(to, location, copy, conflict, cr, deps));
		}
		to.getTaskManager().exec(task, Intl.intl("Copy Objects"));
	}

	/** Asks what to do with a copy clashing with an object of the same name: null to leave it out. */
	private static ConflictResolution askConflict(Component owner, String name)
	{
		String[] options = { Intl.intl("Replace"), Intl.intl("Keep Both"), Intl.intl("Skip") };
		int choice = JOptionPane.showOptionDialog(owner,
				String.format(Intl.intl("An object named \"%s\" already exists."), name), Intl.intl("Copy Objects"),
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
		return switch (choice)
		{
			case 0 -> ConflictResolution.OVERWRITE_EXISTING;
			case 1 -> ConflictResolution.RENAME_NEW;
			default -> null;
		};
	}

	/** The object of the model that a copy of <tt>obj</tt> would clash with, or null. */
	private static Object getConflict(PyroMod md, IPyroObject obj)
	{
		Object location = ep(obj).getPasteLocation(md, obj);
		if (location == null)
		{
			return null;
		}
		Object root = ep(location).getCategoryRoot(md, location);
		return ep(root != null ? root : location).getConflict(md, root != null ? root : location, obj);
	}

	/** The model objects that <tt>obj</tt> (or what it holds) refers to, outside itself. */
	private static Set<IPyroObject> getDependencies(PyroMod md, IPyroObject obj)
	{
		// A snapshot of obj alone: a candidate has dependents in it only if obj, or something it
		// holds, refers to the candidate.
		DepSnapshot snapshot = new DepSnapshot(Collections.emptyList());
		snapshot.takeSnapshot(List.of(obj));
		Set<IPyroObject> result = new LinkedIdentityHashSet<>();
		for (IPyroObject candidate : Hierarchy.flatten(md.getMembers(), IPyroObject.class))
		{
			// References within obj are left out, since its members are copied with it.
			if (!Hierarchy.isDescendent(obj, candidate) && !snapshot.getDependents(candidate).isEmpty())
			{
				result.add(candidate);
			}
		}
		return result;
	}

	private static boolean copyToClipboard(PyroMod md, List<IPyroObject> objs)
	{
		try
		{
			// The objects are serialized at once, so later edits do not change what is pasted; if
			// serializing fails, the previous clipboard stays.
			s_clipboard = new Copies(md, objs);
			getPasteAction().updateEnabled();
			return true;
		}
		catch (IOException e)
		{
			guiUtil.showError(EltaBex.getApp(), Intl.intl("Copy"), Intl.intl("The objects could not be copied."), e);
			return false;
		}
	}

	/**
	 * Pastes copies of the objects on the clipboard: into the selected object if it can hold them, else
	 * where objects of their kind go; a copy clashing with an object by name gets a new name. The copies
	 * are selected.
	 */
	private static void paste(PyroMod md)
	{
		List<IPyroObject> copies;
		try
		{
			// Within the same model, copies refer to the originals they referred to; in another
			// model, to the same-named object there, or null.
			copies = s_clipboard.read(ref -> ref.getDomain() == md ? ref : getConflict(md, ref));
		}
		catch (IOException e)
		{
			guiUtil.showError(EltaBex.getApp(), Intl.intl("Paste"), Intl.intl("The objects could not be pasted."), e);
			return;
		}
		List<Object> selection = new ArrayList<>(md.getSelectionModel().getSelection());
		// Only a single selected object is a paste target.
		Object target = selection.size() == 1 ? selection.get(0) : null;
		DepSnapshot deps = md.getDependencies();
		List<IPyroObject> pasted = new ArrayList<>();
		List<Task> tasks = new ArrayList<>();
		for (IPyroObject copy : copies)
		{
			Object location = target != null && ep(target).canPaste(md, target, copy) ? target
					: ep(copy).getPasteLocation(md, copy);
			if (location == null)
			{
				continue;
			}
			Object root = ep(location).getCategoryRoot(md, location);
			Object conflict = ep(root != null ? root : location).getConflict(md, root != null ? root : location, copy);
			tasks.add(ep(location).paste(md, location, copy, conflict, ConflictResolution.RENAME_NEW, deps));
			pasted.add(copy);
		}
		if (pasted.isEmpty())
		{
			return;
		}
		// The pasted copies become the selection, in the same undoable task as the paste.
		SelectTask task = new SelectTask(md, pasted);
		tasks.forEach(task::addTask);
		md.getTaskManager().exec(task, Intl.intl("Paste"));
	}

	/** A reference from a copy to a model object that was not copied. */
	private static final class Ref implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/** The index of the object in the copies' references; -1 for the model itself. */
		final int d_index;

		Ref(int index)
		{
			d_index = index;
		}
	}

	/**
	 * Copies of model objects, kept as their serialized form: each read gives new copies. The model and the
	 * model objects they refer to that were not copied are kept as references, resolved when read.
	 */
	private static final class Copies
	{
		private final byte[] d_data;
		private final List<IPyroObject> d_refs = new ArrayList<>();

		Copies(PyroMod md, Collection<? extends IPyroObject> objs) throws IOException
		{
			// Groups are flattened so their members are copied along with them, not referred to.
			Set<Object> copied = new LinkedIdentityHashSet<>(Hierarchy.flatten(objs, IPyroObject.class));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new CopyOutputStream(bytes, copied))
			{
				// Written as an ArrayList, whatever collection is given; read casts the result
				// back to a List.
				out.writeObject(new ArrayList<>(objs));
			}
			d_data = bytes.toByteArray();
		}

		/** New copies; each reference is replaced by what <tt>resolve</tt> gives for its object. */
		List<IPyroObject> read(Function<IPyroObject, Object> resolve) throws IOException
		{
			try (ObjectInputStream in = new CopyInputStream(new ByteArrayInputStream(d_data), resolve))
			{
				return (List<IPyroObject>) in.readObject();
			}
			catch (ClassNotFoundException e)
			{
				throw new IOException(e);
			}
		}

		private final class CopyOutputStream extends ObjectOutputStream
		{
			private final Set<Object> d_copied;

			CopyOutputStream(OutputStream out, Set<Object> copied) throws IOException
			{
				super(out);
				d_copied = copied;
				enableReplaceObject(true);
			}

			@Override
			protected Object replaceObject(Object obj)
			{
				// The model is never copied; it reads back as null.
				if (obj instanceof PyroMod)
				{
					return new Ref(-1);
				}
				if (obj instanceof IPyroObject pobj && !d_copied.contains(pobj))
				{
					// Each referenced object is listed once, and all references to it share one
					// index.
					int index = Util.indexOf(d_refs, pobj);
					if (index < 0)
					{
						index = d_refs.size();
						d_refs.add(pobj);
					}
					return new Ref(index);
				}
				return obj;
			}
		}

		private final class CopyInputStream extends ObjectInputStream
		{
			private final Function<IPyroObject, Object> d_resolve;

			CopyInputStream(InputStream in, Function<IPyroObject, Object> resolve) throws IOException
			{
				super(in);
				d_resolve = resolve;
				enableResolveObject(true);
			}

			@Override
			protected Object resolveObject(Object obj)
			{
				if (obj instanceof Ref ref)
				{
					return ref.d_index < 0 ? null : d_resolve.apply(d_refs.get(ref.d_index));
				}
				return obj;
			}
		}
	}

	// ------------------------------------------------------------------------------------------------
	// FDS output

	/**
	 * Writes the FDS input records of the objects (and of what they hold) to a file the user chooses,
	 * starting at <tt>defFile</tt>; the folder is remembered under <tt>lastDirKey</tt>.
	 *
	 * @return the file written, or null if the user cancelled or it could not be written.
	 */
	public static File exportToFile(Component parent, File defFile, PyroMod md, Collection<IPyroObject> objs,
			String lastDirKey)
	{
		guiJFXFileChooser chooser = new guiJFXFileChooser(defFile.getPath(),
				defFile.getParent() != null ? defFile.getParent() : EltaBex.getApp().getPrefs().getProperty(lastDirKey),
				null, false, false, true, FileFilters.EXT_FILTER_FDS6_DATABASE);
		File file = chooser.showSaveDialog();
		if (file == null)
		{
			return null;
		}
		try
		{
			// The file ends with an &TAIL record; the text copied to the clipboard has none.
			Files.writeString(file.toPath(), renderFDS(md, objs) + "&TAIL /\n", StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			guiUtil.showError(EltaBex.getApp(), Intl.intl("Save"),
					String.format(Intl.intl("The file \"%s\" could not be written."), file.getAbsolutePath()), e);
			return null;
		}
		EltaBex.getApp().setLastDir(lastDirKey, file);
		return file;
	}

	/** The FDS input records of the objects and of what they hold, one a line, in FDS order. */
	private static String renderFDS(PyroMod md, Collection<? extends IPyroObject> objs)
	{
		EltaBex app = EltaBex.getApp();
		FDSRenderer renderer = FDS.newRenderer(md, app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.COPY);
		FDSRecordCollector collector = new FDSRecordCollector(renderer.getProps());
		renderer.renderObjects(collector, Hierarchy.flatten(objs, IPyroObject.class), false);
		StringBuilder sb = new StringBuilder();
		for (FDSRenderRecord record : collector.getRecords())
		{
			sb.append(record.toFDS(renderer.getProps())).append('\n');
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------------------------------------
	// helpers

	private static TVEntryPoint<Object> ep(Object obj)
	{
		return (TVEntryPoint<Object>) TVEntryPoints.ep(obj);
	}

	/** The selected model objects, less those inside another selected one. */
	private static List<IPyroObject> getSelectionRoots(PyroMod md)
	{
		List<IPyroObject> selected = new ArrayList<>(md.getSelectionModel().getSelected(IPyroObject.class));
		// Dropped if another selected object holds it, since it goes along with that one.
		selected.removeIf(o -> selected.stream().anyMatch(p -> p != o && Hierarchy.isDescendent(p, o)));
		return selected;
	}

	private static List<IDisplayableGeomSrc> getSelectedDisplayables(PyroMod md)
	{
		return md.getSelectionModel().flatten(IDisplayableGeomSrc.class).stream().toList();
	}

	private static List<IDisplayableGeomSrc> getAllDisplayables(PyroMod md)
	{
		return Hierarchy.flatten(md.getMembers(), IDisplayableGeomSrc.class);
	}

	/** Shows or hides the objects as one undoable task. */
	private static void setVisible(PyroMod md, Collection<? extends IDisplayableGeomSrc> objs, boolean visible, String desc)
	{
		List<IDisplayableGeomSrc> changed = new ArrayList<>(objs);
		// Only objects whose visibility changes are kept, so undo, which sets the opposite,
		// restores exactly their earlier state.
		changed.removeIf(o -> o.isVisible() == visible);
		if (changed.isEmpty())
		{
			return;
		}
		md.getTaskManager().exec(new AUndoableTask()
		{
			@Override
			public void run()
			{
				changed.forEach(o -> o.setVisible(visible));
			}

			@Override
			public void undo()
			{
				changed.forEach(o -> o.setVisible(!visible));
			}
		}, desc);
	}

	/** The bounds of the geometry of the selected objects (or of all if <tt>selected</tt> is false or none is). */
	private static AABox getBounds(PyroMod md, boolean selected)
	{
		Collection<IPyroGeomSrc> objs = selected ? md.getSelectionModel().flatten(IPyroGeomSrc.class)
				: Collections.emptyList();
		if (objs.isEmpty())
		{
			objs = md.getObstructions().flatten(IPyroGeomSrc.class);
		}
		// Bounds that are still empty are invalid, so null is returned if no object added any.
		AABox bounds = new AABox();
		for (IPyroGeomSrc obj : objs)
		{
			AABox b = obj.getBounds();
			if (b != null && b.isValid())
			{
				bounds.add(b);
			}
		}
		return bounds.isValid() ? bounds : null;
	}

	private static void setSectionBox(PyroMod md, SectionBox box, String desc)
	{
		md.getTaskManager().exec(ViewPropTask.set(List.of(md.getViews().getActiveView()), View.PROP_SECTION_BOX,
				(v, i) -> box), desc);
	}

	/**
	 * An action on the open model: runs the operation, and enables itself by the test after each change of
	 * the model.
	 */
	private static final class ModelAction extends guiAction
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Transient because the lambdas are not serializable.
		 */
		private final transient java.util.function.Consumer<PyroMod> d_op;
		private final transient java.util.function.Predicate<PyroMod> d_enabled;

		ModelAction(String name, javax.swing.Icon icon, java.util.function.Consumer<PyroMod> op,
				java.util.function.Predicate<PyroMod> enabled)
		{
			super(name, icon);
			d_op = op;
			d_enabled = enabled;
			putValue(Action.SHORT_DESCRIPTION, name);
			// observeModel registers the enabler only once, for all model actions.
			observeModel();
			updateEnabled();
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			EltaBex app = EltaBex.getApp();
			// Without a running application the action does nothing.
			if (app != null)
			{
				d_op.accept(app.getMediator());
			}
		}

		@Override
		public void updateEnabled()
		{
			EltaBex app = EltaBex.getApp();
			setEnabled(app != null && d_enabled.test(app.getMediator()));
		}
	}

	/** Makes the model actions follow the model's changes. */
	private static void observeModel()
	{
		EltaBex app = EltaBex.getApp();
		if (s_enabler == null && app != null)
		{
			// The update is posted to the event thread, so it runs after the change rather than
			// inside it.
			s_enabler = (Events events) -> javax.swing.SwingUtilities.invokeLater(Actions::updateAll);
			app.getMediator().getEvents().addObserver(s_enabler);
		}
	}

	private static void updateAll()
	{
		// Actions not yet created are null and skipped.
		for (guiAction action : new guiAction[] { s_undo, s_redo, s_undoMajor, s_redoMajor, s_delete, s_find, s_cut, s_copy,
				s_copyFDS, s_paste, s_hide, s_show, s_showAll, s_hideUnselected, s_newView, s_newSectionBox,
				s_resetSectionBox, s_saveViewpoint, s_resetViewpoint })
		{
			if (action != null)
			{
				action.updateEnabled();
			}
		}
		// the tips name what undo and redo would do
		EltaBex app = EltaBex.getApp();
		if (app != null && s_undo != null && s_redo != null)
		{
			String undo = app.getMediator().getTaskManager().getUndoDesc();
			String redo = app.getMediator().getTaskManager().getRedoDesc();
			s_undo.putValue(Action.SHORT_DESCRIPTION, undo != null ? Intl.intl("Undo") + " " + undo : Intl.intl("Undo"));
			s_redo.putValue(Action.SHORT_DESCRIPTION, redo != null ? Intl.intl("Redo") + " " + redo : Intl.intl("Redo"));
		}
	}

	/** Adds tags, entered by the user, to the selected objects. */
	private static final class AddTagsAction extends ComponentSensitiveAction
	{
		private static final long serialVersionUID = 1L;

		AddTagsAction()
		{
			super(Intl.intl("Add Tags..."));
			putValue(SHORT_DESCRIPTION, Intl.intl("Add Tags"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			EltaBex app = EltaBex.getApp();
			PyroMod pyMod = app.getMediator();
			EditTagsAction.ReceiveTextInputDialog dlg = EditTagsAction.newAddTagsDialog(app.getActiveFrame());
			if (dlg.doModal() != guiDialog.OK)
			{
				return;
			}
			Set<String> tagStrings = TagsUtil.splitStrings(dlg.getUserInput());
			TagRoot tagsRoot = pyMod.getTags();
			CompositeTask<PyroMod> task = new CompositeTask<>(pyMod);
			Set<Tag> addTags = TagsUtil.getTagsForStrings(task, tagsRoot, tagStrings);
			Collection<ITaggable> taggables = pyMod.getSelectionModel().flatten(ITaggable.class);
			TagsUtil.queueAddRemoveTags(task, taggables, addTags, Collections.emptySet());
			pyMod.getTaskManager().exec(task, Intl.intl("Add Tags"));
		}

		@Override
		public void updateEnabled()
		{
			PyroMod pyMod = EltaBex.getApp().getMediator();
			setEnabled(!pyMod.getSelectionModel().flatten(ITaggable.class).isEmpty());
		}
	}

	/** Selects the objects that refer to the selected ones. */
	private static final class SelectReferencingAction extends ComponentSensitiveAction
	{
		private static final long serialVersionUID = 1L;

		SelectReferencingAction()
		{
			super(Intl.intl("Select Referencing Objects"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			PyroMod pyMod = EltaBex.getApp().getMediator();
			DepSnapshot deps = pyMod.getDependencies();
			Set<IPyroObject> total = new LinkedIdentityHashSet<>();
			for (IPyroObject obj : pyMod.getSelectionModel().getSelected(IPyroObject.class))
			{
				// Only referring objects shown in the tree are selected; the results of all
				// selected objects are gathered in one set.
				deps.findAllDependents(o -> o instanceof IPyroObject && ep(o).showInTree(pyMod, o), obj, total);
			}
			pyMod.getTaskManager().exec(new SelectTask(pyMod, total), Intl.intl("Select Referencing Objects"), 0);
		}

		@Override
		public void updateEnabled()
		{
			PyroMod mod = EltaBex.getApp().getMediator();
			setEnabled(!mod.getSelectionModel().isEmpty(IPyroObject.class));
		}
	}

	/** Finds model objects by name and selects them. */
	private static final class FindDlg extends AFindDlg<IPyroObject, PyroMod>
	{
		private static final long serialVersionUID = 1L;

		FindDlg(Window owner, PyroMod md)
		{
			super(owner, md);
		}

		@Override
		protected Collection<JComponent> getSubclassComponents()
		{
			return Collections.emptyList();
		}

		@Override
		protected Collection<IPyroObject> find(String text)
		{
			PyroMod md = getDomain();
			List<IPyroObject> objs = Hierarchy.flatten(md.getMembers(), IPyroObject.class,
					o -> ep(o).showInTree(md, o));
			return performSearch(text, objs, o -> Stream.of(Util.getName(o)));
		}

		@Override
		protected void selectNext()
		{
			if (getIterator().hasNext())
			{
				select(List.of(getIterator().next()));
			}
		}

		@Override
		protected void selectAll()
		{
			select(getSelection());
		}

		private void select(Collection<IPyroObject> objs)
		{
			getDomain().getTaskManager().exec(new SelectTask(getDomain(), objs), Intl.intl("Select Objects"), 0);
		}
	}
}
