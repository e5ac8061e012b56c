/*
 * Collects per-class behaviour for data objects and serves it as cached EntryPoint objects that
 * the tree view, deletion, naming, visibility and conflict checks call. The static block fills a
 * table keyed by (class, FuncType) and a table of per-FuncType defaults, then builds an EntryPoint
 * for every registered class. Each EntryPoint is built on first request for a class, holding one
 * function per slot. Each function is found by searching the class, then its superclass chain,
 * then its interfaces, and finally the default. Registrations must therefore happen before the
 * first get for a class, because the built EntryPoint is cached and never rebuilt.
 */
package evdator;

import java.awt.Font;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;

import melvotra.gui.DecoratedIcon;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

import evdator.actions.RenameAction;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.ImportedGeom;
import evdator.data.Proxy;
import evdator.data.SequentialNameGen;
import evdator.data.EvdatorData;
import evdator.data.camera.Camera;
import evdator.data.camera.CameraList;
import evdator.data.camera.CameraTour;
import evdator.data.camera.ICameraObj;
import evdator.data.image.RasterImage;
import evdator.data.material.Material;
import evdator.data.material.MaterialDB;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.SimError;
import evdator.data.schematics.elevators.Elevator;
import evdator.data.schematics.elevators.ElevatorDoor;
import evdator.data.schematics.elevators.ElevatorGroup;
import evdator.data.schematics.elevators.ElevatorRoom;
import evdator.data.schematics.elevators.ElevatorUtil;
import evdator.data.schematics.elevators.IElevatorComp;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.ISchematicConnector;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicCorridor;
import evdator.data.schematics.geom.SchematicDoor;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.schematics.geom.SchematicStair;
import evdator.gui.guiUtil;
import evdator.mv.ModelView;
import evdator.mv.displays.IMerlinDispMgr;
import evdator.treeview.TVEntryPoint;

/**
 * Aggregates and provides EntryPoint merlinObjInterfaces for various object types.
 *
 */
public class EntryPointFactory
{
	/**
	 * Cache of built EntryPoints, keyed by the exact class passed to get. Insertion order is kept,
	 * so getAll lists entry points in the order they were first built.
	 */
	private static final Map<Class<?>,EntryPoint> s_entryPoints = new LinkedHashMap<>();
	/**
	 * Registered functions keyed by (class, slot). A second registration for the same pair
	 * replaces the first, and insertion order is kept.
	 */
	private static final Map<Pair<Class<?>,FuncType>,EntryPoint.Func<?>> s_funcs = new LinkedHashMap<>();
	/**
	 * Fallback function per slot, used by findFunc when neither the class nor any ancestor or
	 * interface has a registration.
	 */
	private static final Map<FuncType,EntryPoint.Func> s_defaults = new HashMap<>();

	/** Use this map to store double deck elevator warnings for elevators and access them via the
	 * EntryPoint's tvEntryPoint when calling getErrors(EvdatorData, merlinObj) */
	private static final Map<IMerlinObj,List<SimError>> doubleDeckElevatorWarnings = new IdentityHashMap<>();

	/**
	 * Each constant names one function slot. A slot is looked up together with a class in s_funcs,
	 * or alone in s_defaults.
	 */
	public static enum FuncType
	{
		// Common
			/** Called when a set of objects is tagged for deletion.  The function may return an exception
			 * to prevent the deletion.  Used to handle type specific deletion conditions. */
		CheckDelete,
			/** Returns the other objects impacted by deletion of this object.  Used to handle type specific
			 * deletion. */
		GetOtherDeleteObjs,
			/** Get the conflicting object, if any, of this object.  This is used to prevent the addition of
			 * equivalent objects. */
		GetConflict,
		// General
		    /** Deletes the given object, if necessary detaching it from its parent. */
		Delete,
			/** Whether group is deleted automatically when all objects in the group are deleted. */
		IsAutoDeleteGroup,
			/** Whether objects is visible. */
		IsVisible,
			/** Set visibility of an object. */
		SetVisible,
			/** Gets the root composite the object belongs to. */
		GetCompositeRoot,
			/** Gets the NameGenerator, to provide default names for new objects. */
		GetNameGenerator,
			/** Gets the NameGroup for unique name generation. */
		GetUniqueNameGroup,
	    /** Gets a NameFormat predicate to allow or forbid a name */
	    GetNameFormatRules,
			/** Whether to append numeric index to the end of the name. */
		IsIndexed,
			/** If the user may change the membership of this object. */
		IsMovable,
		// TreeView
			/** Get error strings to display in the TreeView */
		TV_GetErrors,
			/** Get runtime error strings to display in the TreeView */
		TV_GetRuntimeErrors,
			/** Get the TreeView display name */
		TV_GetName,
			/** Rename the TreeView display name */
		TV_SetName,
			/** Whether the TreeView item can be renamed. */
		TV_CanRename,
			/** Get the TreeView display Icon */
		TV_GetIcon,
			/** Get the TreeView display type.  The object may also make use of the type string to differentiate
			 * sub-types when creating the display name. */
		TV_GetType,
			/** Get the base font for the TreeView display */
		TV_GetBaseFont,
			/** Whether TreeView item should be shown. */
		TV_IsVisible,
			/** Whether TreeView item is enabled. */
		TV_IsEnabled,
			/** Whether all items in the TreeView subtree should be expanded by default. */
		TV_GetForcedAutoexpand,
			/** Whether the TreeView item is leaf item.  This is used as an optimization. */
		TV_IsLeaf,
			/** Get children of an item in the TreeView*/
		TV_GetChildren,
			/** Get parent of an item in the TreeView*/
		TV_GetParent;
	}

	/**
	 * Small badge drawn over item icons.
	 */
	public static final Icon mgrIcon = guiUtil.loadMerlinIcon("manager8.png");
	/**
	 * Returns the item icon with the badge overlaid at its bottom-right corner. A null item icon
	 * gives null rather than a badge alone.
	 */
	public static Icon getManagerIcon(Icon itemIcon) {
		return (itemIcon == null) ? null : new DecoratedIcon(itemIcon, mgrIcon, DecoratedIcon.BOTTOM_RIGHT);
	}

	/*TreeView Icon*/		public final static Icon materialsIcon = guiUtil.loadIcon("evdator/icons/surfacedb16.gif",
																					  16);
    /*TreeView Icon*/		public final static Icon cameraListIcon = guiUtil.loadMerlinIcon("cameras16.png", 16);
    /*TreeView Icon*/		public final static Icon cameraIcon = guiUtil.loadMerlinIcon("camera16.png", 16);
    /*TreeView Icon*/		public final static Icon cameraTourIcon = guiUtil.loadMerlinIcon("camera_tour16.png", 16);
	/*TreeView Icon*/		public final static Icon floorIcon = guiUtil.loadMerlinIcon("floor16.png", 16);
	/*TreeView Icon*/		public final static Icon stairsIcon = guiUtil.loadMerlinIcon("stairs216.png", 16);
	/*TreeView Icon*/		public final static Icon exitIcon = guiUtil.loadMerlinIcon("exit16.png", 16);
	/*TreeView Icon*/		public final static Icon doorIcon = guiUtil.loadMerlinIcon("door216.png", 16);
	/*TreeView Icon*/		public final static Icon rampIcon = guiUtil.loadMerlinIcon("ramp16.png", 16);
	/*TreeView Icon*/		public final static Icon roomIcon = guiUtil.loadMerlinIcon("openrect16.png", 16);
	/*TreeView Icon*/		public final static Icon resumePriorIcon = guiUtil.loadMerlinIcon("return16.png", 16);
	/*TreeView Icon*/		public final static Icon importedGeometry2DIcon = guiUtil.loadMerlinIcon("2Dgeometry16.png", 16);
	/*TreeView Icon*/		public final static Icon importedGeometry3DIcon = guiUtil.loadMerlinIcon("block16_2.gif", 16);
	/*TreeView Icon*/		public final static Icon importedGeometryGroupIcon = guiUtil.loadMerlinIcon("composite16.png", 16);
	/*TreeView Icon*/		public final static Icon floorGroupIcon = guiUtil.loadMerlinIcon("mesh16.png", 16);
	/*TreeView Icon*/		public final static Icon backgroundImageIcon = guiUtil.loadMerlinIcon("backgroundImage16.gif", 16);
																						/**
																						 * Null icon, used where a group lies outside every
																						 * known root so that no icon is drawn.
																						 */
																						public final static Icon blankIcon = null;
	/*TreeView Icon*/		public final static Icon waitIcon = guiUtil.loadMerlinIcon("clock16.png", 16);
																						/**
																						 * Shares the same icon instance as waitIcon.
																						 */
																						public final static Icon waitUntilEndIcon = waitIcon;
	/*TreeView Icon*/		public final static Icon elevatorIcon = guiUtil.loadMerlinIcon("elevator16.png", 16);

	/**
	 * Tree-view fonts, all 11 point sans serif, which differ only in style.
	 */
	static private final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
	static private final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
	static private final Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
	/**
	 * Derived from the italic font, so it keeps its family and size and only adds the bold style.
	 */
	static private final Font s_italicBold = s_italic.deriveFont(Font.BOLD);

	/**
	 * The order inside this block matters. Defaults and registrations are all stored before the
	 * final loop builds entry points, and any get made earlier in the block would cache an entry
	 * point missing later registrations.
	 */
	static
	{
		// Register generic defaults
			registerDefault(FuncType.CheckDelete, new NullAction<>(null));
			// An empty list means deleting this object pulls in no other objects.
			registerDefault(FuncType.GetOtherDeleteObjs, new ConstantGetter<>(Collections.<IMerlinObj>emptyList()));
			registerDefault(FuncType.GetConflict, new ConstantGetter<>(null));
			// The default Delete does nothing and reports false, meaning the object was not
			// removed.
			registerDefault(FuncType.Delete, new NullAction<>(false));
			registerDefault(FuncType.IsAutoDeleteGroup, new ConstantGetter<>(false));
			registerDefault(FuncType.IsVisible, new ConstantGetter<>(true));
			registerDefault(FuncType.SetVisible, new NullSetter<>());
			registerDefault(FuncType.GetCompositeRoot, new ConstantGetter<>(null));
			registerDefault(FuncType.GetNameGenerator, new ConstantGetter<>(null));
			registerDefault(FuncType.IsIndexed, new ConstantGetter<>(false));
			registerDefault(FuncType.IsMovable, new ConstantGetter<>(true));
			registerDefault(FuncType.GetUniqueNameGroup, new ConstantGetter<>(null));
			// By default any name format is accepted.
			registerDefault(FuncType.GetNameFormatRules, new ConstantGetter<>(Predicates.alwaysTrue()));

			registerDefault(FuncType.TV_GetErrors, new ConstantGetter<>(Collections.<SimError>emptyList()));
			registerDefault(FuncType.TV_GetName, new ConstantGetter<>(""));
			registerDefault(FuncType.TV_SetName, new NullSetter<>());
			registerDefault(FuncType.TV_CanRename, new ConstantGetter<>(false));
			// The default icon is null, and the callback is never invoked.
			registerDefault(FuncType.TV_GetIcon, new ConstantAsyncGetter<>(null));
			registerDefault(FuncType.TV_GetType, new ConstantGetter<>(""));
			registerDefault(FuncType.TV_GetBaseFont, new ConstantGetter<>(s_plain));
			registerDefault(FuncType.TV_IsVisible, new ConstantGetter<>(true));
			registerDefault(FuncType.TV_IsEnabled, new ConstantGetter<>(true));
			registerDefault(FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(false));
			// Objects with no registration are leaves, which matches the default empty child list.
			registerDefault(FuncType.TV_IsLeaf, new ConstantGetter<>(true));
			registerDefault(FuncType.TV_GetChildren, new ConstantGetter<>(Collections.<IMerlinObj>emptyList()));
			registerDefault(FuncType.TV_GetParent, new ConstantGetter<>(null));
			registerDefault(FuncType.TV_GetRuntimeErrors, new ConstantGetter<>(Collections.<IMerlinObj>emptyList()));

		// Register functions we can implement generally provided appropriate data
			register(EvdatorData.class,FuncType.TV_GetErrors,(EvdatorData md,EvdatorData obj) ->
				{
				// Gathers the errors of each top-level child of the data through that child's own
				// entry point. The root therefore shows the union of its subtrees' errors.
				List<SimError> errors = new ArrayList<>();
				for(IMerlinObj child : md.getChildren())
					errors.addAll(get(child).tvEntryPoint.getErrors(md, child));
				return errors;
				});
			register(EvdatorData.class,FuncType.TV_GetChildren,(EvdatorData md,EvdatorData obj) ->
			{
				// The material database is dropped from the root's tree children by identity. It
				// is also given no tree parent further down, so it sits outside the main tree.
				return obj.getChildren().stream().filter(child -> child != obj.materials).collect(Collectors.toList());
			});
			register(INamed.class,FuncType.TV_GetName,new EntryPoint.Getter<INamed,String>()
				{
				@Override public String get(EvdatorData md,INamed obj) { return obj.getName(); }
				});
			register(INamed.class,FuncType.TV_SetName,new EntryPoint.Setter<INamed,String>()
			{
			// Renaming goes through the shared rename action with a single-element list, rather
			// than setting the name directly.
			@Override public void set(EvdatorData md,INamed obj,String arg) { RenameAction.rename(md,null,Arrays.asList(obj),arg); }
			});
			register(INamed.class,FuncType.TV_CanRename,new EntryPoint.Getter<INamed,Boolean>()
				{
				@Override public Boolean get(EvdatorData md,INamed obj) { return obj.isSetNameSupported(); }
				});
			register(IMerlinObj.class,FuncType.TV_GetChildren,new EntryPoint.Getter<IMerlinObj,Collection<? extends IMerlinObj>>()
				{
				@Override public Collection<? extends IMerlinObj> get(EvdatorData md,IMerlinObj obj) { return obj.getChildren(); }
				});
			register(IMerlinObj.class,FuncType.TV_GetParent,new EntryPoint.Getter<IMerlinObj,Object>()
			{
			// The tree parent comes from the data's hierarchy, not from the object itself.
			@Override public Object get(EvdatorData md,IMerlinObj obj) { return md.hierarchy.getParent(obj); }
			});
			register(IMerlinObj.class,FuncType.TV_IsLeaf,new EntryPoint.Getter<IMerlinObj,Boolean>()
				{
				// Leaf status is true exactly when the object has no children.
				@Override public Boolean get(EvdatorData md,IMerlinObj obj) { return obj.getChildren().isEmpty(); }
				});
		// Register class EntryPoint merlinObjInterfaces. This first part is for core data classes.
			// Interface implementations
				register(ICompElement.class,FuncType.GetCompositeRoot,new EntryPoint.Getter<ICompElement,Composite<?>>()
					{
					// Every ICompElement without a more specific registration reports the floors
					// composite as its root. Camera, elevator, imported and material types
					// override this below.
					@Override public Composite<?> get(EvdatorData md,ICompElement obj) { return md.floors; }
					});
				// A single name generator instance is created here and handed out for every
				// ICompElement that uses this slot.
				register(ICompElement.class,FuncType.GetNameGenerator,new ConstantGetter<>(new SequentialNameGen("Geom",2)));
				register(ICompElement.class,FuncType.Delete,new EntryPoint.Action<ICompElement,Boolean,Object>() {
					@Override public Boolean perform(EvdatorData md,ICompElement obj,Object arg)
					{
					// Deletion removes the object from its hierarchy parent. A parent that is not
					// a Composite, including a missing one, gives false and nothing is removed.
					Object parentObj = md.hierarchy.getParent(obj);
					if (!(parentObj instanceof Composite<?> parent))
						return false;
					return parent.remove(obj);
					}
					});
				register(ICompElement.class,FuncType.IsVisible,new EntryPoint.Getter<ICompElement,Boolean>() {
					@Override public Boolean get(EvdatorData md,ICompElement obj)
						{
						// A missing or non-Boolean VISIBILITY property counts as visible. The
						// object is still hidden if the display filter matches it.
						Object value = obj.getProperty(EvdatorData.VISIBILITY);
						boolean basevis = (value instanceof Boolean) ? (Boolean)value : true;
						return  basevis && !md.displayFilter.filter(obj);
						}
					});
				register(ICompElement.class,FuncType.TV_IsEnabled,new EntryPoint.Getter<ICompElement,Boolean>() {
					@Override public Boolean get(EvdatorData md,ICompElement obj)
						{
						// A missing or non-Boolean ENABLED property counts as enabled.
						Object val = obj.getProperty(EvdatorData.ENABLED);
						return (val instanceof Boolean) ? ((Boolean)val) : true;
						}
					});
				register(ICompElement.class,FuncType.SetVisible,new EntryPoint.Setter<ICompElement,Boolean>() {
					@Override public void set(EvdatorData md,ICompElement obj,Boolean arg)
						{
						// Hiding an object also drops it from the selection, so an invisible
						// object does not stay selected.
						obj.setProperty(EvdatorData.VISIBILITY,arg);
						if (!arg)
							md.selection.deselect(obj);
						}
					});
				register(ICompElement.class,FuncType.TV_IsVisible,new EntryPoint.Getter<ICompElement,Boolean>() {
					@Override public Boolean get(EvdatorData md,ICompElement obj)
						{
						// Unlike IsVisible above, tree visibility reads only the property and
						// ignores the display filter.
						Object value = obj.getProperty(EvdatorData.VISIBILITY);
						return (value instanceof Boolean) ? ((Boolean)value) : true;
						}
					});
			// This is for the Composite object
				register(Composite.class,FuncType.GetOtherDeleteObjs,(EntryPoint.Func)new EntryPoint.Getter<Composite<?>,Collection<? extends IMerlinObj>>() {
					@Override public Collection<? extends IMerlinObj> get(EvdatorData md,Composite<?> obj)
						{
						// Each child's entry point adds its own extra objects into one shared set.
						// The identity-based set keeps first-seen order and ignores an object
						// reached through several children.
						Set<IMerlinObj> otherObjs = new LinkedIdentityHashSet();
						for (IMerlinObj child : obj.getChildren())
						{
							EntryPoint ep = EntryPointFactory.get(child);
							ep.getOtherDeleteObjs(md,otherObjs,child);
						}
						return otherObjs;
						}
					});
				register(Composite.class,FuncType.CheckDelete,(EntryPoint.Func)new EntryPoint.Action<Composite<?>,Exception,Set<? extends IMerlinObj>>() {
					@Override public Exception perform(EvdatorData md,Composite<?> obj,Set<? extends IMerlinObj> delObjs)
						{
						// Children are checked in order, and the first child whose check throws
						// has its exception returned. The remaining children are not checked, and
						// null means no child objected.
						for (Object child : obj.getChildren())
						{
							EntryPoint ep = EntryPointFactory.get(child);
							try
							{
								ep.checkDelete(md,child,delObjs);
							}
							catch (Exception e) { return e; }
						}
						return null;
						}
					});
				register(Composite.class,FuncType.TV_GetErrors,(EntryPoint.Func)
					new EntryPoint.Getter<Composite<?>,Collection<? extends SimError>>() {
					@SuppressWarnings("unchecked")
					@Override public Collection<? extends SimError> get(EvdatorData md,Composite<?> obj)
						{
						// Member errors are folded into at most two summary errors, one moderate
						// and one critical. A CompositeSimError from a nested composite adds its
						// own count instead of 1. For example, two plain moderate errors and one
						// nested critical summary of 3 give "2" moderate and "3" critical. The
						// type becomes DATA if any member error is DATA, and stays RESULTS
						// otherwise.
						int moderateErrors = 0, criticalErrors = 0;
						List<IMerlinObj> moderateObjs = new ArrayList<>(), criticalObjs = new ArrayList<>();
						SimError.Type type = SimError.Type.RESULTS;
						
						for (ICompElement eobj : obj.getMembers(ICompElement.class))
							for (SimError se : EntryPointFactory.get(eobj).tvEntryPoint.getErrors(md, eobj))
							{
								if (se.type.equals(SimError.Type.DATA))
									type = SimError.Type.DATA;
								int numErrors = (se instanceof CompositeSimError) ? ((CompositeSimError)se).errorCount : 1;
								
								if (se.level == SimError.Level.CRITICAL)
								{
									criticalErrors += numErrors;
									criticalObjs.addAll(se.causeObjs);
								}
								else
								{
									moderateErrors += numErrors;
									moderateObjs.addAll(se.causeObjs);
								}
							}
						// With no member errors the shared empty list is returned and no summary
						// is created.
						if (moderateErrors <= 0 && criticalErrors <= 0)
							return Collections.emptyList();
						List<SimError> errors = new ArrayList<>(2);
						if (moderateErrors > 0)
							errors.add(new CompositeSimError(SimError.Level.MODERATE, moderateErrors, moderateObjs, type));
						if (criticalErrors > 0)
							errors.add(new CompositeSimError(SimError.Level.CRITICAL, criticalErrors, criticalObjs, type));
						return errors;
						}
					});
				register(Composite.class,FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
			// This is for the GeomComposite object
				register(GeomComposite.class,FuncType.TV_GetBaseFont,(EntryPoint.Func)new EntryPoint.Getter<GeomComposite<?>,Font>() {
					@Override public Font get(EvdatorData md, GeomComposite<?> obj)
						{
						// The active floor's working geometry group is shown in italics. Any other
						// group takes the font its superclass's entry point would give.
						if (md.floors.getActive().getWorkingGeomGroup() == obj)
							return s_italic;
						return EntryPointFactory.get(GeomComposite.class.getSuperclass()).tvEntryPoint.getBaseFont(md, obj);
						}
					});
				register(GeomComposite.class,FuncType.TV_GetIcon,new EntryPoint.AsyncGetter<GeomComposite<?>,Icon>() {
					@Override public Icon get(EvdatorData md, GeomComposite<?> obj, Consumer<Icon> whenReady)
						{
						// The icon depends on which root the group lies under, checked in the
						// order scene geometry, floors, elevators. A group under none of them gets
						// blankIcon.
						if (md.hierarchy.isDescendent(md.sceneGeom,obj))
							return importedGeometryGroupIcon;
						else if (md.hierarchy.isDescendent(md.floors,obj))
							return floorGroupIcon;
						else if(md.hierarchy.isDescendent(md.elevators, obj))
							return elevatorIcon;
						return blankIcon;
						}
					});
				register(GeomComposite.class,FuncType.TV_GetType,(EntryPoint.Func)new EntryPoint.Getter<GeomComposite<?>,String>() {
					@Override public String get(EvdatorData md,GeomComposite<?> obj)
						{
						// Uses the same root test and order as the icon above. Scene and floor
						// groups share one label, elevator groups get their own, and anything else
						// gets a generic one.
						if (md.hierarchy.isDescendent(md.sceneGeom, obj))
							return Intl.intl("Geometry_Group");
						else if (md.hierarchy.isDescendent(md.floors,obj))
							return Intl.intl("Geometry_Group");
						else if (md.hierarchy.isDescendent(md.elevators, obj))
							return Intl.intl("Elevator_Group");
						return Intl.intl("Group");
						}
					});
		// Register class EntryPoint merlinObjInterfaces. This second part is for non-core data classes
			register(CameraList.class,FuncType.GetCompositeRoot,new EntryPoint.Getter<CameraList,Composite<?>>() {
				@Override public Composite<?> get(EvdatorData md, CameraList obj)
					{
					return md.cameras;
					}
				});
			// The camera name generator is read from the data on each call, so it is per data set
			// rather than shared across all data sets.
			register(CameraList.class,FuncType.GetNameGenerator,(md,obj) -> md.cameraNameGen);
			registerIcon(CameraList.class,cameraListIcon);
			registerType(CameraList.class,Intl.intl("View_Group"));
			register(CameraList.class,FuncType.IsAutoDeleteGroup,new EntryPoint.Getter<CameraList,Boolean>() {
				// Only nested camera lists are removed automatically when emptied. The root camera
				// list compares equal to md.cameras and so is kept.
				@Override public Boolean get(EvdatorData md,CameraList obj) { return md.cameras != obj; }
					});
			registerIcon(Camera.class, cameraIcon);
			registerType(Camera.class, Intl.intl("View"));
			EntryPointFactory.registerCameraTour();
			// These apply to camera objects without their own registration. CameraList's own root
			// and name generator entries above still win, because the exact class is searched
			// before its interfaces.
			register(ICameraObj.class,FuncType.GetCompositeRoot, (vd,co) -> vd.cameras);
			register(ICameraObj.class,FuncType.GetNameGenerator, (vd,co) -> vd.cameraNameGen );
			register(ICameraObj.class,FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
			register(Floor.class,FuncType.GetCompositeRoot,(md,obj) -> md.floors);
			register(Floor.class,FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Level",2)));
			register(Floor.class,FuncType.IsMovable,new ConstantGetter<>(false));
			registerIcon(Floor.class, floorIcon);
			registerType(Floor.class, Intl.intl("Floor"));
			register(Floor.class,FuncType.TV_GetBaseFont,new EntryPoint.Getter<Floor,Font>() {
				@Override public Font get(EvdatorData md,Floor obj)
					{
					// The two flags combine as follows: active and working gives bold italic,
					// active only gives bold, working only gives italic. Neither falls back to the
					// superclass entry point's font.
					boolean active = (md.floors.getActive() == obj), working = (md.floors.getActive().getWorkingGeomGroup() == obj);
					return (active && working) ? s_italicBold : active ? s_bold : working ? s_italic : EntryPointFactory.get(Floor.class.getSuperclass()).tvEntryPoint.getFont(md, obj);
					}
				});
			register(Floor.class,FuncType.CheckDelete,new EntryPoint.Action<Floor,Exception,Set<? extends IMerlinObj>>() {
				@Override public Exception perform(EvdatorData md, Floor obj, Set<? extends IMerlinObj> selObjs) {
					// The active level cannot be deleted, so this exception blocks the whole
					// deletion.
					if (obj == md.activeFloor())
						return new Exception(Intl.intl("The active level cannot be deleted."));
					return null;
					}
				});
			register(Floor.class,FuncType.GetOtherDeleteObjs,new EntryPoint.Getter<Floor,Collection<? extends IMerlinObj>>() {
				@Override public Collection<? extends IMerlinObj> get(EvdatorData md, Floor obj) {
					// Only the active floor pulls its children into the deletion. Any other floor
					// adds nothing.
					return (obj == md.activeFloor()) ? obj.getChildren() : Collections.emptyList();
					}
				});
			registerIcon(FloorComposite.class, floorIcon);
			registerType(FloorComposite.class, Intl.intl("Floor_Group"));
			register(ISchematicComp.class,FuncType.TV_GetErrors, new EntryPoint.Getter<ISchematicComp,Collection<? extends SimError>>() {
				@Override public Collection<? extends SimError> get(EvdatorData md,ISchematicComp obj)
					{
					// Each EDGE conflict gives its own moderate error naming both components. Any
					// number of NON_MANIFOLD conflicts collapse into a single error added after
					// the loop.
					Collection<SimError> errors = Collections.emptyList();
					boolean nonManifold = false;
					Collection<Pair<ISchematicComp,ISchematicComp.ConflictType>> overlaps = obj.getConflicts();
					for (Pair<ISchematicComp,ISchematicComp.ConflictType> overlap : overlaps)
					{
						String msg = "", fix = "";
						switch (overlap.v2)
						{
						case EDGE:			msg = String.format(Intl.intl("%1$s overlaps %2$s."),obj.getName(),overlap.v1.getName());
											fix = Intl.intl("Adjust edges so components no longer overlap.");
											break;
						case NON_MANIFOLD:	nonManifold = true; break;
						default:	break;
						}
						if (!msg.isEmpty())
							errors = lazyAdd(errors,new SimError(SimError.Level.MODERATE,msg,fix,obj));
					}
					if (nonManifold)
					{
						String msg = "", fix = "";
						// The message depends on whether the component is a door or a corridor.
						// Other component types keep an empty message, but the error is still
						// added.
						if (obj instanceof SchematicDoor)
								msg = String.format(Intl.intl("%s must be connected to exactly one or two rooms."),obj.getName());
						else if (obj instanceof SchematicCorridor)
								msg = String.format(Intl.intl("Each end of %s must be connected to an outer edge of exactly one room."),obj.getName());
						errors = lazyAdd(errors,new SimError(SimError.Level.MODERATE,msg,fix,obj));
					}
					return errors;
					}
				});
			registerIcon(ISchematicRoom.class, roomIcon);
			register(ISchematicRoom.class,FuncType.GetOtherDeleteObjs,new EntryPoint.Getter<ISchematicRoom,Collection<? extends IMerlinObj>>() {
				// A fresh empty list is returned, so deleting a room pulls in no other objects.
				@Override public Collection<? extends IMerlinObj> get(EvdatorData md, ISchematicRoom obj) { return new ArrayList<>(); }
				});
			// Rooms may be the same as other rooms, so no conflict is reported.
			register(ISchematicRoom.class,FuncType.GetConflict, (md,comparable) -> null);

			register(ISchematicConnector.class,FuncType.TV_GetIcon,
					new EntryPoint.AsyncGetter<ISchematicConnector,Icon>() {
				@Override public Icon get(EvdatorData md,ISchematicConnector obj,Consumer<Icon> whenReady)
					{
					// Exits and ordinary doors share this type but get different icons and type
					// labels, chosen by isExit.
					return (obj.isExit()) ? exitIcon : doorIcon;
					}
				});
			register(ISchematicConnector.class,FuncType.TV_GetType,new EntryPoint.Getter<ISchematicConnector,String>() {
				@Override public String get(EvdatorData md,ISchematicConnector obj) { return obj.isExit() ? "Exit" : "Door"; }
				});
			registerIcon(SchematicStair.class, stairsIcon);
			registerType(SchematicStair.class, Intl.intl("Stair"));
			// Stairs conflict only with equal stairs found under the same root composite, because
			// the standard getter flattens by the class passed here.
			register(SchematicStair.class,FuncType.GetConflict,getStandardConflictGetter(SchematicStair.class));
			registerIcon(SchematicCorridor.class, rampIcon);
			registerType(SchematicCorridor.class, Intl.intl("Ramp"));
			register(SchematicCorridor.class, FuncType.TV_GetErrors, new EntryPoint.Getter<SchematicCorridor,Collection<? extends SimError>>() {
				@Override public Collection<? extends SimError> get(EvdatorData md, SchematicCorridor obj)
					{
					Collection<SimError> errors = Collections.emptyList();
					// Reuses the generic schematic checks through the ISchematicComp entry point.
					// It then adds corridor-specific ones, and only when the corridor is enabled.
					for (SimError error : EntryPointFactory.get(ISchematicComp.class).tvEntryPoint.getErrors(md, obj))
						errors = lazyAdd(errors, error);
					if (obj.isEnabled())
					{
						ISchematicRoom d_conn1 = obj.getDoor1().getRoom(), d_conn2 = obj.getDoor2().getRoom();
						// The first two checks exclude each other. The disconnected check below is
						// separate, so a corridor with no rooms at either end gets both the "not
						// connected" error and the "disconnected" error.
						if (d_conn1 == null && d_conn2 == null)
							errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE,
								String.format(Intl.intl("%s is not connected to any rooms."), obj.getName()),
								Intl.intl("Delete or adjust handles to connect to a room."), obj));
						else if (d_conn1 instanceof ElevatorRoom || d_conn2 instanceof ElevatorRoom)
							errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE,
									Intl.intl("Stairs and ramps may not be connected to elevators."),
									Intl.intl("Remove this object or reconnect to a non-elevator room."), obj));
						if (d_conn1 == null || d_conn2 == null)
						{
							String msg = (obj instanceof SchematicStair) ? Intl.intl("Disconnected Stairway") : Intl.intl("Disconnected Ramp");
							errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, msg, Intl.intl("Modify geometry or add a landing."), obj));
						}
					}
					return errors;
					}
				});
			register(SchematicCorridor.class,FuncType.GetConflict,getStandardConflictGetter(SchematicCorridor.class));
			registerType(SchematicDoor.class, Intl.intl("Door"));
			register(SchematicDoor.class, FuncType.TV_GetErrors, new EntryPoint.Getter<SchematicDoor,Collection<? extends SimError>>() {
			@Override public Collection<? extends SimError> get(EvdatorData md, SchematicDoor obj)
				{
				// The generic schematic errors are copied in first. A disabled door stops here
				// without the connection checks.
				Collection<SimError> errors = Collections.emptySet();
				for (SimError error : EntryPointFactory.get(ISchematicComp.class).tvEntryPoint.getErrors(md, obj))
					errors = lazyAdd(errors, error);
				if (!obj.isEnabled())
					return errors;
				String error = null, fix = null;
				ISchematicRoom room1 = obj.getRoom1(), room2 = obj.getRoom2();
				// Only the first matching case is reported, always as CRITICAL. An exit with one
				// room passes the second test, and ElevatorDoor instances skip the elevator-room
				// test.
				if (room1 == null && room2 == null)
				{
					error = String.format(Intl.intl("%s is not connected to any elements."),obj.getName());
					fix = Intl.intl("Delete door.");
				}
				else if ((room1 == null || room2 == null) && !obj.isExit())
				{
					error = String.format(Intl.intl("Non-exit, %s, is only connected to one room."),obj.getName());
					fix = Intl.intl("Delete or adjust handles to connect to another room.");
				}
				else if (!(obj instanceof ElevatorDoor) && (room1 instanceof ElevatorRoom || room2 instanceof ElevatorRoom))
				{
					error = String.format(Intl.intl("Doors may not be connected to an existing elevator."));
					fix = Intl.intl("Remove this door or reconnect to a non-elevator room.");
				}
				if (error != null)
					errors = lazyAdd(errors, new SimError(SimError.Level.CRITICAL,error,fix,obj));
				return errors;
				}});
			register(SchematicDoor.class,FuncType.GetConflict,getStandardConflictGetter(SchematicDoor.class));
			registerType(SchematicRoom.class, Intl.intl("Room"));
			register(SchematicRoom.class,FuncType.GetConflict,getStandardConflictGetter(SchematicRoom.class));
			registerType(Elevator.class, Intl.intl("Elevator"));
			register(Elevator.class,FuncType.GetCompositeRoot,(md,obj) -> md.elevators);
			register(Elevator.class,FuncType.GetNameGenerator,new ConstantGetter<>(new SequentialNameGen("Elevator",2)));
			register(Elevator.class,FuncType.IsAutoDeleteGroup,new ConstantGetter<>(true));
			register(Elevator.class, FuncType.TV_GetErrors,new EntryPoint.Getter<Elevator,Collection<? extends SimError>>()
				{@Override public Collection<? extends SimError> get(EvdatorData md,Elevator obj)
					{
					// The inherited checks come from the entry point of the runtime class's
					// superclass. Each child's errors are then added through the child's own entry
					// point.
					EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
					List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md, obj));
					for (IMerlinObj child : obj.getChildren())
						errors.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(md, child));
					Floor dischargeFloor = obj.getDischargeFloor();
					if (dischargeFloor == null)
					{
						Object enabled = obj.getProperty(EvdatorData.ENABLED);
						// Only an explicit false ENABLED value suppresses the missing-discharge
						// error. A missing or non-Boolean value counts as enabled.
						if (!(enabled instanceof Boolean) || (Boolean) enabled)
							errors.add(new SimError(SimError.Level.CRITICAL,
									Intl.intl("Elevator is not connected at its discharge floor."),
									Intl.intl("Make sure the elevator's doors are enabled at the discharge floor or change the elevator's discharge floor."),
									obj));
					}
					// Cached double-deck warnings for this elevator are appended last.
					List<SimError> cachedErrors = doubleDeckElevatorWarnings.getOrDefault(obj, Collections.emptyList());
					errors.addAll(cachedErrors);
					return errors;
				}});
			register(Elevator.class,FuncType.GetConflict,getStandardConflictGetter(Elevator.class));
			registerType(ElevatorGroup.class, Intl.intl("Elevator_Group"));
			register(ElevatorGroup.class,FuncType.GetCompositeRoot,(md,obj) -> md.elevators);
			// Elevator groups may always be deleted.
			register(ElevatorGroup.class,FuncType.CheckDelete,(md,obj,delObjs) -> null);
			register(ElevatorGroup.class, FuncType.TV_GetErrors,new EntryPoint.Getter<ElevatorGroup,Collection<? extends SimError>>()
				{@Override public Collection<? extends SimError> get(EvdatorData md,ElevatorGroup obj)
					{
					EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
					List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md, obj));
					for (IMerlinObj child : obj.getChildren())
						errors.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(md, child));
					// The first elevator with a discharge floor sets the reference floor, compared
					// by identity. The first elevator with a different floor adds one moderate
					// warning and ends the loop. Elevators with no discharge floor are skipped.
					Optional<Floor> dischargeFloor = Optional.empty();
					// verify all same floor
					for(Elevator elevator : obj.flatten(Elevator.class))
					{
						Floor floor = elevator.getDischargeFloor();
						if(floor == null) continue;
						if(dischargeFloor.isEmpty()) dischargeFloor = Optional.of(floor);
						else if(dischargeFloor.get() != floor)
						{
							errors.add(new SimError(SimError.Level.MODERATE,
								Intl.intl("Elevators in the same group (call set) should have the same discharge floor. Different floors may produce unknown behavior."),
								Intl.intl("Set all elevators in the group to the same discharge floor."),
								obj));
							break;
						}
					}
					return errors;
				}});
			register(IElevatorComp.class, FuncType.CheckDelete, new EntryPoint.Action<IElevatorComp,Exception,Set<? extends IMerlinObj>>() {
				@Override public Exception perform(EvdatorData md, IElevatorComp obj, Set<? extends IMerlinObj> delObjs)
					{
					// An elevator room or door may only go when its parent elevator is itself
					// being deleted, or when every child of that elevator is in the deletion set.
					// Any other parent, including none, blocks the deletion.
					Object parent = md.hierarchy.getParent(obj);
					if (parent instanceof Elevator elevator && (delObjs.contains(elevator) || delObjs.containsAll(elevator.getChildren())))
						return null;
					return new Exception(Intl.intl("Elevator rooms and doors cannot be individually deleted."));
					}
				});
			registerType(ElevatorRoom.class, Intl.intl("Room"));
			register(ElevatorRoom.class,FuncType.GetCompositeRoot,(md,obj) -> md.elevators);
			register(ElevatorRoom.class,FuncType.TV_GetBaseFont,new EntryPoint.Getter<ElevatorRoom,Font>() {
				@Override public Font get(EvdatorData md, ElevatorRoom obj)
					{
					// The room is bold when its parent elevator names it as the discharge room.
					// Otherwise the font comes from the superclass's entry point.
					Object parent = md.hierarchy.getParent(obj);
					if (parent instanceof Elevator && ((Elevator) parent).getDischargeRoom() == obj)
						return s_bold;
					return EntryPointFactory.get(ElevatorRoom.class.getSuperclass()).tvEntryPoint.getBaseFont(md, obj);
					}
				});
			register(ElevatorRoom.class, FuncType.TV_GetErrors,new EntryPoint.Getter<ElevatorRoom,Collection<? extends SimError>>()
				{@Override public Collection<? extends SimError> get(EvdatorData md,ElevatorRoom obj)
					{
					EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
					List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md, obj));
					for (IMerlinObj child : obj.getChildren())
						errors.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(md, child));
					// Floors are collected by identity, so several doors on the same floor count
					// once.
					Set<Floor> connectedFloors = new LinkedIdentityHashSet();
					for(ElevatorDoor door : obj.getElevatorDoors())
					{
						Floor floor = ElevatorUtil.getFloor(md, obj, door);
						if(floor != null) connectedFloors.add(floor);
					}
					// For example, doors reaching two distinct floors give "connected to 2
					// floors".
					if(connectedFloors.size() > 1)
						errors.add(new SimError(SimError.Level.CRITICAL,
								String.format(Intl.intl("Elevator level is connected to %d floors.  It must only be connected to one."), connectedFloors.size()),
								Intl.intl("Move all rooms connected to the elevator level to the same floor."),
								obj));
					if(connectedFloors.size() >= 1)
					{
						Elevator elev = (Elevator) obj.getParent();
						if(elev != null)
						{
							// Counts how many of the parent elevator's levels sit on each floor.
							// The first floor this level connects to is then looked up, and a
							// count above 1 means another level shares that floor, which adds an
							// error.
							Map<Floor, Integer> floorUseCounts = new IdentityHashMap<>();
							for(ElevatorRoom level : elev.getMembers(ElevatorRoom.class))
							{
								Floor floor = ElevatorUtil.getFloor(md, level);
								if(floor == null) continue;
								Integer count = floorUseCounts.get(floor);
								if(count == null) floorUseCounts.put(floor, 1);
								else floorUseCounts.put(floor, ++count);
							}
							Integer count = floorUseCounts.get(connectedFloors.iterator().next());
							if(count != null && count > 1)
							{
								errors.add(new SimError(SimError.Level.CRITICAL,
										Intl.intl("Multiple elevator levels connected to one floor."),
										Intl.intl("This elevator level must be connected to its own floor."),
										obj));
							}
						}
						else errors.add(new SimError(SimError.Level.CRITICAL,
								Intl.intl("This elevator is in an invalid state."),
								Intl.intl("elevatorRoom.getParent() is returning null."),
								obj));
					}
					return errors;
					}
				});
			register(ElevatorRoom.class,FuncType.GetConflict,getStandardConflictGetter(ElevatorRoom.class));
			registerType(ElevatorDoor.class, Intl.intl("Door"));
			register(ElevatorRoom.class,FuncType.GetCompositeRoot,(md,obj) -> md.elevators);
			register(ElevatorDoor.class, FuncType.TV_GetErrors,new EntryPoint.Getter<ElevatorDoor,Collection<? extends SimError>>()
				{@Override public Collection<? extends SimError> get(EvdatorData md,ElevatorDoor obj)
					{
					EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
					// The inherited result may be an immutable empty collection, so it is copied
					// into a new list before the extra error is added.
					Collection<? extends SimError> errors = superep.tvEntryPoint.getErrors(md, obj);
					// The error is raised only when both sides are elevator rooms and they are
					// different rooms.
					if(obj.getRoom1() instanceof ElevatorRoom && obj.getRoom2() != obj.getRoom1()
							&& obj.getRoom2() instanceof ElevatorRoom)
					{
						SimError error = new SimError(SimError.Level.CRITICAL,
								Intl.intl("Elevator doors can only be connected to one elevator."),
								Intl.intl("Delete one of the elevators."),
								obj);
						List<SimError> newErrors = new ArrayList<>(errors);
						newErrors.add(error);
						errors = newErrors;
					}
					return errors;
				}});
			register(ElevatorDoor.class,FuncType.GetConflict, new EntryPoint.Getter<ElevatorDoor,ElevatorDoor>() {
				@Override public ElevatorDoor get(EvdatorData md, ElevatorDoor comparable)
					{
					// The search covers every elevator door in the whole elevator tree, not just
					// the door's own root, and returns the first door that compares equal.
					Collection<ElevatorRoom> elevatorRooms = md.elevators.flatten(ElevatorRoom.class);
					for (ElevatorRoom room : elevatorRooms)
						for (ElevatorDoor door : room.getElevatorDoors())
							if (theUtil.equal(comparable,door))
								return door;
					return null;
					}
				});
			registerType(ImportedGeom.class, Intl.intl("Imported"));
			register(ImportedGeom.class,FuncType.GetCompositeRoot,(md,obj) -> md.sceneGeom);
			register(ImportedGeom.class,FuncType.GetNameGenerator,new ConstantGetter<>(new SequentialNameGen("Imported",2)));
			register(ImportedGeom.class,FuncType.TV_GetIcon,new EntryPoint.AsyncGetter<ImportedGeom,Icon>() {
				@Override public Icon get(EvdatorData md, ImportedGeom obj, Consumer<Icon> whenReady)
					{
					// The 3D icon is chosen when the geometry reports any primitives for argument
					// 1. Otherwise the 2D icon is used.
					return (obj.getGeom().getNumPrims(1) > 0) ? importedGeometry3DIcon : importedGeometry2DIcon;
					}
				});
			registerIcon(RasterImage.class, backgroundImageIcon);
			registerType(RasterImage.class, Intl.intl("Background_Image"));
			register(Proxy.class,FuncType.TV_GetForcedAutoexpand,(EntryPoint.Func)new EntryPoint.Getter<Proxy<? extends ICompElement>,Boolean>() {
				// A proxy auto-expands in the tree while it is selected.
				@Override public Boolean get(EvdatorData md,Proxy<? extends ICompElement> obj) { return md.selection.isSelected(obj); }
				});
			register(Proxy.class,FuncType.TV_GetIcon,new EntryPoint.AsyncGetter<Proxy<? extends ICompElement>,Icon>() {
				@SuppressWarnings("unchecked")
				@Override public Icon get(EvdatorData md, Proxy<? extends ICompElement> proxy, Consumer<Icon> whenReady)
					{
					ICompElement obj = proxy.getObj();
					// The icon is resolved from the wrapped object's class through findFunc on
					// every call, without the entry point cache. The callback is passed through,
					// so a late icon for the wrapped object reaches the proxy's caller.
					return (Icon) ((EntryPoint.AsyncGetter) findFunc(obj.getClass(),FuncType.TV_GetIcon,obj)).get(md, obj, whenReady);
					}
				});
			register(Proxy.class,FuncType.TV_GetErrors,new EntryPoint.Getter<Proxy,Collection<? extends SimError>>()
				{@Override public Collection<? extends SimError> get(EvdatorData md,Proxy obj)
					{
					// The proxy adds no errors of its own. It returns a mutable copy of its
					// superclass entry point's errors.
					EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
					List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md, obj));
					return errors;
				}});
			register(MaterialDB.class, FuncType.TV_GetParent, (md,obj) -> null);
			registerIcon(MaterialDB.class, materialsIcon);
			registerType(MaterialDB.class, Intl.intl("Material_Database"));
			registerType(Material.class, Intl.intl("Material"));
			register(Material.class, FuncType.GetCompositeRoot, (md,obj) -> md.materials);
			register(Material.class, FuncType.Delete, new EntryPoint.Action<Material,Boolean,Object>() {
				@Override public Boolean perform(EvdatorData md,Material obj,Object arg)
					{
					MaterialDB db = md.materials;
					// Deletion goes through the material database rather than a hierarchy parent.
					return db.remove(obj,true);
					}
				});
			register(Material.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<Material,Icon>() {
				@Override public Icon get(EvdatorData md,Material obj,Consumer<Icon> whenReady)
					{
					// Requests one 16 by 16 icon. The first array element is returned at once, and
					// when the asynchronous load finishes the callback passes the first loaded
					// icon on to whenReady.
					return guiUtil.getIconsAsync(icons -> whenReady.accept(icons[0]),obj,16,16,0,melvotra.gui.guiUtil.ImageFilter.NORMAL)[0];
					}
				});
			register(Material.class, FuncType.GetConflict, getStandardConflictGetter(Material.class));

		// Force initialization of EntryPoint merlinObjInterfaces for registered functions.
			for (Pair<Class<?>,FuncType> funcEntry : s_funcs.keySet())
				get(funcEntry.v1);
	}

	/**
	 * Stores one fallback per slot, and a later call for the same slot replaces the earlier one.
	 */
	private static void registerDefault(FuncType funcType,EntryPoint.Func<?> func)
	{
		s_defaults.put(funcType,func);
	}

	/**
	 * Registers each non-null function of the helper under its slot for helper.type. A null field
	 * leaves that slot to normal lookup through ancestors and defaults. This must run before the
	 * first get for that type to take effect.
	 */
	public static void register(EntryPointHelper helper)
	{
		registerIfPresent(helper.type,FuncType.TV_GetErrors,helper.getErrors);
		registerIfPresent(helper.type,FuncType.TV_GetRuntimeErrors,helper.getRuntimeErrors);
		registerIfPresent(helper.type,FuncType.TV_GetName,helper.getName);
		registerIfPresent(helper.type,FuncType.TV_SetName,helper.setName);
		registerIfPresent(helper.type,FuncType.TV_CanRename,helper.canRename);
		registerIfPresent(helper.type,FuncType.TV_GetIcon,helper.getIcon);
		registerIfPresent(helper.type,FuncType.TV_GetType,helper.getType);
		registerIfPresent(helper.type,FuncType.TV_GetBaseFont,helper.getBaseFont);
		registerIfPresent(helper.type,FuncType.TV_IsVisible,helper.isVisible);
		registerIfPresent(helper.type,FuncType.TV_IsEnabled,helper.isVisible);
		registerIfPresent(helper.type,FuncType.TV_GetForcedAutoexpand,helper.getForcedAutoexpand);
		registerIfPresent(helper.type,FuncType.TV_IsLeaf,helper.isLeaf);
		registerIfPresent(helper.type,FuncType.TV_GetChildren,helper.getChildren);
		registerIfPresent(helper.type,FuncType.TV_GetParent,helper.getParent);
		registerIfPresent(helper.type,FuncType.CheckDelete,helper.checkDelete);
		registerIfPresent(helper.type,FuncType.GetOtherDeleteObjs,helper.getOtherDeleteObjs);
		registerIfPresent(helper.type,FuncType.GetConflict,helper.getConflict);
		registerIfPresent(helper.type,FuncType.Delete,helper.delete);
		registerIfPresent(helper.type,FuncType.IsAutoDeleteGroup,helper.isAutoDeleteGroup);
		registerIfPresent(helper.type,FuncType.IsVisible,helper.isVisible);
		registerIfPresent(helper.type,FuncType.SetVisible,helper.setVisible);
		registerIfPresent(helper.type,FuncType.GetCompositeRoot,helper.getRootComposite);
		registerIfPresent(helper.type,FuncType.GetNameGenerator,helper.getNameGenerator);
		registerIfPresent(helper.type,FuncType.GetUniqueNameGroup, helper.getNameGroup);
		registerIfPresent(helper.type,FuncType.GetNameFormatRules,helper.getNameFormat);
		registerIfPresent(helper.type,FuncType.IsIndexed,helper.isIndexed);
		registerIfPresent(helper.type,FuncType.IsMovable,helper.isMovable);
	}

	private static <T> void registerIfPresent(Class<T> type,FuncType funcType,EntryPoint.Func<?> func)
	{
		if (func != null)
			register(type,funcType,func);
	}

	/**
	 * All typed overloads end here. The function is stored as a raw Func and cast back to the
	 * right interface when the entry point is built. A repeated (class, slot) pair replaces the
	 * earlier function.
	 */
	public static <T> void register(Class<T> type,FuncType funcType,EntryPoint.Func<?> func)
	{
		s_funcs.put(new Pair<>(type,funcType),func);
	}

	/**
	 * The typed overloads let lambdas bind to Getter, Action or Setter by their parameter count
	 * and return shape. For example, (md,obj) -> md.floors becomes a Getter.
	 */
	public static <T,ReturnT> void register(Class<T> type,FuncType funcType,EntryPoint.Getter<T,ReturnT> getter)
	{
		register(type,funcType,(EntryPoint.Func)getter);
	}

	public static <T,ReturnT,ArgT> void register(Class<T> type,FuncType funcType,EntryPoint.Action<T,ReturnT,ArgT> action)
	{
		register(type,funcType,(EntryPoint.Func)action);
	}

	public static <T,ArgT> void register(Class<T> type,FuncType funcType,EntryPoint.Setter<T,ArgT> setter)
	{
		register(type,funcType,(EntryPoint.Func)setter);
	}

	/**
	 * Wraps the icon in a constant async getter that returns it directly and never invokes the
	 * callback.
	 */
	public static void registerIcon(Class<?> type,Icon icon)
	{
		register(type,FuncType.TV_GetIcon,new ConstantAsyncGetter(icon));
	}

	private static void registerType(Class<?> type,String typeString)
	{
		register(type,FuncType.TV_GetType,new ConstantGetter<>(typeString));
	}

	/**
	 * Looks up by the object's runtime class, so a null object throws NullPointerException.
	 */
	public static <T> EntryPoint<T> get(T obj) { return get(obj.getClass(),obj); }

	public synchronized static <T> EntryPoint<T> get(Class clazz) { return get(clazz,null); }

	private synchronized static <T> EntryPoint<T> get(Class clazz,T obj)
	{
		// A cache hit returns the existing entry point without consulting the tables again.
		EntryPoint<T> ep = s_entryPoints.get(clazz);
		if (ep != null)
			return ep;
		// First we create the TVEntryPoint
		@SuppressWarnings("unchecked") TVEntryPoint<T> tvep = new TVEntryPoint<T>(
			(EntryPoint.Getter) findFunc(clazz,FuncType.TV_GetErrors,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.TV_GetRuntimeErrors,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.TV_GetName,obj),
			(EntryPoint.Setter) findFunc(clazz,FuncType.TV_SetName,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.TV_CanRename,obj),
			(EntryPoint.AsyncGetter) findFunc(clazz,FuncType.TV_GetIcon,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.TV_GetBaseFont,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.TV_IsVisible,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.TV_IsEnabled,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.TV_GetForcedAutoexpand,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.TV_IsLeaf,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.TV_GetChildren,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.TV_GetParent,obj)
			);
		// Then we create the EntryPoint itself
		@SuppressWarnings("unchecked") EntryPoint<T> fep = new EntryPoint<T>(clazz,tvep,
			(EntryPoint.Action) findFunc(clazz,FuncType.CheckDelete,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.GetOtherDeleteObjs,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.GetConflict,obj),
			(EntryPoint.Action) findFunc(clazz,FuncType.Delete,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.IsAutoDeleteGroup,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.IsVisible,obj),
			(EntryPoint.Setter) findFunc(clazz,FuncType.SetVisible,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.GetCompositeRoot,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.GetNameGenerator,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.IsIndexed,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.IsMovable,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.TV_GetType,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.GetUniqueNameGroup,obj),
			(EntryPoint.Getter) findFunc(clazz,FuncType.GetNameFormatRules,obj)
			);
		// Each slot is resolved once, when the entry point is built. Registrations made later for
		// this class or its ancestors do not reach an entry point already in the cache.
		s_entryPoints.put(clazz,fep);
		return fep;
	}

	/**
	 * Avoids allocating until there is something to add. An empty input, which may be an immutable
	 * empty list or set, is replaced by a new deque. A non-empty input is added to in place and
	 * returned.
	 */
	private static Collection<SimError> lazyAdd(Collection<SimError> coll,SimError err)
			{
			if (coll.isEmpty()) coll = new ArrayDeque<>();
			coll.add(err);
			return coll;
			}

	private static <T extends IMerlinObj> EntryPoint.Func<T> findFunc(Class<?> clazz,FuncType funcType,Object obj)
	{
		EntryPoint.Func<T> func = findFuncHelper(clazz,funcType);
		// Falls back to the slot's default, which is null only for a slot with no registered
		// default.
		return (func != null) ? func : s_defaults.get(funcType); // return supplied default if there is no specific one
	}

	/**
	 * Search order is the class itself, then its whole superclass chain recursively, then its own
	 * interfaces in declaration order. For example, a class with no entry whose superclass has one
	 * uses the superclass function, even if one of the class's interfaces also has one. For an
	 * interface, getSuperclass is null, so only it and its super-interfaces are searched.
	 */
	private static <T extends IMerlinObj> EntryPoint.Func<T> findFuncHelper(Class<?> clazz,FuncType funcType)
	{
		if (clazz == null)
			return null;
		EntryPoint.Func func = s_funcs.get(new Pair<>(clazz,funcType));
		if (func != null)
			return func;
		func = findFuncHelper(clazz.getSuperclass(),funcType);
		if (func != null)
			return func;
		for (Class<?> ifaceClass : clazz.getInterfaces())
		{
			func = findFuncHelper(ifaceClass,funcType);
			if (func != null)
				return func;
		}
		return null;
	}

	/**
	 * Returns the cache's value view. Iteration follows creation order, and only this call itself
	 * is synchronized.
	 */
	public synchronized static Collection<EntryPoint> getAll() { return s_entryPoints.values(); }

	/**
	 * Returns the same value for every object, so a value stored here is shared by all objects
	 * that use it.
	 */
	private static class ConstantGetter<T,ReturnT> implements EntryPoint.Getter<T,ReturnT>
	{
		private final ReturnT d_value;
		public ConstantGetter(ReturnT value) { d_value = value; }
		@Override public ReturnT get(EvdatorData md,T obj) { return d_value; }
	}

	/**
	 * Returns the fixed value directly and never invokes the callback.
	 */
	private static class ConstantAsyncGetter <T,ReturnT> implements EntryPoint.AsyncGetter<T,ReturnT>
	{
		private final ReturnT d_value;
		public ConstantAsyncGetter(ReturnT value) { d_value = value; }
		@Override public ReturnT get(EvdatorData md,T obj,Consumer<ReturnT> whenReady) { return d_value; }
	}

	private static class NullSetter<T,ArgT> implements EntryPoint.Setter<T,ArgT>
	{
		@Override public void set(EvdatorData md,T obj,ArgT arg) {}
	}

	/**
	 * Ignores its arguments and returns the value given at construction. For example, null for
	 * CheckDelete means no objection, and false for Delete means nothing was removed.
	 */
	private static class NullAction<T,ReturnT,ArgT> implements EntryPoint.Action<T,ReturnT,ArgT>
	{
		private final ReturnT d_value;
		public NullAction(ReturnT defReturn) { d_value = defReturn; }
		@Override public ReturnT perform(EvdatorData md,T obj,ArgT arg) { return d_value; }
	}

	/**
	 * Builds the manager collection on the first call and caches it per instance. Later calls
	 * return that same collection whatever data, object or view they are given.
	 */
	private abstract static class MVMgrConstructor<T> implements EntryPoint.Action<T,Collection<? extends IMerlinDispMgr<?>>,ModelView>
	{
		private Collection<? extends IMerlinDispMgr<?>> d_managers;
		@Override public Collection<? extends IMerlinDispMgr<?>> perform(EvdatorData md,T obj,ModelView mv)
			{
			if (d_managers != null)
				return d_managers;
			d_managers = create(md,obj,mv);
			return d_managers;
			}
		protected abstract Collection<? extends IMerlinDispMgr<?>> create(EvdatorData md,T obj,ModelView mv);
	}

	/**
	 * The returned getter finds the comparable's root composite through its own entry point. It
	 * flattens that root to the given class and returns the first member that compares equal, or
	 * null when none does.
	 */
	public static <T> EntryPoint.Getter<T,T> getStandardConflictGetter(Class<T> clazz)
	{
		// This is a standard test for an object conflicting with others of the same class within the same domain
		return new EntryPoint.Getter<T,T>() {
			@Override public T get(EvdatorData md, T comparable)
				{
				Collection<T> members = EntryPointFactory.get(comparable).getRootComposite(md,comparable).flatten(clazz);
				for (T conflict : members)
					if (theUtil.equal(comparable,conflict))
						return conflict;
				return null;
				}
			};
	}

	/** Allows checking delete sanity of an operation in which all instances of a class within a composite
	 * root are deleted. EntryPoint.checkDelete is invoked once for each object, and thus can only determine
	 * if that object and its group is being deleted. This function allows us to determine if ALL objects of
	 * an entire type under a particular composite are being deleted.
	 */
	public static <T> boolean deletingAllOfType(EvdatorData vd,Set<? extends IMerlinObj> delObjs,Class<T> type,Composite<? super T> root)
	{
		// Each object of the type under the root counts as deleted if it or any ancestor in the
		// hierarchy is in the set. For example, with objects A and B under groups G1 and G2,
		// deleting G1 and B gives true, while deleting only G1 gives false. A root with no such
		// objects gives true.
		return root.flatten(type).stream().allMatch(obj ->
		{
			for (Object mobj=obj; mobj != null; mobj=vd.hierarchy.getParent(mobj))
				if (delObjs.contains(mobj))
					return true;
			return false;
		});
	}

	/**
	 * A summary error whose message is its count, whose fix text is empty and whose count can be
	 * summed by enclosing composites.
	 */
	public static class CompositeSimError extends SimError
	{
		public final int errorCount;
		public CompositeSimError(Level level,int errorCount,Collection<? extends IMerlinObj> causeObjs)
		{
			// Summaries built without an explicit type are DATA errors.
			this(level,errorCount,causeObjs,Type.DATA);
		}
		public CompositeSimError(Level level,int errorCount,Collection<? extends IMerlinObj> causeObjs, Type type)
		{
			super(level,Integer.toString(errorCount),"",causeObjs, type);
			this.errorCount = errorCount;
		}
	}


	/**
	 * Registers only the camera tour icon. It is called from the static block before the
	 * ICameraObj registrations.
	 */
	static void registerCameraTour()
	{
		EntryPointFactory.registerIcon(CameraTour.class,cameraTourIcon);
	}

	public static <T> EntryPoint.Getter<T,EntryPoint.INameGroup> nameGroup(Function<EvdatorData, ? extends Collection<?>> getter)
	{
		// The group calls the getter again on every use with the data it is given. The one group
		// instance is then handed out as a constant for every object of the type.
		EntryPoint.INameGroup group = d -> getter.apply(d);
		return new EntryPointFactory.ConstantGetter<>(group);
	}
}
