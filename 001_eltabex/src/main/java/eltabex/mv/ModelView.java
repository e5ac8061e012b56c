/*
 * Builds and drives the model editor's render view: scene layers, drawing, navigation and
 * transform tools, snapping grids, visibility filter actions and toolbars, all tied to the
 * mediator's model. The constructor creates scenes, the display manager and the clipping manager
 * first, then draw props, actions, tools and toolbars, and finally selects 3D mode, applies
 * preferences and calls reset. Model changes enter through update(Events), which refreshes draw
 * props before snappers, clipping, displays and UI state. The two IViewMode classes supply
 * cameras, render options, layouts and tool filters. setMainCamera pushes a camera into every
 * scene and notifies CameraChangeListeners.
 */
package eltabex.mv;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.EltaBexSelectionModel;
import eltabex.PyroTaskManager;
import eltabex.domain.Composite;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.ModelImage;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Slice;
import eltabex.domain.particle.Particle;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.ViewPropTask;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.ViewMgr;
import eltabex.domain.view.ViewMode;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.gui.MouseSelectionLogic;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.CompositeComboBox;
import melvotra.util.Sets;
import melvotra.gui.GridBagHelper;
import eltabex.mv.displays.ClippingManager;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.EventResult;
import eltabex.mv.displays.LabelMgr;
import eltabex.mv.gui.EditSnapToGridDlg;
import eltabex.mv.gui.ToolPropertiesDlg;
import eltabex.mv.manip.ManipHook;
import eltabex.mv.manip.TransformMgr;
import eltabex.mv.snappers.CompositeModelGridSnapper;
import eltabex.mv.snappers.IGridSnapper;
import eltabex.mv.snappers.OriginSnapper;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.mv.tools.ADrawTool;
import eltabex.mv.tools.DefaultIsectFilter;
import eltabex.mv.tools.DrawAABoxGeomTool;
import eltabex.mv.tools.DrawAARectangleTool;
import eltabex.mv.tools.DrawDeviceTool;
import eltabex.mv.tools.DrawExtrudedPolyTool;
import eltabex.mv.tools.DrawGridCellTool;
import eltabex.mv.tools.DrawGridGeomTool;
import eltabex.mv.tools.DrawHvacDuctTool;
import eltabex.mv.tools.DrawPlaneGeomTool;
import eltabex.mv.tools.DrawPointTool;
import eltabex.mv.tools.DrawProps;
import eltabex.mv.tools.DrawRoomTool;
import eltabex.mv.tools.DrawToolBridge;
import eltabex.mv.tools.DrawWallGeomTool;
import eltabex.mv.tools.ManipFunc;
import eltabex.mv.tools.ManipulationTool;
import eltabex.mv.tools.MeasureTool;
import eltabex.mv.tools.MeshAutoAxisChooser;
import eltabex.mv.tools.Pyro3DSelector;
import eltabex.mv.tools.PyroToolHooks;
import eltabex.mv.tools.SmokeViewNavigationFunc;
import eltabex.mv.tools.SurfacePainterTool;
import eltabex.mv.tools.SurfacePickerTool;
import eltabex.mv.tools.SwitchingToolFunc;
import eltabex.mv.tools.ToolMeta;
import eltabex.mv.tools.ToolNames;
import eltabex.mv.tools.ToolUtil;
import eltabex.treeview.TVEntryPoints;

import melvotra.animate.IAnimSession;
import melvotra.animate.SwingAnimSession;
import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.search.CollResult;
import melvotra.gui.AbstractComponentListener;
import melvotra.gui.ActionGroup;
import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.DecoratedIcon;
import melvotra.gui.MutuallyExclusiveAction;
import melvotra.gui.SelectableAction;
import melvotra.gui.Utils;
import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.guiAction;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiStatusBar;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.guiUtil;
import melvotra.gui.tool.IDeviceManager;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.gui.RenderPrefs;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.nativebuffered.AxesScene;
import melvotra.scene3d.nativebuffered.BoundsCalculator;
import melvotra.scene3d.nativebuffered.CachedRenderOptions;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.MultiSceneRenderOptions;
import melvotra.scene3d.nativebuffered.Object3D;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.OverlayLayout;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.RenderFile;
import melvotra.scene3d.nativebuffered.RenderPanel;
import melvotra.scene3d.nativebuffered.SceneRenderOptions;
import melvotra.scene3d.nativebuffered.SceneRenderer;
import melvotra.scene3d.nativebuffered.SurfaceProps;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CompositeFunc;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.DragFunc;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.navtools.MultiFunc;
import melvotra.scene3d.navtools.NavtoolUtil;
import melvotra.scene3d.navtools.OrbitFunc;
import melvotra.scene3d.navtools.RoamFunc;
import melvotra.scene3d.navtools.SelectionFunc;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.navtools.ZoomBoxFunc;
import melvotra.scene3d.navtools.ZoomFunc;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.scene3d.tools.IAdvancedTool;
import melvotra.scene3d.tools.IToggleListener;
import melvotra.scene3d.tools.constraint.IConstraintGen;
import melvotra.scene3d.tools.constraint.NoConstraintGen;
import melvotra.scene3d.tools.constraint.OffsetPointConstraint;
import melvotra.scene3d.tools.constraint.WorkingPlaneConstraintGen;
import melvotra.scene3d.tools.popupmenu.CameraMenuBuilder;
import melvotra.scene3d.tools.popupmenu.IPopupMenuBuilder;
import melvotra.scene3d.tools.popupmenu.SnapConstraintMenuBuilder;
import melvotra.scene3d.tools.transform.MirrorTool;
import melvotra.scene3d.tools.transform.RotateTool;
import melvotra.scene3d.tools.transform.TranslateTool;
import melvotra.units.UnitDouble;
import melvotra.util.CompositeTask;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.Task;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

/** The main selection and manipulation view for the Model Editor in EltaBex.
  * It offers a 3D mode with a perspective camera and a 2D mode with
  * orthographic cameras, the latter used for drawing on a sketch grid. */
public class ModelView implements ColorChangedListener, IEventObserver,
								  IToolController
{
	/**
	 * Field of view used to build the shared perspective camera s_perspCam; it is read in degrees
	 * when that camera is created.
	 */
	public static final UnitDouble DEFAULT_FOV = 
									new UnitDouble(45, NonSI.DEGREE_ANGLE);

	/**
	 * Snapper ids used by setActiveSnapper, SelectGridAction and getCurrentSnapper.
	 * getSnappingName and setActiveSnapper treat any other int as SNAPPER_MODEL_GRIDS.
	 */
	public static final int SNAPPER_NONE        = 0;
	public static final int SNAPPER_SKETCH_GRID = 1;
	public static final int SNAPPER_MODEL_GRIDS = 2;

	/**
	 * Visibility filters shown on the filter toolbar, in declaration order. The constructor turns
	 * each one into a FilterAction and inserts a null separator before any filter with startGroup
	 * set, unless it is the first. getFilterProps and setViewFilters rely on the non-null entries
	 * of d_filterActions lining up one-to-one with values(), so reordering or adding constants
	 * changes what saved ModelViewFilterProps mean.
	 */
	public static enum Filter {
		/**
		 * First constant, so no separator is inserted before it even though startGroup is true.
		 * isFDSPreviewEnabled depends on this entry sitting at index 0 of d_filterActions.
		 */
		FDSPREVIEW( true,  mv -> mv.new FDSPreviewAction() ),
		OBSTRUCTIONS(false,mv -> mv.new FilterAction<>( Intl.intl("Show Obstructions"),
							TVEntryPoints.ModelObjEP.ABLOCK_ICON,
							IObstruction.class,
							true) ),
		HOLES(       false,mv -> mv.new FilterAction<>( Intl.intl("Show Holes"), 
							TVEntryPoints.ModelObjEP.AHOLE_ICON,
							IHole.class,
							true) ),
		VENTS(       false,mv -> mv.new FilterAction<>( Intl.intl("Show Vents"), 
							TVEntryPoints.ModelObjEP.VENT_ICON,
							Vent.class,
							true) ),
		INIT(        false,mv -> mv.new FilterAction<>( Intl.intl("Show Init Regions"), 
							TVEntryPoints.ModelObjEP.INIT_REGION_ICON,
							InitRegion.class,
							true) ),
		PARTCLOUDS(  false,mv -> mv.new FilterAction<>( Intl.intl("Show Particle Clouds"), 
							TVEntryPoints.ModelObjEP.PART_CLOUD_ICON,
							PartCloud.class,
							true) ),
		DEVICES(     false,mv -> mv.new FilterAction<>( Intl.intl("Show Devices"), 
							PyroGuiUtil.loadEltaBexIcon("sprk3.gif"),
							IDevice.class,
							true) ),
		HVAC(        false,mv -> mv.new FilterAction<>( Intl.intl("Show HVAC Components"), 
							PyroGuiUtil.loadEltaBexIcon("hvac_fan16.png"),
							IHvacGeomComp.class,
							true) ),
		ZONES(       true, mv -> mv.new FilterAction<>( Intl.intl("Show Zones"), 
							PyroGuiUtil.loadEltaBexIcon("zones16.png"),
							Zone.class,
							false) ),
		STATISTICS(  false,mv -> mv.new FilterAction<>( Intl.intl("Show Statistics Regions"), 
							PyroGuiUtil.loadEltaBexIcon("stat16.png"),
							IMeasurementStat.class,
							false) ),
		SLICES(      false,mv -> mv.new FilterAction<>( Intl.intl("Show Slices"), 
							PyroGuiUtil.loadEltaBexIcon("slices16.png"),
							Slice.class,
							true) ),
		LABELS(      true, mv -> mv.new FilterAction<>( Intl.intl("Show Labels"), 
							Intl.intl("LBL"),
							LabelMgr.Filter.class,
							true) ),
		CAD(         false,mv -> mv.new FilterAction<>( Intl.intl("Show Imported CAD Lines"), 
							Intl.intl("CAD"),
							GenericGeomSrc.class,
							true) ),
		BGIMAGES(    false,mv -> mv.new FilterAction<>( Intl.intl("Show Background Images"), 
							PyroGuiUtil.loadEltaBexIcon("ConfigureBackgroundImage16.gif"),
							ModelImage.class,
							true) ),
		/**
		 * The only constant with a custom show predicate and an event tester. While shown, the
		 * registered predicate is true only for camera states whose parent is not the active view.
		 * The tester makes the filter re-evaluate when the active view changes, a view's camera
		 * property changes, or any CameraState is modified.
		 */
		CAMERAS(     true, mv -> mv.new FilterAction<>( Intl.intl("Show Cameras"), 
							 TVEntryPoints.CameraStateEP.ICON,
							 CameraState.class,
							 Predicates.<CameraState>alwaysFalse(),
							 cs -> mv.d_mediator.getViews().getActiveView() != cs.getParent(),
							 events -> events.getEvents(ViewMgr.class).hasChangedObjs(ViewMgr.EVT_ACTIVE_VIEW) ||
							 		   events.getEvents(eltabex.domain.view.View.class).hasChangedObjs(eltabex.domain.view.View.PROP_CAMERA) ||
							 		   events.getEvents(CameraState.class).isModified(),
							 false) ),
		;

		/**
		 * When true, a separator goes before this filter on the toolbar. For the current constants
		 * that puts separators before ZONES, LABELS and CAMERAS, so d_filterActions holds 15
		 * actions and 3 nulls.
		 */
		public final boolean startGroup;
		/**
		 * Factory called once per ModelView in the constructor. It needs the ModelView instance
		 * because FilterAction is an inner class that registers with that view's display filter.
		 */
		public final Function<ModelView,FilterAction<?>> action;

		Filter(boolean startGroup, Function<ModelView,FilterAction<?>> action) {
			this.startGroup = startGroup;
			this.action = action;
		}
	}

	//scenes
   private final AxesScene d_axes = new AxesScene();
	/**
	 * Background fill layer. updateColors sets its colour, and both view modes place it first
	 * inside the gamma panel so it is drawn before any scene.
	 */
	private final ClearableBackground d_colorLayer = 
														new ClearableBackground(true,true);
	private final ModelScene d_backgroundScene = new ModelScene();
	private final ModelScene d_gridScene       = new ModelScene();
	private final ModelScene d_originScene     = new ModelScene();

	/**
	 * Model geometry split across five scenes. Display managers fill them, the clipping manager
	 * works on them, and both layouts render them together.
	 */
	private final GeomScenes d_mainScenes   = new GeomScenes();
	private final ModelScene d_manipScene   = new ModelScene();
	/**
	 * Parallel scene set for objects being moved, rotated or mirrored. It is filled by the second
	 * DisplayManager handed to TransformMgr and is rendered alongside the main scenes.
	 */
	private final GeomScenes d_xformScenes  = new GeomScenes();
	/**
	 * Scene for manipulator and transform-tool geometry. Both layouts draw it after the depth
	 * clear, so it is never hidden behind the model.
	 */
	private final ModelScene d_manipToolScene   = new ModelScene();
	/**
	 * Overlay renderer that updateCurrentTool clears and refills with the current CursorTool.
	 * initLayouts adds it last to the main layout, so cursor guides draw on top of everything
	 * else.
	 */
	private final SceneRenderer d_toolLayer = new SceneRenderer();

	private final RenderComponent d_renderComp;
	private final RenderFile d_renderFile;
   private final View d_mainView;

	private final MouseSelectionLogic d_selLogic;

	private final ClippingManager d_clipMgr;

	private final SwingAnimSession d_animSession = new SwingAnimSession();
	private final PyroMod d_mediator;
	private final EltaBexColors d_colors;

	/**
	 * Groups the clipped scene, its caps and patches, and the unclipped scenes so they can share
	 * draw options and a camera. excludedNoClip is the one scene that getBounds can leave out, so
	 * its contents never affect camera resets or fills that pass useExcluded=false.
	 */
	private static class GeomScenes {
		public final ModelScene scene   = new ModelScene(); //main scene without clipping
		public final ModelScene caps    = new ModelScene(); //caps of clipped objects
		public final ModelScene patch   = new ModelScene(); //clip patches
		public final ModelScene noclip  = new ModelScene(); //includes no-clip geom
		public final ModelScene excludedNoClip = new ModelScene(); //includes no-clip geom excl. from scene bounds

		/**
		 * caps is given the main scene options rather than the patch options. Both unclipped
		 * scenes share the no-clip options.
		 */
		public void setDrawProps(SceneRenderOptions sceneOpts, SceneRenderOptions patchOpts, 
									SceneRenderOptions noclipOpts) 
		{
			scene.setDrawProps(sceneOpts);
			patch.setDrawProps(patchOpts);
			caps.setDrawProps(sceneOpts);
			noclip.setDrawProps(noclipOpts);
			excludedNoClip.setDrawProps(noclipOpts);
		}

		public Collection<ModelScene> getRenderScenes() {
			List<ModelScene> scenes = new ArrayList<>();
			getRenderScenes(scenes);
			return scenes;
		}

		/**
		 * Appends in draw order: patches, then caps, then the main scene, then the two unclipped
		 * scenes. Both view layouts and updatePrefs depend on this order.
		 */
		public void getRenderScenes(Collection<? super ModelScene> scenes) {
			scenes.add(patch);  //render patches behind
			scenes.add(caps);   //then caps
			scenes.add(scene);  //then scene
			scenes.add(noclip);
			scenes.add(excludedNoClip);
		}

		public Camera getCamera() {
			return scene.getCamera();
		}

		/**
		 * Only the main scene keeps the camera object it is passed; every other scene gets its own
		 * copy from createCopyCam. Callers that read the camera back go through getCamera, which
		 * returns the main scene's camera.
		 */
		public void setCamera(Camera camera) {
			scene.setCamera(camera);
			caps.setCamera(camera.createCopyCam());
			patch.setCamera(camera.createCopyCam());
			noclip.setCamera(camera.createCopyCam());
			excludedNoClip.setCamera(camera.createCopyCam());
		}

	   /**
	    * With useExcluded=false the bounds cover only the four regular scenes. resetCurrentCamera
	    * and fillCamera pass false; the constructor's first-resize reset and the 3D view buttons
	    * pass true.
	    */
	   public void getBounds(BoundsCalculator bc, boolean useExcluded) {
			bc.add(scene);
			bc.add(caps);
			bc.add(patch);
			bc.add(noclip);
			if (useExcluded)
				bc.add(excludedNoClip);
		}
	}

	//grid snapping
	private final OriginSnapper d_origin = new OriginSnapper();
	/**
	 * Created with the preference DefaultSnapSpacing and registered with the mediator's geometry
	 * locator. It is the starting snapper, and only while it is current is d_editGridSizeAction
	 * enabled.
	 */
	private final SnapToGrid d_sketchGrid;
	private final CompositeModelGridSnapper d_modelGridSnapper;
	/**
	 * Null means snapping is off. It only ever holds d_sketchGrid or d_modelGridSnapper, and it is
	 * changed only through setActiveSnapper.
	 */
	private IGridSnapper d_currentSnapper;
	private final BooleanAction d_showGridDivsAction,
						 	    d_showGridBoundaryAction,
						 	    d_showGridOutlinesAction,
						 	    d_showGuidesAction,
						 	    d_showPointerAction;
	private final EditSnapSize d_editGridSizeAction;
	private final BooleanAction d_showOriginAction,
								d_useSVNavAction;
	private final ResetToAllObjectsAction d_resetToAllAction;
	private final ResetToSelectedObjectsAction d_resetToSelectedAction;
	private final FillViewAction d_fillViewAction;
	private final ShowSolidOutlinesAction d_solidOutlinesAction;
	private final ShowRealisticAction d_realisticAction;
	private final ShowRealisticOutlinesAction d_realisticOutlinesAction;
	private final UseWireframeAction d_wireframeAction;
	private final UseWireframeAction d_solidAction;
	private final CutHolesAction d_cutHolesAction;
	private final MutuallyExclusiveAction d_noSnapperAction,
		  								  d_sketchGridAction,
									  	  d_modelGridsAction;
	/**
	 * d_filterActions may hold null entries as toolbar separators; the other two arrays never do.
	 * The two clip entries are always accessed by index: 0 enables section boxes and 1 shows them.
	 */
	private final FilterActionInfo[] d_clipFilterActions,
									 d_filterActions, 
									 d_gridFilterActions;

	//gui
	private JPanel d_3DPanel;
	private JPanel d_3DTopPanel;
	private final JToolBar d_viewOptionsToolbar;
	private final JToolBar d_editClipPlanesToolbar;
	private final JToolBar d_groupToolbar;
	private final JToolBar d_editToolbar;
	private final JToolBar d_createToolbar;
	private final JToolBar d_filterToolbar;

	private final guiStatusBar d_statusBar;
	private final guiLabel d_statusSelection;
	private final guiStatusMessage d_statusMessage;
	private final CompositeComboBox<IModelObj> d_groupBox;
	private final guiComboBox<Action> d_appearanceBox;

	//tool manager and tool properties action
	private final ToolManager d_tools;
	private final ToolPropsAction d_toolPropsAction;

	//picking
	private final GeomPicker d_snapper;

	//manip tool handling
	private final ManipHook d_manipListener;
	private final GeomPicker d_manipSnapper;
	private final TransformMgr d_xformMgr;

	//cursor tools
	private final NavToolInfo d_orbitTool, d_modGameRoamTool,
							  d_dragTool, d_zoomTool, d_zoomBoxTool;

	//ad-hoc drawing tools
	private final DrawToolBridge d_drawToolBridge;
	private final ADrawTool d_newSlabObstTool;
	private final ADrawTool d_newSlabHoleTool;
	private final ADrawTool d_newWallObstTool;
	private final ADrawTool d_newWallHoleTool;
	private final ADrawTool d_newGridObstTool;
	private final ADrawTool d_newGridHoleTool;
	private final ADrawTool d_gridSplitterTool;
	private final ADrawTool d_newRoomTool;
	private final ADrawTool d_newVentTool;
	private final ADrawTool d_newZoneTool;
	private final ADrawTool d_newPartCloudTool;
	private final ADrawTool d_newPartLocTool;
	private final ADrawTool d_newDevcTool;
	private final ADrawTool d_newInitTool;
	private final ADrawTool d_newGridTool;
	private final ADrawTool d_draw3dSliceTool;
	private final ADrawTool d_drawPlanarSliceTool;
	private final ADrawTool d_newHvacNodeTool;
	private final ADrawTool d_newHvacDuctTool;
	private final SurfacePainterTool d_surfPainterTool;
	private final SurfacePickerTool d_surfPickerTool;
	private final MeasureTool d_measureTool;

	/**
	 * The 3D and 2D select tools are both registered under ToolNames.SELECT and both carry
	 * NavTool.SELECT. Each view mode's tool filter rejects the other one, so only one of them is
	 * visible or restorable at a time.
	 */
	private final NavToolInfo d_manipTool3D;
	private final NavToolInfo d_manipTool2D;

	//tools for translate, rotate, mirror
	private final TranslateTool d_translateTool;
	private final RotateTool d_rotateTool;
	private final MirrorTool d_mirrorTool;

	//draw props
	private final DrawProps d_paintProps;
	private final DrawProps d_wallProps;
	private final DrawProps d_holeProps;
	private final DrawProps d_gridProps;
	private final DrawProps d_blockProps;
	private final DrawProps d_pointProps;
	private final DrawProps d_partLocProps;
	private final DrawProps d_slabProps;
	private final DrawProps d_ventProps;
	private final DrawProps d_devcProps;
	private final DrawProps d_hvacNodeProps;
	private final DrawProps d_hvacDuctProps;
	/**
	 * Every DrawProps this view owns. update(Events) refreshes each entry before any other
	 * processing; a new DrawProps field that is not added here will not see model events.
	 */
	private final DrawProps[] d_allProps;

	//view modes
	private final ViewMode3D d_mode3d;
	private final ViewMode2D d_mode2d;
	/**
	 * Null only until the constructor's setMode call. Methods such as getCurrentRenderOptions,
	 * initLayouts and createGridFilterToolbar dereference it and must not run before that call.
	 */
	private IViewMode d_currViewMode;

	//draw props for native renderer
	private final PyroNativeProps d_nDrawProps;

	//draw props for generically rendered objects
	private final PyroDrawProps d_drawProps;

	//camera handling
	private final ViewModifiedListener d_cameraModifiedListener;
	/**
	 * Insertion-ordered and compared by identity, so setMainCamera notifies listeners in the order
	 * they were added, and the same instance is never registered twice.
	 */
	private Set<CameraChangeListener> d_cameraChangeListeners;

	/**
	 * Assigned in initDisplayManagers. d_drawProps reads it lazily through a lambda, so the lambda
	 * may be built before this field is set.
	 */
	private DisplayManager d_dispMgr;

	/**
	 * Order matters throughout: the display manager must exist before the clipping manager,
	 * ManipHook, the grid snapper and any FilterAction, because each reads d_dispMgr; the tools
	 * must exist before the toolbars; the toolbars must exist before setMode, which places them;
	 * and setMode must run before updatePrefs, which reads the current view mode.
	 */
	@SuppressWarnings("this-escape")
	public ModelView(PyroMod mediator, EltaBexColors colors) {
		d_mediator = mediator;
		d_colors = colors;
		// The render component starts with surface properties taken from the current preferences.
		// The screenshot RenderFile and the main View are both built on that component.
		SurfaceProps sprops = RenderPrefs.getDefaultSurfaceProps(PyroPrefs.instance());
 	   d_renderComp = new RenderComponent(sprops);
 	   d_renderFile = new RenderFile(d_renderComp);
 	   d_mainView = new View(d_renderComp, d_mainScenes.scene);

		d_3DPanel = new JPanel(new BorderLayout());
		d_3DTopPanel = new JPanel(new BorderLayout());
		
		d_3DTopPanel.add(d_renderComp, BorderLayout.CENTER);
		d_3DPanel.add(d_3DTopPanel, BorderLayout.CENTER);
		boolean cutHoles = PyroPrefs.getBoolean(PyroPrefs.PREF_CUT_HOLES);
		// isWireframe is passed as a per-object callback, so wireframe drawing follows the current
		// view mode's options and each object's outline flag.
		d_nDrawProps  = new PyroNativeProps(this::isWireframe);
		// The grid supplier is a lambda because d_dispMgr is assigned only two lines further down.
		// Geometry that merges meshes receives the display manager's merged grids.
		d_drawProps = new PyroDrawProps(d_nDrawProps, () -> d_dispMgr.getMergedGrids());
	   d_drawProps.setCutHoles(cutHoles);

		d_mode2d = new ViewMode2D(this);
		d_mode3d = new ViewMode3D(this);
		d_currViewMode = null;

	   // Must run before the ClippingManager line below, which reads d_dispMgr.d_dispFilter.
	   initDisplayManagers();
	   d_clipMgr = new ClippingManager(mediator, this, d_dispMgr.d_dispFilter);

		d_cameraChangeListeners = new LinkedIdentityHashSet<>();
		d_cameraModifiedListener = new ViewModifiedListener();

		//initialize picking
		var pickRoot = new PyroPickRoot(d_mediator, this);
		// Two pickers share one pick root and view. The manipulation picker has occlusion
		// filtering turned off, while the selection picker keeps the default.
		d_snapper = new GeomPicker(pickRoot, d_mainView);
		d_manipSnapper = new GeomPicker(pickRoot, d_mainView);
		d_manipSnapper.setOcclusionFilteringEnabled(false);
		d_selLogic = new MouseSelectionLogic(d_mediator, d_renderComp);

		//manip tool
		d_manipListener = new ManipHook(d_mediator, this, d_dispMgr, d_manipToolScene, d_dispMgr.d_dispFilter);

		d_paintProps = new DrawProps(d_mediator);
		d_wallProps = new DrawProps(d_mediator);
		d_holeProps = new DrawProps(d_mediator);
		d_gridProps = new DrawProps(d_mediator);
		d_blockProps = new DrawProps(d_mediator);
		d_partLocProps = new DrawProps(d_mediator);
		// Particle-location drawing starts with a constant droplet count of 1.
		d_partLocProps.set(DrawProps.DROP_COUNT, new PartCloud.ConstDropletCount(1));
		d_slabProps = new DrawProps(d_mediator);
		d_ventProps = new DrawProps(d_mediator);
		d_devcProps = new DrawProps(d_mediator);
		d_pointProps = new DrawProps(d_mediator);
		d_hvacNodeProps = new DrawProps(d_mediator);
		d_hvacDuctProps = new DrawProps(d_mediator);

		// Lists every DrawProps field, including d_partLocProps, so update(Events) refreshes all
		// of them.
		d_allProps = new DrawProps[] { d_paintProps, d_wallProps,
									   d_holeProps, d_gridProps,
									   d_blockProps, d_slabProps, 
									   d_ventProps, d_devcProps,
									   d_pointProps, d_hvacNodeProps,
									   d_hvacDuctProps,
									   d_partLocProps,
									};

		//initialize grid actions
		d_sketchGrid = new SnapToGrid(d_mainView, PyroPrefs.getDouble(PyroPrefs.DefaultSnapSpacing));

		// The model grid snapper is built on the display manager's grid display manager. The three
		// snappers are added to the geometry locator so they take part in geometry searches.
		d_modelGridSnapper = new CompositeModelGridSnapper(d_dispMgr.d_gridDispMan);
		d_currentSnapper = d_sketchGrid;
		d_mediator.getGeomLocator().add(d_modelGridSnapper);
		d_mediator.getGeomLocator().add(d_sketchGrid);
		d_mediator.getGeomLocator().add(d_origin);
	
		// Mesh visibility actions start from stored preferences and are written back by
		// savePreferences. They register filters on the GridVis marker types, which
		// setViewFilterState also uses for Grid.
		d_showGridDivsAction = new FilterAction<>(Intl.intl("Show Mesh Divisions"),
									PyroGuiUtil.loadEltaBexIcon("gridlines16.png"),
									GridVis.Divisions.class,
									PyroPrefs.ShowGridProp);
		d_showGridBoundaryAction = new FilterAction<>(Intl.intl("Show Mesh Boundaries"),
									PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif"),
									GridVis.Boundary.class,
									PyroPrefs.ShowBoundaryProp);
		d_showGridOutlinesAction = new FilterAction<>(Intl.intl("Show Mesh Outlines"),
									PyroGuiUtil.loadEltaBexIcon("boundary16.gif"),
									GridVis.Outline.class,
									PyroPrefs.ShowBoundaryLinesProp);
		// These actions take their start state from preferences, and savePreferences writes their
		// state back.
		d_showGuidesAction = new ShowGuidesAction(PyroPrefs.getBoolean(PyroPrefs.ShowGuidesProp));
		
		
		d_showPointerAction = new ShowSystemMouseAction(PyroPrefs.getBoolean(PyroPrefs.ShowSystemMouseProp));
		d_editGridSizeAction = new EditSnapSize();
		d_showOriginAction = new ShowOriginAction(PyroPrefs.getBoolean(PyroPrefs.ShowOriginProp));
		d_useSVNavAction = new UseSVNavigationAction(PyroPrefs.getBoolean(PyroPrefs.UseSVNavProp));
		d_resetToAllAction = new ResetToAllObjectsAction();
		d_resetToSelectedAction = new ResetToSelectedObjectsAction();
		d_fillViewAction = new FillViewAction();
		d_solidOutlinesAction = new ShowSolidOutlinesAction(false);
		d_realisticAction = new ShowRealisticAction(false);
		d_realisticOutlinesAction = new ShowRealisticOutlinesAction(false);
		d_wireframeAction = new UseWireframeAction(Intl.intl("Wireframe Rendering"),
												   Intl.intl("Show Object Outlines Only"),
												   false,
												   "eltabex/icons/wireframe.png",
												   true);
		d_solidAction = new UseWireframeAction(Intl.intl("Solid Rendering"),
											   Intl.intl("Show Objects as Solids"),
											   true,
											   "eltabex/icons/solid.png",
											   false);
		// The three snapper actions join one ActionGroup, so selecting one deselects the others.
		// The sketch grid action starts selected, which matches d_currentSnapper's initial value.
		d_noSnapperAction = new SelectGridAction(SNAPPER_NONE, false);
		d_sketchGridAction = new SelectGridAction(SNAPPER_SKETCH_GRID, true);
		d_modelGridsAction = new SelectGridAction(SNAPPER_MODEL_GRIDS, false);
		ActionGroup gridGroup = new ActionGroup();
		gridGroup.add(d_noSnapperAction);
		gridGroup.add(d_sketchGridAction);
		gridGroup.add(d_modelGridsAction);

		d_cutHolesAction = new CutHolesAction();

		//initialize filter actions
		List<FilterActionInfo> filters = new ArrayList<>();
		// Builds d_filterActions from the Filter enum. A null separator is added before each
		// startGroup filter except when the list is still empty, so FDSPREVIEW at index 0 never
		// gets one.
		for (Filter filter: Filter.values()) {
			if (!filters.isEmpty() && filter.startGroup)
				filters.add(null); //separator
			filters.add(new FilterActionInfo(filter.action.apply(this)));
		}
		d_filterActions = filters.toArray(new FilterActionInfo[0]);

		// The three mesh visibility actions are kept apart from d_filterActions; each view mode's
		// initGridFilterToolbar places the ones it wants.
		d_gridFilterActions = new FilterActionInfo[] { new FilterActionInfo(d_showGridDivsAction),
		 				   				 		new FilterActionInfo(d_showGridBoundaryAction),
										   		new FilterActionInfo(d_showGridOutlinesAction) };

		// Entry 0 switches section-box clipping on and off through a marker type. Entry 1 shows
		// only the section boxes whose parent is the active view, and re-evaluates when the active
		// view changes.
		d_clipFilterActions = new FilterActionInfo[] {
										   		new FilterActionInfo(new FilterAction<>(Intl.intl("Enable Section Boxes"),
																						(Icon)null,
																						ClippingManager.EnableClipping.class,
																						true)),
										   		new FilterActionInfo(new FilterAction<>(Intl.intl("Show Section Boxes"),
																						(Icon)null,
																						SectionBox.class,
																						Predicates.<SectionBox>alwaysFalse(),
																						sbox -> d_mediator.getViews().getActiveView() == sbox.getParent(),
																						events -> events.getEvents(ViewMgr.class).hasChangedObjs(ViewMgr.EVT_ACTIVE_VIEW),
																						true))
		};

		// Accelerators are set after construction because the FilterAction constructors do not
		// take them. getEnableSectionBoxesAction and getShowSectionBoxesAction return these same
		// entries 0 and 1.
		d_clipFilterActions[0].action.putValue(Action.ACCELERATOR_KEY, Accelerators.ENABLE_SECTION_BOXES);
		d_clipFilterActions[1].action.putValue(Action.ACCELERATOR_KEY, Accelerators.SHOW_SECTION_BOXES);

		//status bar
	   d_statusBar = new guiStatusBar();
		d_statusMessage = new guiStatusMessage();
		d_statusBar.setStatusMessage(d_statusMessage);
		d_statusSelection = new guiLabel("");
		d_statusBar.addNextPane(d_statusSelection,0);
		// Pane 1 is the selection-count label. It starts hidden, and update(Events) shows it only
		// while the selection is non-empty.
		d_statusBar.togglePane(1,false);

		//group box
		d_groupBox = new CompositeComboBox<>(d_mediator.getObstructions());
		d_groupBox.setLightWeightPopupEnabled(false);
		d_groupBox.setToolTipText(Intl.intl("Change the group that new objects are added to"));

		//appearance box
		d_appearanceBox = new guiComboBox<>(new Action[] { 
												d_wireframeAction,
												d_solidAction,
												d_solidOutlinesAction,
												d_realisticAction,
												d_realisticOutlinesAction,
										});
		d_appearanceBox.setRenderer(new guiUtil.ActionCellRenderer());
		d_appearanceBox.setToolTipText(Intl.intl("Change how the model is rendered"));
		// Each combo entry is itself an Action, so choosing an item runs that action directly
		// against the current view mode's render options.
		d_appearanceBox.addActionListener(e -> d_appearanceBox.getSelectedItem().actionPerformed(e));

		// The tool manager is tied to the render component, and DrawToolBridge is built from it.
		d_tools = new ToolManager(getRenderComponent());
		d_drawToolBridge = new DrawToolBridge(d_mediator, this, d_dispMgr, d_tools);
		d_toolPropsAction = new ToolPropsAction();

		// Menu builder that adds only a colour submenu. Hole tools use it, and mesh tools share
		// the same instance.
		IPopupMenuBuilder holeMenuBuilder = (tool, menuBuilder) -> {
			menuBuilder.addSeparator();

			ToolUtil.addColorSubmenu(d_mediator, getProps(tool), menuBuilder);
			menuBuilder.addSeparator();
		};

		IPopupMenuBuilder gridMenuBuilder = holeMenuBuilder;

		// Obstruction and vent builders differ only in the surface filter handed to the surface
		// submenu.
		IPopupMenuBuilder obstMenuBuilder = (tool, menuBuilder) -> {
			//add surface selection
			menuBuilder.addSeparator();

			//same draw props stuff as holes
			ToolUtil.addSurfSubmenu(d_mediator,getProps(tool), Obstruction.getSurfaceFilter(),menuBuilder);
			ToolUtil.addColorSubmenu(d_mediator, getProps(tool),menuBuilder);
			menuBuilder.addSeparator();
		};

		IPopupMenuBuilder ventMenuBuilder = (tool, menuBuilder) -> {
			//add surface selection
			menuBuilder.addSeparator();

			//same draw props stuff as holes
			ToolUtil.addSurfSubmenu(d_mediator, getProps(tool), Vent.getSurfaceFilter(),menuBuilder);
			ToolUtil.addColorSubmenu(d_mediator, getProps(tool),menuBuilder);
			menuBuilder.addSeparator();
		};

		//adhoc draw tools
		d_newGridTool = new DrawGridGeomTool(this, d_gridProps);
		// Each drawing tool is given the DrawProps that applyFloorToProps seeds from the active
		// floor, an appearance menu builder, and a ToolMeta naming the object type it creates.
		// ToolPropsAction reads that ToolMeta to decide which properties to show.
		d_newGridTool.setMenuBuilder(PyroToolHooks.Menu.APPEARANCE,gridMenuBuilder);
		d_tools.addTool(d_newGridTool, ToolNames.NEW_MESH,
										Intl.intl("Draw a Mesh"),
										PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif"),
										true,
										new ToolMeta(true, DrawProps.ObjType.MESH)
				);

		d_newWallObstTool = new DrawWallGeomTool(this, d_wallProps);
		d_newWallObstTool.setMenuBuilder(PyroToolHooks.Menu.APPEARANCE, obstMenuBuilder);
		d_tools.addTool(d_newWallObstTool, ToolNames.NEW_WALL,
										Intl.intl("Draw a Wall Obstruction"),
										PyroGuiUtil.loadEltaBexIcon("block16_2.gif"),
										true,
										new ToolMeta(true, DrawProps.ObjType.OBSTRUCTION)
				);
		d_newWallHoleTool = new DrawWallGeomTool(this, d_holeProps);
		d_newWallHoleTool.setMenuBuilder(PyroToolHooks.Menu.APPEARANCE, holeMenuBuilder);
		d_tools.addTool(d_newWallHoleTool, ToolNames.NEW_WALL_HOLE,
										Intl.intl("Draw a Wall Hole"),
										PyroGuiUtil.loadEltaBexIcon("wall_hole16.png"),
										true,
										new ToolMeta(true, DrawProps.ObjType.HOLE)
				);
		d_newGridObstTool = new DrawGridCellTool(this, d_blockProps);
		d_newGridObstTool.setMenuBuilder(PyroToolHooks.Menu.APPEARANCE, obstMenuBuilder);
		d_tools.addTool(d_newGridObstTool, ToolNames.NEW_BLOCK,
										Intl.intl("Draw a Block Obstruction"),
										PyroGuiUtil.loadEltaBexIcon("cube16.png"),
										true,
										new ToolMeta(true, DrawProps.ObjType.OBSTRUCTION)
				);
		// Block holes, particle clouds, init regions, 3D slices, planar slices and the measure
		// tool all use d_blockProps, so these tools share their location and height settings.
		d_newGridHoleTool = new DrawGridCellTool(this, d_blockProps);
		d_newGridHoleTool.setMenuBuilder(PyroToolHooks.Menu.APPEARANCE, holeMenuBuilder);
		d_tools.addTool(d_newGridHoleTool, ToolNames.NEW_BLOCK_HOLE,
										Intl.intl("Draw a Block Hole"),
										PyroGuiUtil.loadEltaBexIcon("hole16.gif"),
										true,
										new ToolMeta(true, DrawProps.ObjType.HOLE)
				);
		d_newSlabObstTool = new DrawExtrudedPolyTool(this, d_slabProps);
		d_newSlabObstTool.setMenuBuilder(PyroToolHooks.Menu.APPEARANCE, obstMenuBuilder);
		d_tools.addTool(d_newSlabObstTool, ToolNames.NEW_SLAB,
										Intl.intl("Draw a Slab Obstruction"),
										PyroGuiUtil.loadEltaBexIcon("floor16.png"),
										true,
										new ToolMeta(true, DrawProps.ObjType.OBSTRUCTION)
				);

		d_newSlabHoleTool = new DrawExtrudedPolyTool(this, d_slabProps);
		d_newSlabHoleTool.setMenuBuilder(PyroToolHooks.Menu.APPEARANCE, holeMenuBuilder);
		d_tools.addTool(d_newSlabHoleTool, ToolNames.NEW_SLAB_HOLE,
										Intl.intl("Draw a Slab Hole"),
										PyroGuiUtil.loadEltaBexIcon("floor_hole.png"),
										true,
										new ToolMeta(true, DrawProps.ObjType.HOLE)
				);
		d_newRoomTool = new DrawRoomTool(this, d_wallProps);
		d_newRoomTool.setMenuBuilder(PyroToolHooks.Menu.APPEARANCE,obstMenuBuilder);
		d_tools.addTool(d_newRoomTool,ToolNames.NEW_ROOM,
										Intl.intl("Draw a Room"),
										PyroGuiUtil.loadEltaBexIcon("room16_2.png"),
										true,
										new ToolMeta(true,DrawProps.ObjType.OBSTRUCTION)
		);
		d_newZoneTool = new DrawPointTool(this, d_pointProps);
		// Point tools with no automatic constraint default to "Lock Z to drawing plane", the first
		// entry initPointTool builds.
		initPointTool(d_newZoneTool,null,null);
		d_tools.addTool(d_newZoneTool, ToolNames.NEW_ZONE,
										Intl.intl("Draw a Zone"),
										PyroGuiUtil.loadEltaBexIcon("zones16.png"),
										true,
										new ToolMeta(true, DrawProps.ObjType.ZONE)
				);
		d_newVentTool = new DrawAARectangleTool(this, d_ventProps);
		d_newVentTool.setMenuBuilder(PyroToolHooks.Menu.APPEARANCE, ventMenuBuilder);
		{
			// Vent snapping accepts only intersections that come from a face and are not
			// calculated, checked in a filtered two-pass snap.
			DefaultIsectFilter drawVentFilter = DrawAARectangleTool.getDefaultFilter();
			drawVentFilter.geomType = (o,t) -> t.fromFace && !t.isCalculated;
			d_newVentTool.setSnapInfo(SnapMode.FILTERED_TWO_PASS, drawVentFilter);
			d_tools.addTool(d_newVentTool, ToolNames.NEW_VENT,
											Intl.intl("Draw a Vent"),
											PyroGuiUtil.loadEltaBexIcon("vent16.gif"),
											true,
											new ToolMeta(true, DrawProps.ObjType.VENT)
					);
		}
		// The particle cloud and particle location tools start disabled further down in the
		// constructor when the model has no particles; updateParticleOpts keeps them in step
		// afterwards.
		d_newPartCloudTool = new DrawAABoxGeomTool(this, d_blockProps);
		d_tools.addTool(d_newPartCloudTool, ToolNames.NEW_PARTICLE_CLOUD,
										Intl.intl("Draw a Particle Cloud"),
										PyroGuiUtil.loadEltaBexIcon("partCloud16.gif"),
										true,
										new ToolMeta(true,DrawProps.ObjType.PART_CLOUD)
				);
		d_newPartLocTool = new DrawPointTool(this, d_partLocProps);
		initPointTool(d_newPartLocTool,null,null);
		d_tools.addTool(d_newPartLocTool, ToolNames.NEW_PARTICLE_LOCATION,
										Intl.intl("Draw Particles at a Point"),
										PyroGuiUtil.loadEltaBexIcon("single_part16.gif"),
										true,
										new ToolMeta(true,DrawProps.ObjType.PART_CLOUD)
				);
		d_draw3dSliceTool = new DrawAABoxGeomTool(this, d_blockProps);
		d_tools.addTool(d_draw3dSliceTool, ToolNames.NEW_3D_SLICE,
										Intl.intl("Draw a 3D Slice"),
										PyroGuiUtil.loadEltaBexIcon("slices3d.png"),
										true,
										new ToolMeta(true,DrawProps.ObjType.SLICE3D)
				);
		d_newInitTool = new DrawAABoxGeomTool(this, d_blockProps);
		d_tools.addTool(d_newInitTool, ToolNames.NEW_INIT,
										Intl.intl("Draw an Init Region"),
										PyroGuiUtil.loadEltaBexIcon("init16.png"),
										true,
										new ToolMeta(true,DrawProps.ObjType.INIT_REGION)
				);
		d_newDevcTool = new DrawDeviceTool(this, d_devcProps);
		initDeviceToolMenuBuilder(d_newDevcTool);
		d_tools.addTool(d_newDevcTool, ToolNames.NEW_DEVICE,
										Intl.intl("Draw a Device"),
										PyroGuiUtil.loadEltaBexIcon("sprk3.gif"),
										true,
										new ToolMeta(true,DrawProps.ObjType.POINT_DEVC)
				);

		d_newHvacNodeTool = new DrawPointTool(this, d_hvacNodeProps);
		initPointTool(d_newHvacNodeTool,null,null);
		d_tools.addTool(d_newHvacNodeTool, ToolNames.NEW_HVAC_NODE,
										Intl.intl("Draw an HVAC Node"),
										PyroGuiUtil.loadEltaBexIcon("hvac_node16.png"),
										true,	
										new ToolMeta(true,DrawProps.ObjType.HVAC_NODE)
				);

		d_newHvacDuctTool = new DrawHvacDuctTool(this, d_hvacDuctProps);
		d_tools.addTool(d_newHvacDuctTool, ToolNames.NEW_HVAC_DUCT,
										Intl.intl("Draw an HVAC Duct"),
										PyroGuiUtil.loadEltaBexIcon("hvac_duct16.png"),
										true,
										new ToolMeta(true,DrawProps.ObjType.HVAC_DUCT)
				);
		d_surfPainterTool = new SurfacePainterTool(d_mediator, this, d_dispMgr, d_paintProps);
		d_tools.addTool(d_surfPainterTool, ToolNames.SURFACE_PAINTER, 
										   Intl.intl("Paint Obstruction Surfaces"),
										   PyroGuiUtil.loadEltaBexIcon("paint_bucket16.png"),
										   true,
										   new ToolMeta(true, null));
		d_surfPickerTool = new SurfacePickerTool(d_mediator, this, d_paintProps, 
													d_paintProps, d_gridProps, d_devcProps, d_wallProps,
													d_blockProps, d_ventProps, d_slabProps, d_partLocProps);
		d_tools.addTool(d_surfPickerTool, ToolNames.SURFACE_PICKER, 
										  Intl.intl("Pick a Surface from an Obstruction"),
										  PyroGuiUtil.loadEltaBexIcon("eye_dropper16.png"),
										  true,
										  new ToolMeta(true, null));
		// The planar slice tool and the mesh splitter both use DrawPlaneGeomTool. They differ in
		// the first boolean argument, the props they use, and the flag passed to their
		// MeshAutoAxisChooser.
		d_drawPlanarSliceTool = new DrawPlaneGeomTool(this, d_blockProps, false, true, 
														 new MeshAutoAxisChooser(mediator,false));
		d_tools.addTool(d_drawPlanarSliceTool, ToolNames.NEW_PLANAR_SLICE,
										Intl.intl("Draw a Planar Slice"),
										PyroGuiUtil.loadEltaBexIcon("slices16.png"),
										true,
										new ToolMeta(true,DrawProps.ObjType.SLICE)
				);

		d_gridSplitterTool = new DrawPlaneGeomTool(this, d_wallProps, true, true,
													   new MeshAutoAxisChooser(mediator,true));
		d_tools.addTool(d_gridSplitterTool, ToolNames.SPLIT_MESH,
									   Intl.intl("Split selected meshes along a grid division"),
									   PyroGuiUtil.loadEltaBexIcon("splitmesh3_16.png"),
									   true,
									   new ToolMeta(false, DrawProps.ObjType.MESH_SPLIT));


		d_measureTool = new MeasureTool(this, d_blockProps);
		d_tools.addTool(d_measureTool,ToolNames.MEASURE,
										Intl.intl("Measure"),
										PyroGuiUtil.loadEltaBexIcon("ruler16.png"),
										true,
										new ToolMeta(false,null)
				);

		//cursor tools
		OrbitFunc orbit = new OrbitFunc();
		// These navigation functions are shared by several tools: orbit, zoom and drag each go
		// into more than one tool below, so tools using them share the same function objects.
		DragFunc drag = new DragFunc();
		ZoomFunc zoom = new ZoomFunc();
		ZoomBoxFunc zoomBox = new ZoomBoxFunc();
		// Manipulation works through ManipHook's manager, the occlusion-free picker and the tool
		// scene, so handles stay pickable even when geometry lies in front of them.
		ManipFunc manipFunc = new ManipFunc(this,
											d_manipListener.getManager(), 
											d_manipSnapper,
											d_manipToolScene
		);

		// One selection function backs the select, roam, orbit and Smokeview-style navigation
		// tools.
		SelectionFunc selFunc = new SelectionFunc(d_snapper, new Pyro3DSelector(d_selLogic));
		Function<IToolFunction,CursorTool> createTool = tf -> new CursorTool(this, tf);

		// TransformMgr gets its own DisplayManager drawing into the transform scenes. It receives
		// null for caps, so transformed objects get no clip caps.
		d_xformMgr = new TransformMgr(d_mediator,this,
				   					  d_dispMgr, new DisplayManager(mediator, this, d_xformScenes.scene,
				   					  												 null,
				   					   												 d_xformScenes.patch,
				   					   												 d_backgroundScene,
				   					   												 d_gridScene,
				   					   												 d_xformScenes.noclip,
				   					   												 d_xformScenes.excludedNoClip));
		// Transform tools share one PyroDrawProps whose grid supplier always returns null.
		PyroDrawProps xformDrawProps = new PyroDrawProps(new PyroNativeProps(this::isWireframe), 
									() -> null); //we don't merge grids for the transform scene
		PyroToolHooks xformHooks = PyroToolHooks.INSTANCE;
		d_translateTool = new TranslateTool(this,
											d_xformMgr,
											d_manipToolScene,
											xformDrawProps,
											xformHooks);
		// The three transform tools carry d_slabProps as their DRAW_PROPS property, so the tool
		// properties action and getProps can read draw settings from them.
		d_translateTool.setProp(PyroToolHooks.DRAW_PROPS, d_slabProps);
		d_tools.addTool(d_translateTool, ToolNames.MOVE,
										 Intl.intl("Move Objects"),
										 PyroGuiUtil.loadEltaBexIcon("move.png"),
										 true,
										 new ToolMeta(false,null)
				);

		d_rotateTool = new RotateTool(this,
									  d_xformMgr,
									  d_manipToolScene,
									  xformDrawProps,
									  xformHooks);
		d_rotateTool.setProp(PyroToolHooks.DRAW_PROPS, d_slabProps); 
		d_tools.addTool(d_rotateTool, ToolNames.ROTATE,
									  Intl.intl("Rotate Objects"),
									  PyroGuiUtil.loadEltaBexIcon("rotateObj.png"),
									  true,
									  new ToolMeta(false,null)
				);

		d_mirrorTool = new MirrorTool(this,
									  d_xformMgr,
									  d_manipToolScene,
									  xformDrawProps,
									  xformHooks);
		d_mirrorTool.setProp(PyroToolHooks.DRAW_PROPS, d_slabProps);
		d_tools.addTool(d_mirrorTool, ToolNames.MIRROR,
									  Intl.intl("Mirror Objects"),
									  PyroGuiUtil.loadEltaBexIcon("mirror16.png"),
									  true,
									  new ToolMeta(false, null));

		// 3D selection combines manipulation, selection, orbit and drag in that order.
		MultiFunc pickFunc3d = new MultiFunc(manipFunc, selFunc, orbit, drag);
		d_manipTool3D = new NavToolInfo(new ManipulationTool(this, pickFunc3d, true),
								 	 	eltabex.domain.view.View.NavTool.SELECT);
		d_tools.addTool(d_manipTool3D.tool, ToolNames.SELECT, 
										 Intl.intl("Select and Manipulate Objects"),
										 PyroGuiUtil.loadTeciIcon("pointer16.gif"));

		// The 2D variant puts drag in both of the last two slots, where pickFunc3d holds orbit and
		// drag.
		MultiFunc pickFunc2d = new MultiFunc(manipFunc, selFunc, drag, drag);
		d_manipTool2D = new NavToolInfo(new ManipulationTool(this, pickFunc2d, false),
										eltabex.domain.view.View.NavTool.SELECT);
		d_tools.addTool(d_manipTool2D.tool, ToolNames.SELECT, 
										 Intl.intl("Select and Manipulate Objects"),
										 PyroGuiUtil.loadTeciIcon("pointer16.gif"));

		// Roam reuses the shared selection function. updateCurrentTool gives it the model bounds
		// each time it becomes the current tool.
		RoamFunc<CursorTool> roamFunc = new RoamFunc<>(selFunc);
		d_modGameRoamTool = new NavToolInfo(createTool.apply(roamFunc),
								 			eltabex.domain.view.View.NavTool.ROAM);
		d_tools.addTool(d_modGameRoamTool.tool, ToolNames.ROAM, Intl.intl("Roam"), RoamFunc.ICON); 
		d_dragTool = new NavToolInfo(createTool.apply(drag), eltabex.domain.view.View.NavTool.PAN);
		d_tools.addTool(d_dragTool.tool, ToolNames.PAN, Intl.intl("Pan View"), DragFunc.ICON);
		d_zoomTool = new NavToolInfo(createTool.apply(zoom), eltabex.domain.view.View.NavTool.ZOOM);
		d_tools.addTool(d_zoomTool.tool, ToolNames.ZOOM, Intl.intl("Zoom"), ZoomFunc.ICON);

		d_zoomBoxTool = new NavToolInfo(createTool.apply(zoomBox), eltabex.domain.view.View.NavTool.ZOOM_BOX);
		d_tools.addTool(d_zoomBoxTool.tool, ToolNames.ZOOM_BOX, Intl.intl("Zoom Box"), ZoomBoxFunc.ICON);


		// Smokeview-style navigation is built once and offered as the alternative function inside
		// the orbit tool's SwitchingToolFunc.
		IToolFunction<CursorTool> svNav = makeSVNavFunc(selFunc);

		CompositeFunc<CursorTool> compFunc3d = NavtoolUtil.newCompositeNav3DTool(orbit, zoom, drag, selFunc);
		// Index 0 of the SwitchingToolFunc is the standard composite navigation and index 1 is
		// svNav. Both this constructor and UseSVNavigationAction pick the index from the Smokeview
		// navigation toggle.
		d_orbitTool = new NavToolInfo(createTool.apply(new SwitchingToolFunc<>(0, compFunc3d, svNav)),
									  eltabex.domain.view.View.NavTool.ORBIT);
		d_tools.addTool(d_orbitTool.tool, ToolNames.ORBIT, Intl.intl("3D Orbit Navigation"), OrbitFunc.ICON);
		// On every tool change the cursor layer and roam bounds are refreshed. For tools whose
		// ToolMeta asks for it, the selection is cleared on a later event-queue turn, only when it
		// is non-empty, with the current tool kept.
		d_tools.addToolChangeListener((oldTool, newTool) -> { 
			updateCurrentTool();
			if (newTool != null) {
				//clear selection when changing to tools that request it
				Object meta = d_tools.getProps(newTool).meta;
				if (meta instanceof ToolMeta && ((ToolMeta)meta).clearSelection) {
					EventQueue.invokeLater(() -> {
						if (!d_mediator.getSelectionModel().isEmpty()) {
							d_mediator.getTaskManager().exec(new SelectTask(d_mediator, Collections.emptySet()),
													   		 Intl.intl("Clear Selection"),
													   		 PyroTaskManager.OPT_RETAIN_CURR_TOOL);
						}
					});
				}
			}
		});
		// Applies the stored Smokeview navigation preference, because the action's stateChanged
		// does not run for its initial value.
		d_orbitTool.tool.findFunc(SwitchingToolFunc.class).ifPresent( stf -> stf.setCurrentFunc(d_useSVNavAction.isSelected() ? 1 : 0) );
		//toolbars
		d_editClipPlanesToolbar = createClipToolbar();
		// All toolbars are built only after every tool and action above exists, since they take
		// buttons from the tool manager. The group toolbar must also exist before updateGroupBox
		// runs, because that method relies on the combo already having a parent.
		d_groupToolbar = createGroupToolbar();
		d_editToolbar = createEditToolbar();
		d_createToolbar = createCreationToolbar();
		d_viewOptionsToolbar = createViewOptionsToolbar();
		d_filterToolbar = createFilterToolbar();

		//update based on state of model
		d_tools.getToolbarButton(d_newPartCloudTool).setEnabled(d_mediator.getPartList().flatten().size() > 0);
		d_tools.getToolbarButton(d_newPartLocTool).setEnabled(d_mediator.getPartList().flatten().size() > 0);

		updateColors();	

		// Entering 3D mode installs the perspective camera, activates the default select tool and
		// places the toolbars built above into the panel.
		setMode(ViewMode.MV_3D);
		updateGroupBox();
		// Builds the overlay layouts for the now-current mode and applies render preferences to
		// all scenes and both modes' options.
		updatePrefs();
		updateToolsThatTargetSelectedObjects();

		// The sketch grid and origin get their own scenes. The 2D layout draws them under the
		// model, and the 3D layout does not draw them.
		d_gridScene.addRenderableObjects(d_sketchGrid);
		d_originScene.addRenderableObjects(d_origin);

		//react to first screen interaction
		d_renderComp.addComponentListener(new AbstractComponentListener() {
			// The listener removes itself on the first resize, so the model bounds fit the cameras
			// only once, when the component first gets a real size. componentShown stays
			// registered and activates the current tool every time the view is shown.
			public void componentResized(ComponentEvent e) {
				d_renderComp.removeComponentListener(this);

				//reset cameras
				AABox bounds = getModelSceneBounds();
				d_mode2d.resetAllCameras(ModelView.this,bounds,true);
				d_mode3d.resetAllCameras(ModelView.this,bounds,true);
				d_renderComp.repaint();
			}
			public void componentShown(ComponentEvent e) {
				d_tools.getCurrentTool().activate();
			}
		});
	
		// Observers are registered at the end of construction, after all state they read exists.
		d_colors.addColorChangedListener(this);
		d_mediator.getEvents().addObserver(this);
		d_renderComp.addKeyListener(new GCListener());
		// Runs when the render component has set up its resources.
		d_renderComp.addResourceInitListener(comp -> detectVideoAdapter());
		
		// reset loads all model objects into the displays, restores clip filters, applies the
		// default floor and restores the active view's camera.
		reset();
	}
	// public methods --------------------------------------------
   public boolean isWireframe(Object o) {
   	// Handles are never drawn as wireframe. Anything else is wireframe when the current mode's
   	// option is set, when an obstruction or vent has its outline option on, or when it is a
   	// SectionBox.
   	if (o instanceof IHandle)
   		return false;
   	return getCurrentRenderOptions().get(ISceneRenderOptions.DRAW_WIREFRAME) ||
			 (o instanceof IObstruction && ((IObstruction)o).getOptions(IObstruction.OPTION_OUTLINE)) ||
			 (o instanceof Vent && ((Vent)o).getOptions(Vent.OPTION_OUTLINE)) ||
			 o instanceof SectionBox;
   }

	/**
	 * Checks only whether the key is present in the preferences, not its value.
	 */
	private static <T> boolean test(TypedProp<T> prop) {
		return PyroPrefs.instance().containsKey(prop.key);
	}

	/**
	 * True when either graphics preference key is missing, which forces detectVideoAdapter to
	 * detect again.
	 */
	private static boolean getRetestGraphics() {
		return !test(RenderPrefs.PREF_USEVERTEXBUFFERS) ||
			   !test(RenderPrefs.PREF_SCENESHADERS);
	}

	/**
	 * Detection works on a clone of the preferences and installs it only when RenderPrefs reports
	 * a change. It is skipped in safe mode. It is also forced when the stored prefs version is
	 * older than VER_0001 and the adapter is IRenderSurface.Adapter.INTEL.
	 */
	@SuppressWarnings("deprecation")
	private void detectVideoAdapter() {
		if (EltaBex.getApp().isSafeMode())
			return;
		//redetect if graphics prefs are missing, or on Intel adapters with prefs from an older version
		IRenderSurface.Adapter adapter = d_renderComp.getAdapter();
		PyroPrefs.Version ver = PyroPrefs.getVersion();
		boolean forceRedetect = getRetestGraphics() ||
		   						   (ver.ordinal() < PyroPrefs.Version.VER_0001.ordinal() &&
		   							 adapter == IRenderSurface.Adapter.INTEL);

		TeciProps tprops = (TeciProps)PyroPrefs.instance().clone();
		if (RenderPrefs.detectVideoAdapter(tprops, EltaBex.getApp().isSafeMode(),
										   d_renderComp,
										   forceRedetect,
										   ModelView::getLocalDefaultPrefs)) {
			EltaBex.setPrefs(tprops, true);
		}
	}

	/**
	 * Local defaults layered onto the render defaults: color-buffer drawing is switched on.
	 */
	private static void getLocalDefaultPrefs(TeciProps props, IRenderSurface.SurfPrefs caps) {
		props.set(PyroPrefs.PREF_DRAWCOLORBUFFER,Boolean.TRUE);
	}

	public TeciProps getDefaultPrefs() {
		return RenderPrefs.getDefaultPrefs(d_renderComp,ModelView::getLocalDefaultPrefs);
	}
	
	public void showIntelWarning() {
		RenderPrefs.showIntelWarning("EltaBex", d_renderComp,PyroPrefs.instance());
	}
	// Z offset rules
	protected static class OffsetConstraintGen implements IConstraintGen {
		/**
		 * Reads the tool's LOCATION in Geometry.LU and builds a plane with normal +Z and offset
		 * -z; for z = 2 the plane is Plane3d(0,0,1,-2). The snapped point is then shifted by
		 * (0,0,z).
		 */
		@Override
		public ISnapConstraint getConstraint(IAdvancedTool tool) {
			double z = getProps(tool).get(DrawProps.LOCATION).getValue(Geometry.LU);
			ISnapConstraint rayConstraint = new PlanarConstraint(new Plane3d(0,0,1,-z));
			return new OffsetPointConstraint(rayConstraint, new Vector3d(0,0,z));
		}
	}

	/**
	 * Same plane as OffsetConstraintGen, but with no offset, so picks are constrained to the plane
	 * at the tool's LOCATION height.
	 */
	protected static class WorkingZConstraintGen implements IConstraintGen {
		@Override
		public ISnapConstraint getConstraint(IAdvancedTool tool) {
			double z = getProps(tool).get(DrawProps.LOCATION).getValue(Geometry.LU);
			Plane3d plane = new Plane3d(0,0,1,-z);
			return new PlanarConstraint(plane);
		}
	}

	/**
	 * The automatic entry locks Z to the drawing plane only when the chosen device is an
	 * IFreePointDevice. For any other device it returns null, which the menu offers as the first
	 * and default constraint.
	 */
	protected void initDeviceToolMenuBuilder(IAdvancedTool devcTool) {
		IConstraintGen fixedPlaneConstraint = new WorkingZConstraintGen();
		IConstraintGen autoConstraint = tool -> {
			if (getProps(tool).get(DrawProps.DEVC) instanceof IFreePointDevice) {
					return fixedPlaneConstraint.getConstraint(tool);
				}
				return null;
		};

		initPointTool(devcTool,Intl.intl("Lock Z by device type"),autoConstraint);
	}

	/**
	 * Every tool this view configures is expected to carry DRAW_PROPS; the assert only checks this
	 * when assertions are enabled.
	 */
	private static DrawProps getProps(IAdvancedTool tool) {
		DrawProps props = tool.getProp(PyroToolHooks.DRAW_PROPS);
		assert props != null;
		return props;
	}

	/**
	 * Builds the perspective constraint menu. The optional automatic constraint comes first, then
	 * lock-to-plane, no constraint, and offset-from-snap. The first entry becomes the default. A
	 * camera listener swaps to WorkingPlaneConstraintGen while an ortho camera is active and
	 * restores the saved perspective choice when leaving ortho.
	 */
	protected void initPointTool(IAdvancedTool tool, Object autoConstraintName, IConstraintGen autoConstraint) {
		//basic constraint settings
		IConstraintGen fixedPlaneConstraint = new WorkingZConstraintGen();
		IConstraintGen offsetConstraint = new OffsetConstraintGen();

		// Order is significant: entry 0 is installed as the default constraint, so the automatic
		// constraint, when given, wins over "Lock Z to drawing plane".
		List<Pair<Object,IConstraintGen>> constraints = new ArrayList<>();
		if (autoConstraint != null) {
			constraints.add(new Pair<>(autoConstraintName,autoConstraint));
		}

		constraints.add(new Pair<>(Intl.intl("Lock Z to drawing plane"),fixedPlaneConstraint));
		constraints.add(new Pair<>(Intl.intl("Lock Z to snap location"),NoConstraintGen.INSTANCE));
		constraints.add(new Pair<>(Intl.intl("Offset Z from snap location"),offsetConstraint));

		SnapConstraintMenuBuilder perspMenuBuilder = new SnapConstraintMenuBuilder(constraints);
		IPopupMenuBuilder menuBuilder = new CameraMenuBuilder(null, perspMenuBuilder);
		tool.setMenuBuilder(PyroToolHooks.Menu.CONSTRAINT.key,menuBuilder);

		IConstraintGen defPerspConstraint = constraints.get(0).v2;
		tool.setConstraintGen(defPerspConstraint); 

		//change constraint on tool toggle
		tool.addToggleListener(new IToggleListener() {
			// Toggling cycles the constraint only under a perspective camera. In ortho the
			// working-plane constraint set by the camera listener stays in place.
			@Override
			public void toolToggled(IAdvancedTool tool) {
				if (!isOrtho(tool.getView().getCamera()))
					perspMenuBuilder.toggleCurrentConstraint(tool);
			}
		});
		// One listener per point tool. d_perspConstraint holds the perspective choice only while
		// an ortho camera is active and is cleared on return, which is what the assert checks.
		addCameraChangeListener(new CameraChangeListener() {
			private IConstraintGen d_perspConstraint = defPerspConstraint;
			public void cameraChanged(Camera oldCamera, Camera newCamera) {
				// Only transitions between camera types act. A switch between two ortho cameras,
				// for example TOP_2D to FRONT_2D, leaves the saved constraint alone.
				if (isOrtho(newCamera) && !isOrtho(oldCamera)) {
					d_perspConstraint = tool.getConstraintGen();
					tool.setConstraintGen(WorkingPlaneConstraintGen.INSTANCE);
				} else if (!isOrtho(newCamera) && isOrtho(oldCamera)) {
					assert d_perspConstraint != null;
					tool.setConstraintGen(d_perspConstraint);
					d_perspConstraint = null;
				}
			}
		});
	}

	/**
	 * Used to tell 2D cameras from 3D ones; every 2D PredefCam holds an OrthoCamera.
	 */
	private static boolean isOrtho(Camera c) {
		return c instanceof OrthoCamera;
	}

	public JPanel getViewComponent() {
		return d_3DPanel;
	}

	public ToolManager getToolManager() {
		return d_tools;
	}
	
	/**
	 * Delegates to the tool manager. updateActiveViewMode calls it before any mode switch, so no
	 * tool stays active across the switch.
	 */
	public void cancelCurrentTool() {
		d_tools.cancelCurrentTool();
	}

	@Override
	public boolean endTool(Tool tool, boolean cancelled) {
		return d_tools.endTool(tool, cancelled);
	}


	/**
	 * System-level preference values take priority over local ones.
	 */
	@Override
	public <T> T getPreference(TypedProp<T> pref) {
		return PyroPrefs.instance().getSystemOverLocal(pref);
	}

	public ManipMgr getManipMgr() {
		return d_manipListener.getManager();
	}

	public TransformMgr getTransformMgr() {
		return d_xformMgr;
	}

	public double getSketchGridSpacing() {
		return d_sketchGrid.getSpacing();
	}

	public void setSketchGridSpacing(double spacing) {
		d_sketchGrid.setSpacing(spacing);
	}

	public SnapToGrid getSketchGrid() {
		return d_sketchGrid;
	}

	/**
	 * The second slot is deliberately null; tools receive no attachment scene from this view.
	 */
	@Override
	public ModelScene[] getToolScenes() {
		return new ModelScene[] {
			d_manipScene,
			null //no attachment scene
		};
	}

	@Override
	public GeomPicker getSnapper() {
		return d_snapper;
	}
	// private methods ------------------------------------------------
	private static QuickSaveRestoreLayer createQuickRestoreLayout() {
		// Enables the quick save/restore layer's colour and depth capture according to the
		// application preferences.
		EltaBex app = EltaBex.getApp();
		boolean colorEnabled = app.getPrefs().getBoolean(PyroPrefs.PREF_DRAWCOLORBUFFER);
		boolean depthEnabled = app.getPrefs().getBoolean(PyroPrefs.PREF_DRAWDEPTHBUFFER);
	   QuickSaveRestoreLayer layer = new QuickSaveRestoreLayer();
	   layer.setColorEnabled(colorEnabled);
	   layer.setDepthEnabled(depthEnabled);
	   return layer;
	}

	/**
	 * Rebuilds both the on-screen layout and the screenshot layout from the given mode; only the
	 * on-screen one gets the quick-restore layer. Called again from setMainCamera, because the 2D
	 * layout captures the grid and main scene cameras when it is built.
	 */
	private void initLayouts(IViewMode mode) {
		OverlayLayout mainLayout = new OverlayLayout();
		OverlayLayout screenshotLayout = new OverlayLayout();

		mode.initLayout(this, mainLayout, true);
		mode.initLayout(this, screenshotLayout, false);

		// The axes overlay and the tool layer go only into the on-screen layout, so screenshots
		// leave them out.
		mainLayout.add(d_axes, 13, 0.15f, 0.15f);
		mainLayout.add(d_toolLayer);
		d_renderComp.getRootPanel().setLayoutManager(mainLayout);
		d_renderFile.getRootPanel().setLayoutManager(screenshotLayout);
	}

	/**
	 * Smokeview-style navigation paired with selection on separate event slots.
	 */
	private static IToolFunction<CursorTool> makeSVNavFunc(SelectionFunc sel) {
		CompositeFunc<CursorTool> tool = new CompositeFunc<>();
		tool.setToolEvents(new SmokeViewNavigationFunc(), 0, 1, 4);
		tool.setToolEvents(sel, 2, 8, 5);
		return tool;
	}

	/**
	 * Move, rotate, mirror and reset-to-selected need at least one selected geometry object. Mesh
	 * splitting needs at least one selected Grid.
	 */
	private void updateToolsThatTargetSelectedObjects() {
		EltaBexSelectionModel sel = d_mediator.getSelectionModel();
		Collection<IPyroGeomSrc> selObjs = sel.flatten(IPyroGeomSrc.class);
		boolean enable = !selObjs.isEmpty();

		d_resetToSelectedAction.setEnabled(enable);
		d_tools.getToolAction(d_translateTool).setEnabled(enable);
		d_tools.getToolAction(d_rotateTool).setEnabled(enable);
		d_tools.getToolAction(d_mirrorTool).setEnabled(enable);
		d_tools.getToolbarButton(d_gridSplitterTool).setEnabled(!sel.flatten(Grid.class).isEmpty());
	}

	/**
	 * Falls back to the default mode when the active view has none stored. updateActiveView does
	 * nothing in that case, so this variant is used on reset and whole-model changes.
	 */
	private void initActiveView() {
		ViewMode mode = d_mediator.getViews().getActiveView().getViewMode().orElse(ViewMode.getDefault());
		updateActiveViewMode(mode);
		updateActiveViewCam();
	}

	/**
	 * Acts only when the active view stores a view mode, so a view without one leaves the current
	 * mode and camera untouched.
	 */
	private void updateActiveView() {
		d_mediator.getViews().getActiveView().getViewMode().ifPresent( vm -> {
			updateActiveViewMode(vm);
			updateActiveViewCam();
		});
	}

	/**
	 * Switches mode from the camera state before applying the camera. A null navTool keeps the
	 * current tool.
	 */
	public void setView(CameraState camera, eltabex.domain.view.View.NavTool navTool) {
	   updateActiveViewMode(camera.getViewMode());
		setCameraState(camera);
		if (navTool != null)
		   setNavTool(navTool);
	}

	/**
	 * Creates a task that saves the current view state to the given views. 
	 
	 * @param mod mediator
	 * @param views list of views to affect
	 * @return task to save view state
	 */
	public Task taskSaveViewState(PyroMod mod, List<eltabex.domain.view.View> views) {
		// Any mode other than d_mode2d is saved as MV_3D.
		ViewMode mode = (d_currViewMode == d_mode2d) ? ViewMode.MV_2D : ViewMode.MV_3D;
		return taskSaveViewState(mod,views,mode);
	}

	/**
	 * Captures the camera record and the navigation tool of the given mode, which need not be
	 * current, and builds one task that writes both into every given view. Each view receives its
	 * own new CameraState built from the same record.
	 */
	public Task taskSaveViewState(PyroMod mod, List<eltabex.domain.view.View> views, ViewMode mode) {
		IViewMode vmode;
		switch (mode) {
			case MV_2D: vmode = d_mode2d; break;
			default:    vmode = d_mode3d; break;
		}

		//capture the camera state
		CameraRecord rec = vmode.getCamera(this).capture();
		// For the current mode getNavTool returns the tool manager's root tool. If no NAV_TOOLS
		// entry matches, the orbit tool's type is saved instead.
		Tool navTool = vmode.getNavTool(this);
		// Only the first NAV_TOOLS entry with this exact tool object counts.
		NavToolInfo nti = NAV_TOOLS.stream().filter(t->t.tool==navTool).findFirst().orElse(d_orbitTool);
		eltabex.domain.view.View.NavTool type = nti.type;
		CompositeTask<PyroMod> task = new CompositeTask<>(mod);
		task.addTask(ViewPropTask.set(views, eltabex.domain.view.View.PROP_CAMERA, (v,i) -> new CameraState(rec)) );
		task.addTask(ViewPropTask.set(views, eltabex.domain.view.View.PROP_NAV_TOOL, (v,i) -> type ));
		return task;
	}

	/**
	 * The navigation tool is restored only when a camera state is stored, so a view with a nav
	 * tool but no camera keeps the current tool.
	 */
	private void updateActiveViewCam() {
		eltabex.domain.view.View aview = d_mediator.getViews().getActiveView();
		CameraState cstate = aview.get(eltabex.domain.view.View.PROP_CAMERA);
		if (cstate != null) {
			setCameraState(cstate);
			eltabex.domain.view.View.NavTool ntool = aview.get(eltabex.domain.view.View.PROP_NAV_TOOL);
			if (ntool != null)
				setNavTool(ntool);
		}
	}

	/**
	 * For an orthographic record, finds the 2D predefined camera whose up and view directions
	 * match the record and switches the 2D mode to it, which also makes that camera the main
	 * camera. The record is then applied to the main view's camera. A perspective record, or an
	 * ortho record matching no 2D preset, only updates the main camera.
	 */
	private void setCameraState(CameraState cstate) {
		//if we're an orthocamera, then we need to set the 2D camera too
		if (cstate.get().frustum instanceof OrthoCamera.FrustumRecord) {
			// Example: a record looking down -Z with +Y up matches TOP_2D, whose reset vectors are
			// VEC3D_ZNEG and VEC3D_YPOS.
			PredefCam cam2d = null;
			for (PredefCam cam: PredefCam.values()) {
				if (cam.is2D()) {
					//compare to see if the camera is the right one to set 
					Vector3d cup = cstate.get().up;
					// The record's view direction is normalized here, and the preset's view vector
					// is normalized two lines below, so the comparison depends only on direction.
					Vector3d cview = Util3D.vectorN(cstate.get().loc, cstate.get().ref);
					Vector3d pup = cam.cam.getUpVector();
					Vector3d pview = cam.cam.getViewVector();
					pview.normalize();

					// Each vector component must agree within 1e-6; the first preset that matches
					// wins.
					double eps = 1.0e-6;
					if (cup.epsilonEquals(pup,eps) && cview.epsilonEquals(pview,eps)) {
						cam2d = cam;
						break;
					}
				}
			}
			if (cam2d != null) {
				d_mode2d.setCamera(this,cam2d);
			}
		}
		// Applied last, so the record's exact location and zoom win over any reset setCamera may
		// have done.
		d_mainView.getCamera().apply(cstate.get());
	}

	/**
	 * Looks up the first NAV_TOOLS entry with the requested type that the current mode allows. For
	 * example, NavTool.SELECT picks d_manipTool2D in 2D because the 2D filter rejects
	 * d_manipTool3D. NavTool.ORBIT in 2D matches nothing and leaves the current tool unchanged.
	 */
	public void setNavTool(eltabex.domain.view.View.NavTool ntool) {
		//figure out tool
		NavToolInfo newTool = null;
		// Reads the current view mode, so this must not run before setMode in the constructor.
		Predicate<Tool> toolFilter = getCurrentViewMode().getToolFilter(this);
		for (NavToolInfo navTool: NAV_TOOLS) {
			if (navTool.type==ntool && toolFilter.test(navTool.tool)) {
				newTool = navTool;
				break;
			}
		}
		if (newTool != null)
			d_tools.setCurrentTool(newTool.tool);
	}

	/**
	 * Switches mode only when it differs, then always rebuilds the toolbar rows. The camera
	 * toolbar and the grid filter toolbar depend on the mode, and the appearance combo is
	 * re-synced to the mode's render options.
	 */
	private void updateActiveViewMode(ViewMode mode) {
		IViewMode vmode;
		switch (mode) {
			case MV_2D: vmode = d_mode2d; break;
			default:    vmode = d_mode3d; break;
		}

		// Deactivation must come before activation, so the old mode records its last tool and
		// shows the buttons it hid before the new mode hides its own.
		if (d_currViewMode != vmode) {
			// Cancelling first keeps a half-finished drawing from carrying over into the other
			// mode.
			cancelCurrentTool(); //make sure current tool is inactive for mode switch
			if (d_currViewMode != null) {
				d_currViewMode.deactivate(this);
			}

			d_currViewMode = vmode;
			d_currViewMode.activate(this);

			d_renderComp.requestFocus(); //stop the focus border showing around the toolbar 
		}
			
		//add components into view panel	
		clear3dPanels();
		
		// Row one holds camera, appearance, navigation and group controls. Row two holds the grid
		// filters and the object filters. Both rows are handed to the application when one is
		// present.
		JToolBar toolbar1 = new JToolBar();
		toolbar1.setFloatable(false);
		toolbar1.add(getViewToolbar());
		toolbar1.add(getViewOptionsToolbar());
		toolbar1.add(getEditToolbar());
		toolbar1.addSeparator();
		toolbar1.add(getGroupToolbar());
		EltaBex.getAppOpt().ifPresent(app -> app.registerHorizontalViewToolbar(toolbar1));

		JToolBar toolbar2 = new JToolBar();
		toolbar2.setFloatable(false);
		toolbar2.add(getGridFilterToolbar());
		toolbar2.addSeparator();
		toolbar2.add(getFilterToolbar());
		guiPanel topToolbar = new guiPanel();
		topToolbar.add(toolbar1, BorderLayout.NORTH);
		topToolbar.add(new JSeparator(JSeparator.HORIZONTAL));
		topToolbar.add(toolbar2, BorderLayout.SOUTH);
		EltaBex.getAppOpt().ifPresent(app -> app.registerHorizontalViewToolbar(toolbar2));
		d_3DTopPanel.add(topToolbar, BorderLayout.NORTH);

		d_3DPanel.add(getStatusBar(), BorderLayout.SOUTH);

		// The creation toolbar is forced vertical and docked on the left of the render area.
		getCreateToolbar().setOrientation(SwingConstants.VERTICAL);
		d_3DTopPanel.add(getCreateToolbar(), BorderLayout.WEST);

		// Done after the mode switch, so the combo reflects the render options of the mode now
		// current.
		initAppearanceComboFromPrefs();

		d_3DPanel.validate();
		getRenderComponent().repaint();
		getRenderComponent().requestFocus();
	}

	/**
	 * Leaves only d_3DTopPanel in the outer panel and only the render component in the top panel,
	 * so repeated calls from updateActiveViewMode do not stack toolbars.
	 */
	private void clear3dPanels() {
		Component[] comps = d_3DPanel.getComponents();
		for (int m = 0; m < comps.length; m++)
			if (comps[m] != d_3DTopPanel) //preserve d_3DTopPanel
				d_3DPanel.remove(comps[m]);
 	    comps = d_3DTopPanel.getComponents();
		for (int m = 0; m < comps.length; m++)
			if (comps[m] != getRenderComponent()) //preserve d_renderComp
				d_3DTopPanel.remove(comps[m]);
	}

	/**
	 * Maps the three render flags to a combo entry. Every combination with wireframe off has its
	 * own entry. Wireframe alone maps to the wireframe entry. Wireframe together with outlines or
	 * materials has no exact match and shows "Realistic with Outlines".
	 */
	private void initAppearanceComboFromPrefs() {
		boolean wireframe = getCurrentRenderOptions().get(ISceneRenderOptions.DRAW_WIREFRAME);		
		boolean outline = getCurrentRenderOptions().get(ISceneRenderOptions.DRAW_OUTLINES);		
		boolean materials = getCurrentRenderOptions().get(ISceneRenderOptions.DRAW_MATERIALS);		
		Action item;
		if (!wireframe && !outline && !materials)
			item = d_solidAction;
		else if (!wireframe && outline && !materials)
			item = d_solidOutlinesAction;
		else if (!wireframe && !outline && materials)	
			item = d_realisticAction;
		else if (!wireframe && outline && materials)
			item = d_realisticOutlinesAction;
		else if (wireframe && !outline && !materials)
			item = d_wireframeAction;
		else // (wireframe && (outline || materials))
			item = d_realisticOutlinesAction;

		d_appearanceBox.setSelectedItem(item);
	}
	
	/**
	 * The main display manager draws into all five main scenes plus the background and grid
	 * scenes.
	 */
	private void initDisplayManagers() {
		d_dispMgr = new DisplayManager(d_mediator,this,d_mainScenes.scene, d_mainScenes.caps, d_mainScenes.patch, d_backgroundScene, d_gridScene, d_mainScenes.noclip, d_mainScenes.excludedNoClip);
	}

	public DisplayManager getDisplayManager() {
		return d_dispMgr;
	}

	/**
	 * Pairs a toggle action with its starting state so reset can restore it.
	 */
	private static class FilterActionInfo {
		private final BooleanAction action;
		/**
		 * Captured at construction, so it reflects the preference or default value at that time,
		 * not any later change.
		 */
		private final boolean initState; //initial action state

		public FilterActionInfo(BooleanAction action) {
			this.action = action;
			this.initState = action.isSelected();
		}

		private void reset() {
			this.action.setSelected(initState);
		}

		public void setState(boolean state) {
			this.action.setSelected(state);
		}

		public boolean getState() {
			return this.action.isSelected();
		}
	}

	/**
	 * Static and shared by every ModelView instance. Each NavToolInfo constructor appends to it,
	 * and lookups take the first match.
	 */
	private static final List<NavToolInfo> NAV_TOOLS = new ArrayList<>();
	private static class NavToolInfo {
		public final CursorTool tool;
		public final eltabex.domain.view.View.NavTool type;

		public NavToolInfo(CursorTool tool, eltabex.domain.view.View.NavTool type) {
			this.tool = tool;
			this.type = type;
			// Registration happens here rather than where the tools are created, so every
			// NavToolInfo built is listed.
			NAV_TOOLS.add(this);
		}
	}

	public ViewMode3D getViewMode3d() {
		return d_mode3d;
	}

	public ViewMode2D getViewMode2d() {
		return d_mode2d;
	}

	public IViewMode getCurrentViewMode() {
		return d_currViewMode;
	}

	public ISceneRenderOptions get3DRenderOptions() {
		return d_mode3d.getRenderOptions(this);
	}

	public ISceneRenderOptions get2DRenderOptions() {
		return d_mode2d.getRenderOptions(this);
	}

	/**
	 * Delegates to the current mode; the appearance actions all write through this, so they only
	 * affect the mode that is active.
	 */
	public ISceneRenderOptions getCurrentRenderOptions() {
		return d_currViewMode.getRenderOptions(this);
	}

	public PyroNativeProps getNativeDrawProps() {
		return d_nDrawProps;
	}

	public PyroDrawProps getDrawProps() {
		return d_drawProps;
	}

	// public class methods -------------------------------------------
	@Override
	public Unit[] getLengthUnits() {
		// Tools are offered meters and the application's current length unit.
		return new Unit[] { SI.METER, EltaBex.getApp().getUnitSystem().getLengthUnit() };
	}
	
	@Override
	public RenderComponent getRenderComp() {
		return d_renderComp;
	}

	@Override
	public guiStatusMessage getStatusMessage() {
		return d_statusMessage;
	}

	//action toolbars
	private final JToolBar createViewOptionsToolbar() {
		// The combo's maximum size is pinned to its preferred size so the toolbar does not stretch
		// it.
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		toolbar.add(d_appearanceBox);
		Utils.noToolBarFocus(toolbar);
		d_appearanceBox.setMaximumSize(d_appearanceBox.getPreferredSize()); //keep same size
		return toolbar;
   }

	private final JToolBar createClipToolbar() {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);

		for (FilterActionInfo fi: d_clipFilterActions) {
			tb.add(createToggleButton(fi.action));
		}

		Utils.noToolBarFocus(tb);
		return tb;
	}

	/**
	 * The preferred size is measured on the empty toolbar and set again after the label and combo
	 * are added.
	 */
	private final JToolBar createGroupToolbar() {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		Dimension d = tb.getPreferredSize();
		tb.add(new guiLabel(Intl.intl("Group") + ": "));
		tb.add(d_groupBox);
		tb.setPreferredSize(d);
		Utils.noToolBarFocus(tb);
		return tb;
	}

	/**
	 * Both select tools get buttons; the mode's activate hides the one its tool filter rejects.
	 */
	private JToolBar createEditToolbar() {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		tb.add(d_tools.getToolbarButton(d_manipTool3D.tool));
		tb.add(d_tools.getToolbarButton(d_manipTool2D.tool));
		tb.add(d_tools.getToolbarButton(d_orbitTool.tool));
		tb.add(d_tools.getToolbarButton(d_modGameRoamTool.tool));
		tb.add(d_tools.getToolbarButton(d_dragTool.tool));
		tb.add(d_tools.getToolbarButton(d_zoomTool.tool));
		tb.add(d_tools.getToolbarButton(d_zoomBoxTool.tool));
		tb.addSeparator();
		tb.add(d_resetToAllAction);
		tb.add(d_resetToSelectedAction);
		tb.add(d_fillViewAction);
		Utils.noToolBarFocus(tb);
		return tb;
	}

	/**
	 * With an icon the button shows no text, and its tooltip falls back to the action name when
	 * there is no short description. The action is also added as an item listener so button
	 * toggles reach it.
	 */
	private static JToggleButton createToggleButton(SelectableAction action) {
		JToggleButton button = new JToggleButton(action);
		Icon icon = (Icon)action.getValue(Action.SMALL_ICON);
		if (icon != null)
			button.setText("");
		String shortDesc = (String)action.getValue(Action.SHORT_DESCRIPTION);
		if (shortDesc == null && icon != null)
			shortDesc = (String)action.getValue(Action.NAME);
		button.setToolTipText(shortDesc);
		button.addItemListener(action);
		return button;
	}

	/**
	 * Two-column grid of tool buttons in groups divided by separators: transforms, meshes,
	 * obstructions and holes, regions and devices, HVAC, then surface and measure tools, and
	 * finally the tool properties button.
	 */
	private final JToolBar createCreationToolbar() {
		JToolBar tb = new JToolBar();
		tb.setLayout(new GridBagLayout());
		tb.setFloatable(false);
		GridBagHelper gbc = new GridBagHelper(tb, false, 1, 1);
		gbc.addFilledRow(new JSeparator(JSeparator.HORIZONTAL));
		gbc.addRow(d_tools.getToolbarButton(d_translateTool),
				   d_tools.getToolbarButton(d_rotateTool));
		gbc.addRow(d_tools.getToolbarButton(d_mirrorTool));

		gbc.addFilledRow(new JSeparator(JSeparator.HORIZONTAL));
		gbc.addRow(d_tools.getToolbarButton(d_newGridTool),
				d_tools.getToolbarButton(d_gridSplitterTool));
		gbc.addFilledRow(new JSeparator(JSeparator.HORIZONTAL));
		gbc.addRow(d_tools.getToolbarButton(d_newSlabObstTool),
  				   d_tools.getToolbarButton(d_newSlabHoleTool));
		gbc.addRow(d_tools.getToolbarButton(d_newWallObstTool),
				   d_tools.getToolbarButton(d_newWallHoleTool));
		gbc.addRow(d_tools.getToolbarButton(d_newGridObstTool),
				   d_tools.getToolbarButton(d_newGridHoleTool));
		gbc.addRow(d_tools.getToolbarButton(d_newVentTool),
				   d_tools.getToolbarButton(d_newRoomTool));
		gbc.addFilledRow(new JSeparator(JSeparator.HORIZONTAL));
		gbc.addRow(d_tools.getToolbarButton(d_newZoneTool),
				   d_tools.getToolbarButton(d_newInitTool));
		gbc.addRow(d_tools.getToolbarButton(d_newPartCloudTool),
				   d_tools.getToolbarButton(d_newPartLocTool));
		gbc.addRow(d_tools.getToolbarButton(d_drawPlanarSliceTool),
				   d_tools.getToolbarButton(d_newDevcTool));
		gbc.addRow(d_tools.getToolbarButton(d_draw3dSliceTool));

		gbc.addFilledRow(new JSeparator(JSeparator.HORIZONTAL));
		gbc.addRow(d_tools.getToolbarButton(d_newHvacNodeTool),
				   d_tools.getToolbarButton(d_newHvacDuctTool));
		gbc.addFilledRow(new JSeparator(JSeparator.HORIZONTAL));
		gbc.addRow(d_tools.getToolbarButton(d_surfPainterTool),
				   d_tools.getToolbarButton(d_surfPickerTool));
		gbc.addRow(d_tools.getToolbarButton(d_measureTool));
		gbc.addFilledRow(new JSeparator(JSeparator.HORIZONTAL));
		JButton toolProps = new JButton(d_toolPropsAction);
		toolProps.setText("");
		gbc.addRow(toolProps);
		gbc.finalizeRows();
		Utils.noToolBarFocus(tb);
		return tb;
	}

	private final JToolBar createFilterToolbar() {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		for (FilterActionInfo filterAction: d_filterActions) {
			// Null entries come from the startGroup separators built in the constructor.
			if (filterAction==null) //separator
				tb.addSeparator();
			else
				tb.add(createToggleButton(filterAction.action));
		}

		Utils.noToolBarFocus(tb);
		return tb;
	}

	/**
	 * A new toolbar is built on every call, filled by the current mode; the 3D mode adds three
	 * mesh toggles and the 2D mode adds only the outline toggle.
	 */
	public final JToolBar createGridFilterToolbar() {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		d_currViewMode.initGridFilterToolbar(this,tb);
		Utils.noToolBarFocus(tb);
		return tb;
	}

	public void setMode(ViewMode mode) {
		updateActiveViewMode(mode);
	}

	/**
	 * Rebuilds the layouts and reapplies render preferences to the render surface, every main,
	 * transform and tool scene, and the render options of both modes, not only the current one.
	 */
	private void updatePrefs() {
		initLayouts(d_currViewMode);

		Stream.Builder<ModelScene> scenes = Stream.builder();
		d_mainScenes.getRenderScenes().forEach(scenes);
		d_xformScenes.getRenderScenes().forEach(scenes);
		scenes.add(d_manipToolScene);

		Stream.Builder<ISceneRenderOptions> options = Stream.builder();
		options.add(d_mode2d.getRenderOptions(this));
		options.add(d_mode3d.getRenderOptions(this));
		
		Stream<IRenderSurface> surfs = Stream.of(d_renderComp);

		RenderPrefs.applyPrefs(PyroPrefs.instance(), surfs, scenes.build(), options.build());
	}

	public RenderComponent getRenderComponent() {
		return d_renderComp;
	}

	public RenderFile getScreenshotGenerator() {
		return d_renderFile;
	}

	public ModelScene getMainScene() {
		return d_mainScenes.scene;
	}

	public ModelScene getPatchScene() {
		return d_mainScenes.patch;
	}

	public CutHolesAction getCutHolesAction() {
		return d_cutHolesAction;
	}

	@Override
	public EltaBexColors getColors() {
		return d_colors;
	}
	
	@Override
	public void colorChanged(ColorChangedEvent e) {
		updateColors();
		d_renderComp.repaint();
	}

	/**
	 * The axes background takes the view background's RGB with alpha 0.9. The label manager is
	 * re-coloured too.
	 */
	public void updateColors() {
		Color bgColor = d_colors.getColor(EltaBexColors.BACKGROUND_COLOR);
		d_colorLayer.setColor(bgColor);
		float[] bgColorComps = bgColor.getComponents(new float[4]);

		d_axes.setBackgroundColor(new Color(bgColorComps[0],bgColorComps[1],bgColorComps[2],0.9f));
		d_axes.setAxisColor(d_colors.getColor(EltaBexColors.AXIS_COLOR));
		d_axes.setBoxColor(d_colors.getColor(EltaBexColors.AXIS_BOX_COLOR));
		d_axes.setTextColor(d_colors.getColor(EltaBexColors.AXIS_TEXT_COLOR));
		d_origin.setColor(d_colors.getColor(EltaBexColors.ORIGIN2D_COLOR));
		d_sketchGrid.setColors(d_colors.getColor(EltaBexColors.SNAP_TO_GRID_COLOR),
							   d_colors.getColor(EltaBexColors.SNAP_TO_POINTS_COLOR));
		d_dispMgr.d_labelMan.updateColors(d_colors);
	}

	/**
	 * Processes one model event batch with rendering paused. Draw props are refreshed first so
	 * displays rebuilt later see current values. Then come status, floor, snapper, particle,
	 * clipping and display updates, then the group box, tool enabling and active-view sync.
	 * resumeRender must stay the last step, or rendering stays paused.
	 */
	@Override
	public void update(Events events) {
		d_renderComp.pauseRender();

		//props must be updated before other observers
	   d_nDrawProps.update(events);
		for (DrawProps props: d_allProps)
			props.update(events);
		// Collects flags that the steps below and the display manager set, so group box and tool
		// updates run once at the end.
		EventResult result = new EventResult();

		//update group combo box if composites are added, removed or changed (but not for selection-only changes)
		IEventRecord<ModelComposite> cevts = events.getEvents(ModelComposite.class);
		// A composite change counts only when some change is not purely a selection change, so
		// selecting a group does not rebuild the combo.
		result.d_groupBoxUpdateNeeded |= cevts.hasAddedObjs() ||
										 cevts.hasRemovedObjs() ||
										 (cevts.hasChangedObjs() && !cevts.areChangesExclusiveTo(PyroMod.EVT_SEL));
		
		//check for selection changes
		IEventRecord<IPyroObject> allEvents = events.getEvents(IPyroObject.class);
		result.d_selectionChanged = allEvents.hasAddedObjs() ||
									allEvents.hasRemovedObjs() ||
									allEvents.containsChange(PyroMod.EVT_SEL);
		if (result.d_selectionChanged) {
			int count = d_mediator.getSelectionModel().getSelection().size();
			// A single space keeps the label's height while the pane is hidden.
			if (count == 0)
				d_statusSelection.setText(" "); //to maintain height
			d_statusBar.togglePane(1,count>0);
			if (count > 0)
				d_statusSelection.setText(String.format(Intl.intl("Selected: %d objects"),count));
		}

		//check for floor changes
		if (events.getEvents(FloorManager.class).containsChange(FloorManager.EVT_ACTIVE_FLOOR_CHANGED) ||
			 events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED)) 
		{
			setActiveFloor(d_mediator.getFloorManager().getActive());
		}

		//grids were added/removed
		for (EventChannel channel: events.getAffectedChannels(Grid.class)) {
			// The model grid snapper is selected when every grid the manager now holds arrived in
			// this batch, for example the first two meshes added to an empty model. Adding one
			// grid to a model that already had one leaves the snapper alone.
			d_renderComp.repaint();
			if (!channel.getAddedObjs().isEmpty() &&
				 d_mediator.getGridManager().flatten().size() == channel.getAddedObjs().size()) 
			{
				setActiveSnapper(SNAPPER_MODEL_GRIDS);
			}

			//visibility changed
			if (channel.containsChange(PyroMod.EVT_VISIBILITY_CHANGED)) {
				updateSketchGridVisibility();
			}
		}

		//sketch grid visibility
		for (EventChannel channel: events.getAffectedChannels(SnapToGrid.class)) {
			// One visibility change is enough to refresh the sketch grid, so the loop stops at the
			// first match.
			if (channel.containsChange(PyroMod.EVT_VISIBILITY_CHANGED)) {
				updateSketchGridVisibility();
				break; 
			}
		}
		
		for (EventChannel channel: events.getAffectedChannels(PyroMod.class)) {
			// A whole-model change reloads everything. The selection is treated as changed, reset
			// clears the active floor to null, and the following line applies the model's real
			// active floor.
			if (channel.containsChange(PyroMod.EVT_MODEL_CHANGED)) {
				updateParticleOpts();

				d_renderComp.repaint();
				result.d_selectionChanged = true;
				reset();
				setActiveFloor(d_mediator.getFloorManager().getActive());
			} 
			
			//prefs updated
			if (channel.containsChange(PyroMod.EVT_PREFS_CHANGED)) {
				updatePrefs();
				d_renderComp.repaint();
			}
			
			// A change in rasterization properties rebuilds the displays of all FDS objects.
			if (channel.containsChange(PyroMod.EVT_RAST_PROPS)) {
				updateRasterizableObjs();
				d_renderComp.repaint();
			}
		}		

		//update particle tools
		for (EventChannel channel: events.getAffectedChannels(Particle.class)) {
			// Particle tools follow whether any particle is defined; the current tool is cancelled
			// if its tool gets disabled.
			if (channel.hasRemovedObjs() || channel.hasAddedObjs()) {
				updateParticleOpts();
			}
		}

		// The snapper sees events before the check below, so an emptied grid manager is detected
		// in the same batch.
		d_modelGridSnapper.processEvents(events);

		// With no grids left, model grid snapping falls back to the sketch grid.
		if (d_mediator.getGridManager().flatten().isEmpty() && 
			 d_currentSnapper == d_modelGridSnapper)
		{
			setActiveSnapper(SNAPPER_SKETCH_GRID);
		}
		
		// Clipping is updated before the display manager processes the batch.
		d_clipMgr.processEvents(events);
		d_dispMgr.processEvents(events, result);

		IEventRecord<Grid> gridEvts = events.getEvents(Grid.class);
		// With FDS preview on, removed grids or any grid change other than selection, visibility
		// or parent changes rebuild every FDS display. When grids were only added, just the FDS
		// objects inside each new grid's bounds are redisplayed.
		if (isFDSPreviewEnabled() && gridEvts.isModified()) {
			//FIXME: handle visibility changes
			if (gridEvts.hasRemovedObjs() ||
				 !gridEvts.areChangesExclusiveTo(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_PARENT_CHANGED)) 
			{
				updateRasterizableObjs(); // a big nuclear bomb
			} else {
				if (gridEvts.hasAddedObjs()) {
					Set<Grid> modGrids = gridEvts.getAddedObjs();
					Set<FDSObject> modObjs = new IdentityHashSet<>();
					for (Grid grid: modGrids) {
						var box = grid.getBounds();
						CollResult<IDisplayableGeomSrc,FDSObject> findResult = new CollResult<>(FDSObject.class);
						// Searches the geometry locator with a box test at 1e-6 tolerance around
						// the grid bounds and collects FDSObject hits.
						d_mediator.getGeomLocator().find(new AABoxTest(box,1.0e-6),findResult,true,true);
						modObjs.addAll(findResult.coll);
					}
					if (!modObjs.isEmpty()) {
						d_dispMgr.updateDisplays(modObjs);
						d_renderComp.repaint();
					}
				}
			}
		}

		//update UI elements after dispatching changes to other observers
		if (result.d_groupBoxUpdateNeeded)
			updateGroupBox();

		// Deferred to the end so tool enabling reads the selection after the display manager has
		// processed the batch.
		if (result.d_selectionChanged)
			updateToolsThatTargetSelectedObjects();

		//update active view if camera has changed
		d_cameraModifiedListener.update(events);

		// Paired with the pauseRender at the top of this method.
		d_renderComp.resumeRender();
	}

	/**
	 * Enabled only while the particle list has entries. A disabled tool that is currently running
	 * is cancelled.
	 */
	public void updateParticleOpts() {
		boolean partCloudEnabled = !d_mediator.getPartList().flatten().isEmpty();
		Tool[] partTools = { d_newPartCloudTool, d_newPartLocTool };
		for (Tool tool: partTools) {
			d_tools.getToolbarButton(tool).setEnabled(partCloudEnabled);
			if (!partCloudEnabled && d_tools.getCurrentTool() == tool)
				cancelCurrentTool();
		}
	}

	/**
	 * True only when addedObjs is non-empty, equals everything now in man, and every other
	 * composite is empty. For example, adding the first 3 obstructions to an empty model gives
	 * true; adding 1 to a model holding 3 gives false.
	 */
	public static <T extends IPyroObject> boolean isCamResetNeeded(Composite<T> man, Collection<? extends T> addedObjs, Composite<?>... otherMans) {
		if (addedObjs.isEmpty() ||
			 man.flatten().size() != addedObjs.size())
			return false;
		//make sure everything else is empty
		for (Composite<?> otherMan: otherMans) {
			if (!otherMan.flatten().isEmpty())
				return false;
		}
		return true;
	}
	//called when application is reset
	public void reset() {
		// Clears displays and grid snapping before reloading them, so objects from the previous
		// model are not left in any scene.
		d_dispMgr.removeAll();
		d_modelGridSnapper.removeAll();
		System.gc(); //clear old display objects
		
		updateGroupBox();
		// Section-box filters go back to their start states on each reset; the other filters keep
		// their current states.
		for (FilterActionInfo fi: d_clipFilterActions)
			fi.reset();
				
		d_dispMgr.addAll(); //add all items to the display
		d_modelGridSnapper.addAll(d_mediator);
		// A null floor makes applyFloorToProps use a default Floor.
		setActiveFloor(null); //clear active floor
	
		// Restores the active view's mode, camera and nav tool after the displays are loaded.
		initActiveView();
		
		System.gc(); //clear old display objects
	}

	public boolean isFDSPreviewEnabled() {
		// Returns on the first entry, since FDSPREVIEW is first in Filter and gets no separator,
		// so the null separators later in the array are never reached.
		for (FilterActionInfo fai: d_filterActions) {
			if (fai.action instanceof FDSPreviewAction)
				return ((FDSPreviewAction)fai.action).isSelected();
		}

		return false;
	}

	/**
	 * The sketch grid is visible only under an ortho camera while it is the current snapper.
	 */
	private void updateSketchGridVisibility() {
		boolean visible = (d_mainScenes.getCamera() instanceof OrthoCamera) && d_currentSnapper == d_sketchGrid;
		d_sketchGrid.setVisibility(visible,visible);
	}
	
	/**
	 * The origin marker shows only under an ortho camera with Show Origin selected.
	 */
	private void updateOriginVisibility() {
		d_origin.setVisible(d_mainScenes.getCamera() instanceof OrthoCamera && d_showOriginAction.isSelected());
	}
	
	public void addCameraChangeListener(CameraChangeListener listener) {
		d_cameraChangeListeners.add(listener);
	}
	
	public void removeCameraChangeListener(CameraChangeListener listener) {
		d_cameraChangeListeners.remove(listener);
	}
	
	/**
	 * Pushes a camera into every scene. Background, grid, origin, manipulator and tool scenes get
	 * copies, and the main geometry scenes share the camera. Grid and floor displays, snapper and
	 * origin visibility, the current tool, clipping and the layouts are then refreshed. Listeners
	 * are called last with the previous main view camera.
	 */
	private void setMainCamera(Camera camera) {
		Camera oldCamera = getMainView().getCamera();
	
		// Each auxiliary scene gets its own copy made from the new camera.
		d_backgroundScene.setCamera(camera.createCopyCam());
		d_gridScene.setCamera(camera.createCopyCam());
		d_originScene.setCamera(camera.createCopyCam());
		d_mainScenes.setCamera(camera);
		d_xformScenes.setCamera(camera);
		// Replaces the transform main scene's camera, set on the previous line, with a copy, so it
		// does not hold the same camera object as d_mainScenes.scene.
		d_xformScenes.scene.setCamera(camera.createCopyCam());

		d_manipScene.setCamera(camera.createCopyCam());
		d_manipToolScene.setCamera(camera.createCopyCam());

		// The axes follow the main scene's camera.
		d_axes.setBaseCamera(d_mainScenes.getCamera());
		d_dispMgr.d_gridDispMan.updateDisplays(d_mediator.getGridManager().flatten());
		d_dispMgr.d_floorDispMan.updateDisplays(d_mediator.getFloorManager().flatten());
		
		updateSketchGridVisibility();
		updateOriginVisibility();
		updateCurrentTool();
		updateSnapperVis();
		d_clipMgr.forceSceneClippingUpdate();
		initLayouts(d_currViewMode);
	
		// Listeners run after every scene and overlay has switched, so they can read the new
		// camera from any scene.
		for (CameraChangeListener list: d_cameraChangeListeners)
			list.cameraChanged(oldCamera,camera);
	}
	
	public View getMainView() {
		return d_mainView;
	}

	public interface CameraChangeListener {
	    void cameraChanged(Camera oldCamera, Camera newCamera);
	} 

	/**
	 * Returns -1 under a perspective camera, where the snapper buttons do not apply; in ortho
	 * returns the SNAPPER_ constant matching d_currentSnapper.
	 */
	public int getCurrentSnapper() {
		if (d_mainScenes.getCamera() instanceof OrthoCamera) {
			if (d_currentSnapper == null)
				return SNAPPER_NONE;
			else if (d_currentSnapper == d_sketchGrid)
				return SNAPPER_SKETCH_GRID;
			else
				return SNAPPER_MODEL_GRIDS;
		} else
			return -1;
	}

	/**
	 * Under a perspective camera the model grid snapper is returned even when another snapper is
	 * selected. updateSnapperVis relies on this, so in 3D only model grids are shown as snappers.
	 */
	public IGridSnapper getCurrentSnapperObj() {
		if (d_mainScenes.getCamera() instanceof OrthoCamera)
			return d_currentSnapper;
		else
			return d_modelGridSnapper;
	}

	public void setActiveSnapper(int snapper) {
		setActiveSnapper(snapper, true);
	}
	
	/**
	 * updateActions is false when SelectGridAction calls in, since its action is already selected.
	 * Any value other than the two named ids selects model grids.
	 */
	private void setActiveSnapper(int snapper, boolean updateActions) {
		if (snapper == SNAPPER_NONE) {
			d_currentSnapper = null;
			if (updateActions)
				d_noSnapperAction.setSelected(true);
		} else if (snapper == SNAPPER_SKETCH_GRID) {
			d_currentSnapper = d_sketchGrid;
			if (updateActions)
				d_sketchGridAction.setSelected(true);
		} else {
			d_currentSnapper = d_modelGridSnapper;
			if (updateActions)
				d_modelGridsAction.setSelected(true);
		}
		
		updateSnapperVis();
		// Grid spacing can only be edited while the sketch grid is the snapper.
		d_editGridSizeAction.setEnabled(d_currentSnapper == d_sketchGrid);
		d_dispMgr.d_gridDispMan.updateDisplays(d_mediator.getGridManager().flatten());
		updateSketchGridVisibility();
		updateCurrentTool();
	}

	/**
	 * Exactly one of the two snappers is visible, or neither when snapping is off in ortho.
	 */
	private void updateSnapperVis() {
		IGridSnapper currSnapper = getCurrentSnapperObj();
		d_sketchGrid.setVisible(currSnapper == d_sketchGrid);
		d_modelGridSnapper.setVisible(currSnapper == d_modelGridSnapper);
	}
	
	/**
	 * Seeds tool heights from a floor, or from a default Floor when f is null. With elevation 3 m
	 * and wall height 2.5 m, points, devices and particle locations sit at 4.25 m, HVAC nodes at
	 * 5.0 m, walls and blocks start at 3 m and are 2.5 m tall, and slabs sit one slab thickness
	 * below 3 m.
	 */
	protected void applyFloorToProps(Floor f) {
		f = f != null ? f : new Floor("");

		d_pointProps.set(DrawProps.LOCATION, f.getElevation().add(f.getWallHeight().scale(0.5)));
		d_devcProps.set(DrawProps.LOCATION, f.getElevation().add(f.getWallHeight().scale(0.5)));
		d_partLocProps.set(DrawProps.LOCATION, f.getElevation().add(f.getWallHeight().scale(0.5)));
		// HVAC nodes sit half a metre below the top of the wall height rather than at mid-height.
		d_hvacNodeProps.set(DrawProps.LOCATION, f.getElevation().add(f.getWallHeight().sub(new UnitDouble(0.5,SI.METER))));
		
		//meshes start at the slab bottom and span the wall height plus the slab thickness
		d_gridProps.set(DrawProps.LOCATION,f.getSlabBottom());
		// For example, a 2.5 m wall with a 0.2 m slab gives 2.7 m meshes starting at the slab
		// bottom.
		d_gridProps.set(DrawProps.HEIGHT,f.getWallHeight().add(f.getSlabThickness()));
		
		d_wallProps.set(DrawProps.LOCATION,f.getElevation());
		d_wallProps.set(DrawProps.HEIGHT,f.getWallHeight());
		
		d_blockProps.set(DrawProps.LOCATION,f.getElevation());
		d_blockProps.set(DrawProps.HEIGHT,f.getWallHeight());

		d_slabProps.set(DrawProps.LOCATION, f.getElevation().sub(f.getSlabThickness()));
		d_slabProps.set(DrawProps.THICKNESS, f.getSlabThickness());

		d_ventProps.set(DrawProps.LOCATION, f.getElevation());
	}

	/**
	 * Applies the floor to draw props before refreshing floor displays and clipping, then passes
	 * it to the grid display manager and model snapper. A null floor is handed on to those two
	 * unchanged.
	 */
	protected void setActiveFloor(Floor f) {
		applyFloorToProps(f);
		d_dispMgr.d_floorDispMan.updateDisplays(d_mediator.getFloorManager().flatten());
		d_clipMgr.forceSceneClippingUpdate();
		d_dispMgr.d_gridDispMan.setActiveFloor(f);
		d_modelGridSnapper.setActiveFloor(f);
	}

	public Floor getActiveFloor() {
		return d_mediator.getFloorManager().getActive();
	}
	
	/**
	 * Requires d_groupBox to already sit in a container; the constructor builds the group toolbar
	 * before the first call. The combo is removed and re-added at the same index so its position
	 * among its siblings is unchanged.
	 */
	private void updateGroupBox() {
		ModelComposite root = d_mediator.getObstructions();
		d_groupBox.setRoot(root);
		d_groupBox.setMaximumSize(d_groupBox.getPreferredSize()); //keep same size
		for (int m = 0; m < d_groupBox.getParent().getComponentCount(); m++)
			if (d_groupBox.getParent().getComponent(m) == d_groupBox) {
				Container parent = d_groupBox.getParent();
				parent.remove(m);
				parent.add(d_groupBox,m);
				break;
			}
	}

	/**
	 * Includes excluded no-clip geometry, the background scene and the grid scene.
	 */
	public AABox getModelSceneBounds() {
		return getModelSceneBounds(true);
	}
	
	public AABox getModelSceneBounds(boolean useExcluded) {
		BoundsCalculator bc = new BoundsCalculator();
		d_mainScenes.getBounds(bc, useExcluded);
		bc.add(d_backgroundScene);
		bc.add(d_gridScene);
		return bc.getBounds();
	}

	/**
	 * Excludes the excludedNoClip scene from the bounds and resets only the mode's current camera.
	 */
	public void resetCurrentCamera() {
		d_currViewMode.resetCurrentCamera(this, getModelSceneBounds(false), true);
	}

	/**
	 * Frames just the given display objects, with modelBounds false.
	 */
	public void resetCurrentCamera(Collection<? extends Object3D> objs) {
		Object3D[] objArr = objs.toArray(new Object3D[objs.size()]);
		BoundsCalculator bc = new BoundsCalculator();
		bc.add(objArr);
		d_currViewMode.resetCurrentCamera(this, bc.getBounds(), false);
	}

	/**
	 * Keeps the view direction and only fits the current main camera to the bounds.
	 */
	public void fillCamera() {
		AABox bounds = getModelSceneBounds(false);
		fillCameras(bounds,d_mainView.getCamera());
	}
	
	public void fillCameras(AABox bb, Camera... cameras) {
		for (Camera c: cameras) {
			AABox box = new AABox(bb);
			// Each camera works on its own copy of the box, so adjustments for one do not leak
			// into the next.
			c.ensureValidForReset(box,5);
			c.fillView(box,d_renderComp.getWidth(),d_renderComp.getHeight());
		}
	}
	
	public void beginWaitCursor() {
		EltaBex.getApp().beginWaitCursor();
	}
	
	public void endWaitCursor() {
		EltaBex.getApp().endWaitCursor();
	}

	/**
	 * New objects go into the group chosen in the combo.
	 */
	public ModelComposite getNewObstructionGroup() {
		return (ModelComposite)d_groupBox.getSelectedItem();
	}
	
	public MutuallyExclusiveAction getNoGridAction() {
		return d_noSnapperAction;
	}

	public MutuallyExclusiveAction getSketchGridAction() {
		return d_sketchGridAction;
	}

	public MutuallyExclusiveAction getModelGridsAction() {
		return d_modelGridsAction;
	}
	
	public guiStatusBar getStatusBar() {
		return d_statusBar;
	}
	
	public BooleanAction getShowGuidesAction() {
		return d_showGuidesAction;
	}
	
	/**
	 * Returns the two section-box actions in index order: enable, then show.
	 */
	public Collection<BooleanAction> getClipFilterActions() {
		return theUtil.map(Arrays.asList(d_clipFilterActions), ai -> ai.action);
	}

	/**
	 * Skips separator nulls; the result lines up with Filter.values().
	 */
	public Collection<BooleanAction> getFilterActions() {
		return Arrays.stream(d_filterActions)
					  .filter(Predicate.not(Objects::isNull))
					  .map(a -> a.action)
					  .collect(Collectors.toList());
	}
	
	public Action getEnableSectionBoxesAction() {
		return d_clipFilterActions[0].action;
	}
	
	public Action getShowSectionBoxesAction() {
		return d_clipFilterActions[1].action;
	}
	
	public BooleanAction getShowPointerAction() {
		return d_showPointerAction;
	}
	
	public EditSnapSize getEditSnapSizeAction() {
		return d_editGridSizeAction;
	}
	
	public BooleanAction getShowOriginAction() {
		return d_showOriginAction;
	}
	
	public BooleanAction getUseSVNavAction() {
		return d_useSVNavAction;
	}
	
	public ResetToAllObjectsAction getResetToAllAction() {
		return d_resetToAllAction;
	}
	
	public ResetToSelectedObjectsAction getResetToSelectedAction() {
		return d_resetToSelectedAction;
	}
	
	public FillViewAction getFillViewAction() {
		return d_fillViewAction;
	}
	
	public guiAction getSolidOutlinesAction() {
		return d_solidOutlinesAction;
	}

	public guiAction getRealisticAction() {
		return d_realisticAction;
	}

	public guiAction getRealisticOutlinesAction() {
		return d_realisticOutlinesAction;
	}

	public BooleanAction getDrawWireframeAction() {
		return d_wireframeAction;
	}

	/**
	 * Writes visibility toggles, per-mode render flags and hole cutting without a save flag.
	 * Smooth lighting is stored as true when a mode's light model is LOCAL_CAMERA.
	 */
	public void savePreferences() {
		//save the filter props
		PyroPrefs.set(PyroPrefs.ShowGridProp,d_showGridDivsAction.isSelected(), false);
		PyroPrefs.set(PyroPrefs.ShowBoundaryProp,d_showGridBoundaryAction.isSelected(), false);
		PyroPrefs.set(PyroPrefs.ShowBoundaryLinesProp,d_showGridOutlinesAction.isSelected(), false);
		PyroPrefs.set(PyroPrefs.ShowSystemMouseProp,getShowPointerAction().isSelected(), false);
		PyroPrefs.set(PyroPrefs.ShowGuidesProp,getShowGuidesAction().isSelected(), false);
		PyroPrefs.set(PyroPrefs.ShowOriginProp,getShowOriginAction().isSelected(), false);
		PyroPrefs.set(PyroPrefs.UseSVNavProp,getUseSVNavAction().isSelected(), false);

		//save the display options
		ISceneRenderOptions ro2d = d_mode2d.getRenderOptions(this);
		ISceneRenderOptions ro3d = d_mode3d.getRenderOptions(this);
		PyroPrefs.set(PyroPrefs.DrawWireframeProp2D,ro2d.get(ISceneRenderOptions.DRAW_WIREFRAME), false);
		PyroPrefs.set(PyroPrefs.DrawWireframeProp3D,ro3d.get(ISceneRenderOptions.DRAW_WIREFRAME), false);
		PyroPrefs.set(PyroPrefs.ShowAppearancesProp2D,ro2d.get(ISceneRenderOptions.DRAW_MATERIALS), false);
		PyroPrefs.set(PyroPrefs.ShowAppearancesProp3D,ro3d.get(ISceneRenderOptions.DRAW_MATERIALS), false);
		PyroPrefs.set(PyroPrefs.ShowOutlinesProp2D,ro2d.get(ISceneRenderOptions.DRAW_OUTLINES), false);
		PyroPrefs.set(PyroPrefs.ShowOutlinesProp3D,ro3d.get(ISceneRenderOptions.DRAW_OUTLINES), false);
		PyroPrefs.set(PyroPrefs.UseSmoothLightingProp2D,
					  ro2d.get(ISceneRenderOptions.LIGHTMODEL) == ISceneRenderOptions.LightModel.LOCAL_CAMERA, false);
		PyroPrefs.set(PyroPrefs.UseSmoothLightingProp3D,
					  ro3d.get(ISceneRenderOptions.LIGHTMODEL) == ISceneRenderOptions.LightModel.LOCAL_CAMERA, false);
		PyroPrefs.set(PyroPrefs.PREF_CUT_HOLES, d_drawProps.cutHoles(), false);
	}
	
	public JToolBar getViewOptionsToolbar() {
		return d_viewOptionsToolbar;
	}

	public JToolBar getClipPlanesToolbar() {
		return d_editClipPlanesToolbar;
	}
	
	public JToolBar getGroupToolbar() {
		return d_groupToolbar;
	}
	
	public JToolBar getEditToolbar() {
		return d_editToolbar;
	}
	
	/**
	 * The camera toolbar belongs to the current mode and is created on first use.
	 */
	public JToolBar getViewToolbar() {
		return d_currViewMode.getCameraToolbar(this);
	}
	
	public JToolBar getCreateToolbar() {
		return d_createToolbar;
	}

	public JToolBar getFilterToolbar() {
		return d_filterToolbar;
	}

	/**
	 * Builds a new toolbar on each call.
	 */
	public JToolBar getGridFilterToolbar() {
		return createGridFilterToolbar();
	}
	
	// inner classes --------------------------------------------------
	public class EditSnapSize extends guiAction {
		private static final long serialVersionUID = -7765942993335129025L;

		public EditSnapSize() {
			super(Intl.intl("Set Sketch Grid Spacing") + "...");
		}
		
		/**
		 * The spacing changes only when the dialog returns OK.
		 */
		@Override
		public void actionPerformed(ActionEvent evt) {
			EditSnapToGridDlg dlg = new EditSnapToGridDlg(Application.getApp().getActiveFrame(),
														  d_sketchGrid.getSpacing());
			if (dlg.doModal() == guiDialog.OK) {
				d_sketchGrid.setSpacing(dlg.getSpacing());
				d_renderComp.repaint();
			}
		}
	}
	
	/**
	 * Toggling recomputes origin visibility, which also needs an ortho camera.
	 */
	private class ShowOriginAction extends BooleanAction {
		private static final long serialVersionUID = 2802752637431449227L;

		public ShowOriginAction(boolean initValue) {
			super(Intl.intl("Show Origin"), initValue);
		}
		
		@Override
		protected void stateChanged() {
			updateOriginVisibility();
			d_renderComp.repaint();
		}
	}

	/**
	 * Returns null when there is no base icon, so text-labelled filters get no icon.
	 */
	private static Icon newVisIcon(Icon baseIcon, Icon decIcon) {
		return baseIcon == null ? null : new DecoratedIcon(baseIcon,decIcon,DecoratedIcon.BOTTOM_RIGHT);
	}

	/**
	 * Toggle action that shows or hides one object type through the display manager's filter. The
	 * type is keyed by class. Hidden state registers d_hideFilter. Shown state removes the filter
	 * when d_showFilter is the always-true predicate, or registers d_showFilter otherwise. An
	 * optional event tester re-runs the filter when matching events arrive.
	 */
	private class FilterAction<T> extends BooleanAction implements IEventObserver {
		private static final long serialVersionUID = -574190459864692128L;
		/**
		 * Key under which the predicate is registered; setViewFilterState matches on it with
		 * isAssignableFrom.
		 */
		private final Class<T> d_filterType;
		private final Predicate<? super T> d_hideFilter;
		private final Predicate<? super T> d_showFilter;
		private final Icon d_visIcon;
		private final Icon d_hiddenIcon;
		/**
		 * Null unless a filter depends on changing state, as CAMERAS and section-box visibility
		 * do; update is only reached when it is non-null, because only then is the action
		 * registered as an observer.
		 */
		private final Function<Events,Boolean> d_eventTester;

		/**
		 * Text-labelled variant: the label becomes the action name and the tooltip becomes the
		 * short description, with no icon.
		 */
		public FilterAction(String tooltip, String label, Class<T> filterType, boolean initShow ) {
			this(label,null,filterType,Predicates.<T>alwaysFalse(),initShow);
			putValue(SHORT_DESCRIPTION,tooltip);
		}

		/**
		 * Start state read from a boolean preference; used by the mesh visibility actions.
		 */
		public FilterAction(String desc, Icon baseIcon, Class<T> filterType, TypedProp<Boolean> boolPrefKey) {
			this(desc,baseIcon,filterType,PyroPrefs.getBoolean(boolPrefKey));
		}

		public FilterAction(String desc, Icon baseIcon, Class<T> filterType, boolean initShow) {
			this(desc,baseIcon,filterType,Predicates.<T>alwaysFalse(),initShow);
		}

		public FilterAction(String desc, Icon baseIcon, Class<T> filterType,
							 Predicate<? super T> hideFilter, boolean initShow) 
		{
			this(desc,baseIcon,filterType,hideFilter,Predicates.alwaysTrue(),null,initShow);
		}

		/**
		 * The lightbulb decorations mark the visible and hidden states on the base icon. The
		 * initial icon and filter registration run here, so the display filter already reflects
		 * initShow when construction ends.
		 */
		public FilterAction(String desc, Icon baseIcon, Class<T> filterType,
							 Predicate<? super T> hideFilter, 
							 Predicate<? super T> showFilter,
							 Function<Events,Boolean> eventTester,
							 boolean initShow) 
		{
			super(desc,initShow,baseIcon);
			d_visIcon = newVisIcon(baseIcon,PyroGuiUtil.loadEltaBexIcon("lightbulb16.png",8));
			d_hiddenIcon = newVisIcon(baseIcon,PyroGuiUtil.loadEltaBexIcon("lightbulb_off16.png",8));
			d_filterType = filterType;
			d_hideFilter = hideFilter;
			d_showFilter = showFilter;
			d_eventTester = eventTester;
			
			if (d_eventTester != null)
				EltaBex.getApp().getMediator().getEvents().addObserver(this);

			updateIcon();
			updateState();
		}
		
		/**
		 * Tells the display filter that objects of the filter type need re-testing, for example
		 * when the active view changes and a different set of cameras should be hidden.
		 */
		@Override
		public void update(Events events) {
			if (d_eventTester.apply(events)) {
				d_dispMgr.d_dispFilter.changed(d_filterType);
			}
		}

		/**
		 * Evaluated on each toggle, so the display filter always matches isSelected.
		 */
		private void updateState() {
			if ( !isSelected() ) 
				d_dispMgr.d_dispFilter.registerFilter(d_filterType, d_hideFilter);	
			else if (Predicates.alwaysTrue(d_showFilter))
				d_dispMgr.d_dispFilter.removeFilter(d_filterType);
			else
				d_dispMgr.d_dispFilter.registerFilter(d_filterType, d_showFilter);	
		}

		private void updateIcon() {
			if (isSelected()) 
				putValue(Action.SMALL_ICON,d_visIcon);
			else 
				putValue(Action.SMALL_ICON,d_hiddenIcon);
		}
		
		/**
		 * Wait cursor around the update, since changing the filter may rebuild many displays.
		 */
		@Override
		protected void stateChanged() {
			EltaBex.getApp().beginWaitCursor();
			updateIcon();
			updateState();
			getRenderComponent().repaint();
			EltaBex.getApp().endWaitCursor();
		}
	}

	/**
	 * Uses a private marker class as its filter type, so the inherited filter registration is
	 * keyed to a type used nowhere else. Its real effect is installing or removing the rasterizer.
	 */
	private class FDSPreviewAction extends FilterAction {
		private static final long serialVersionUID = 6411840680811353808L;
		private final class Filter {};

		public FDSPreviewAction() {
			super(Intl.intl("Preview FDS Blocks"),
				  PyroGuiUtil.loadEltaBexIcon("rasterized16.gif"),
				  Filter.class,
				  false);
		}

		/**
		 * The rasterizer switch and rebuild are queued on the event queue and run after the base
		 * toggle handling. The rasterizer is read from the mediator only while the action is
		 * selected.
		 */
		@Override
		protected void stateChanged() {
			super.stateChanged();

			EventQueue.invokeLater(new Runnable() {
				public void run() {
					FDSRasterization rasterizer = isSelected() ? d_mediator.getRasterizations() : null;
					getDrawProps().setRasterizer(rasterizer);
					updateRasterizableObjs();
					getRenderComponent().repaint();
				}
			});
		}
	}

	/**
	 * Rebuilds the displays of all FDS objects under the obstruction root. The geometry display
	 * manager's search tree is enabled only while a rasterizer is set.
	 */
	private void updateRasterizableObjs() {
		EltaBex.getApp().beginWaitCursor();
		var fdsObjs = d_mediator.getObstructions().flatten(FDSObject.class);
		boolean rasterizing = getDrawProps().getRasterizer() != null;
		d_dispMgr.d_geomDispMan.setSearchTreeEnabled(rasterizing, false);
		d_dispMgr.d_geomDispMan.updateDisplays(fdsObjs);
		EltaBex.getApp().endWaitCursor();
	}
	
	private class ShowGuidesAction extends BooleanAction {
		private static final long serialVersionUID = 5435063418982919330L;

		public ShowGuidesAction(boolean initValue) {
			super(Intl.intl("Show Cursor Guides"), initValue);
		}
		
		@Override
		protected void stateChanged() {
			updateCurrentTool();
			d_renderComp.repaint();
		}
	}
	
	private class ShowSystemMouseAction extends BooleanAction {
		private static final long serialVersionUID = -8774518959151462077L;
		
		public ShowSystemMouseAction(boolean initValue) {
			super(Intl.intl("Show System Mouse"), initValue);
		}
		
		@Override
		protected void stateChanged() {
			updateCurrentTool();
			d_renderComp.repaint();
		}
	}

	/**
	 * Switches the orbit tool between standard navigation at index 0 and Smokeview-style
	 * navigation at index 1.
	 */
	private class UseSVNavigationAction extends BooleanAction {
		private static final long serialVersionUID = 1969470262773663277L;

		public UseSVNavigationAction(boolean initValue) {
			super(Intl.intl("Use Smokeview-like Navigation"), initValue);
		}
		
		@Override
		protected void stateChanged() {
			d_orbitTool.tool.findFunc(SwitchingToolFunc.class).ifPresent( stf -> stf.setCurrentFunc(isSelected() ? 1 : 0) );
		}
	}

	/**
	 * The appearance actions set all three render flags at once on the current mode, so the combo
	 * mapping in initAppearanceComboFromPrefs stays consistent. Solid with outlines turns outlines
	 * on and wireframe and materials off.
	 */
	private class ShowSolidOutlinesAction extends guiAction {
		private static final long serialVersionUID = 1L;

		public ShowSolidOutlinesAction(boolean initValue) {
			super(Intl.intl("Solid with Outlines"),
				   new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/outlines.png")));
			putValue(Action.SHORT_DESCRIPTION, Intl.intl("Show Objects as Solids with Outlines"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_WIREFRAME, false);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_OUTLINES, true);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_MATERIALS, false);
			d_renderComp.repaint();
		}
	}

	private class ShowRealisticAction extends guiAction {
		private static final long serialVersionUID = 1L;

		public ShowRealisticAction(boolean initValue) {
			super(Intl.intl("Realistic"),
				  PyroGuiUtil.loadEltaBexIcon("textures.png"));
			putValue(Action.SHORT_DESCRIPTION, Intl.intl("Show Objects Using Surface Appearances"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_WIREFRAME, false);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_OUTLINES, false);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_MATERIALS, true);
			d_renderComp.repaint();
		}
	}

	private class ShowRealisticOutlinesAction extends guiAction {
		private static final long serialVersionUID = 1L;

		public ShowRealisticOutlinesAction(boolean initValue) {
			super(Intl.intl("Realistic with Outlines"),
				   new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/texturesOutline.png")));
			putValue(Action.SHORT_DESCRIPTION, Intl.intl("Show Objects Using Surface Appearance with Outlines"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_WIREFRAME, false);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_OUTLINES, true);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_MATERIALS, true);
			d_renderComp.repaint();
		}
	}

	/**
	 * Shared by the Wireframe and Solid entries; d_wireframe picks which. Both clear outlines and
	 * materials and re-apply the mode's polygon offsets.
	 */
	private class UseWireframeAction extends BooleanAction {
		private static final long serialVersionUID = -1071282092337624521L;
		private final boolean d_wireframe;

		public UseWireframeAction(String name, String desc, boolean selected, String iconLocation, boolean wireframe) {
			super(name, selected, new ImageIcon(ClassLoader.getSystemResource(iconLocation)));
			putValue(Action.SHORT_DESCRIPTION, desc);
			d_wireframe = wireframe;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_WIREFRAME, d_wireframe);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_OUTLINES, false);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_MATERIALS, false);
			getCurrentViewMode().updateOffset();
			d_renderComp.repaint();
		}
	}

	/**
	 * Gives the roam tool the current model bounds. For any CursorTool, applies the guide and
	 * pointer toggles, binds it to the main view and makes it the only entry in the tool overlay
	 * layer.
	 */
	private void updateCurrentTool() {
		//update roam tool
		Tool tool = d_tools.getCurrentTool();
		if (tool == d_modGameRoamTool.tool) {
			AABox modelBounds = getModelSceneBounds();
			d_modGameRoamTool.tool.findFunc(RoamFunc.class).ifPresent( rf -> rf.setModelBounds(modelBounds) );
		}
		
		if (tool instanceof CursorTool) {
			CursorTool ctool = (CursorTool)tool;
			ctool.setGuidesVisible(d_showGuidesAction.isSelected());
			ctool.setPointerVisible(d_showPointerAction.isSelected());
			ctool.setView(getMainView());
			// Clearing first keeps the overlay to a single cursor tool.
			d_toolLayer.clear();
			d_toolLayer.add(ctool);
		}
	}
	
	public ClippingManager getClipManager() {
		return d_clipMgr;
	}
	
	private class ResetToAllObjectsAction extends guiAction {
		private static final long serialVersionUID = 575148560236721658L;
		
		public ResetToAllObjectsAction() {
			super(Intl.intl("Reset View to All Objects"),
				  PyroGuiUtil.loadTeciIcon("ZoomFit16.gif"));
			putValue(Action.SHORT_DESCRIPTION, Intl.intl("Reset View to All Visible Objects"));
			putValue(Action.ACCELERATOR_KEY, Accelerators.RESET_VIEW);
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			resetCurrentCamera();
			d_renderComp.repaint();
		}
	}
	
	/**
	 * Frames the displays of selected geometry objects, ignoring display objects that are not
	 * Object3D.
	 */
	private class ResetToSelectedObjectsAction extends guiAction {
		private static final long serialVersionUID = 6747950754014970066L;
		
		public ResetToSelectedObjectsAction() {
			super(Intl.intl("Reset View to Selected Objects"),
				  PyroGuiUtil.loadEltaBexIcon("ZoomSelectedObjs16.gif"));
			putValue(Action.SHORT_DESCRIPTION, Intl.intl("Reset View to Visible, Selected Objects"));
			putValue(Action.ACCELERATOR_KEY, Accelerators.RESET_SELECTED);
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			Collection<? extends IPyroGeomSrc> objs = d_mediator.getSelectionModel().flatten(IPyroGeomSrc.class);
			List<Object3D> displays = new ArrayList<>(objs.size());
			displays.addAll(theUtil.filter(d_dispMgr.getDisplayObjs(objs),Object3D.class));
			// Leaves the camera unchanged when nothing selected has a display.
			if (displays.isEmpty())
				return; //nothing to reset to
			
			resetCurrentCamera(displays);
			d_renderComp.repaint();
		}
	}
	
	private class FillViewAction extends guiAction {
		private static final long serialVersionUID = 4134387244026864947L;
		
		public FillViewAction() {
			super(Intl.intl("Fill View"),
				  PyroGuiUtil.loadEltaBexIcon("fillview16.gif"));
			putValue(Action.SHORT_DESCRIPTION, Intl.intl("Fill view without resetting view angle"));
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			fillCamera();
			d_renderComp.repaint();
		}
	}

	/**
	 * Debug key handler: F12 prints memory use in MB before and after a forced collection and
	 * finalization. Integer division by 1024 twice turns 268435456 bytes into 256.
	 */
	private static class GCListener extends KeyAdapter {
		public void keyPressed(KeyEvent evt) {
			if (evt.getKeyCode() == KeyEvent.VK_F12) {
				long total   = Runtime.getRuntime().totalMemory() / 1024 / 1024;
				long freemem = Runtime.getRuntime().freeMemory()  / 1024 / 1024;
				long inuse   = total - freemem;
				System.out.printf("in use before: %d MB%n", inuse);
				System.gc();
				System.runFinalization();
				long totalnow   = Runtime.getRuntime().totalMemory() / 1024 / 1024;
				long freenow = Runtime.getRuntime().freeMemory()  / 1024 / 1024;
				long inusenow = totalnow - freenow;
				long delta = inuse - inusenow; 
				System.out.printf("in use after: %d MB (freed %d MB)%n", inusenow, delta);
				System.out.printf("total: %d (%d) MB%n", totalnow, freenow);
			}
		}
	}

	/**
	 * Start state comes from d_drawProps, which the constructor seeded from PREF_CUT_HOLES.
	 * Toggling updates draw props and geometry search enablement, then rebuilds every geometry
	 * display.
	 */
	public class CutHolesAction extends BooleanAction {
		private static final long serialVersionUID = -1761223646899256562L;

		public CutHolesAction() {
			super(Intl.intl("Cut Holes From Obstructions"), d_drawProps.cutHoles());
		}

		@Override
		protected void stateChanged() {
			EltaBex.getApp().beginWaitCursor();
			d_drawProps.setCutHoles(isSelected());
			d_mediator.updateGeomSearchesEnabled(isHoleCuttingEnabled());
			d_dispMgr.d_geomDispMan.updateAll(); //rebuild all geometry displays
			d_renderComp.repaint();
			EltaBex.getApp().endWaitCursor();
		}
	}

	public boolean isHoleCuttingEnabled() {
		return d_drawProps.cutHoles();
	}

	/**
	 * One action per snapper id, grouped so only one stays selected.
	 */
	public class SelectGridAction extends MutuallyExclusiveAction {
		private static final long serialVersionUID = -234522650277828853L;
		private final int d_grid;

		public SelectGridAction(int grid, boolean selected) {
			super(getSnappingName(grid),selected);
			d_grid = grid;
		}

		@Override
		protected void stateChanged() {
			// Deselection is ignored; the newly selected action in the group does the switch.
			if (!isSelected())
				return;
			setActiveSnapper(d_grid,false);
			getRenderComponent().repaint();
		}
	}

	private static String getSnappingName(int action) {
		if (action == SNAPPER_NONE)
			return Intl.intl("Disable Grid Snapping");
		else if (action == SNAPPER_SKETCH_GRID)
			return Intl.intl("Snap to Sketch Grid");
		else
			return Intl.intl("Snap to Model Grids");
	}

	public Action getToolPropsAction() {
		return d_toolPropsAction;
	}


	/**
	 * Opens a properties dialog for the current tool and stays enabled only while that tool has
	 * editable properties. It registers itself as a tool-change listener in its constructor, so
	 * the enabled state follows the current tool.
	 */
	private class ToolPropsAction extends AbstractAction implements ToolManager.ToolChangeListener {
		private static final long serialVersionUID = 1858041037199422964L;

		public ToolPropsAction() {
			super(Intl.intl("Tool Properties..."),PyroGuiUtil.loadTeciIcon("Preferences16.gif"));
			putValue(SHORT_DESCRIPTION,Intl.intl("Tool Properties"));
			d_tools.addToolChangeListener(this);
		}

		public void updateStatus() {
			Set<DrawProps.Prop<?>> props = getPropSet(d_tools.getCurrentTool());
			setEnabled(!props.isEmpty());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Tool currTool = d_tools.getCurrentTool();
			Set<DrawProps.Prop<?>> propSet = getPropSet(currTool);
			if (!propSet.isEmpty()) {
				DrawProps props = getProps(currTool);
				ToolPropertiesDlg dlg = null;
				// Measure tools are ADrawTools too but are left out here. Drawing tools use their
				// ToolMeta object type and geometry type to choose the name, thickness
				// description, surface filter and property set.
				if (currTool instanceof ADrawTool && !(currTool instanceof MeasureTool)) {
					ToolMeta meta = getMeta(currTool);
					DrawProps.ObjType objType = meta.objCreateType;
					Class<? extends IGeom> geomType = ((ADrawTool)currTool).getGeomType();
					dlg = new ToolPropertiesDlg(EltaBex.getApp().getActiveFrame(),
						    					d_mediator,
						    					getMainView().getCamera(),
						    					DrawProps.getNameKey(objType),
						    					props.getThicknessDesc(objType,geomType),
						    					props.getSurfFilter(objType,geomType),
						    					props,
						    					propSet);
				} else if (currTool instanceof SurfacePainterTool) {
					Predicate<Surface> surfFilter = SurfacePainterTool.getSurfFilter();
					dlg = new ToolPropertiesDlg(EltaBex.getApp().getActiveFrame(),
							 					d_mediator,
												getMainView().getCamera(),
												null,
												null,
												surfFilter,
												props,
												Sets.fromArrayHS(new DrawProps.Prop<?>[] {
																 DrawProps.SURFACE,
																 DrawProps.COLOR,
																 DrawProps.SPECIFY_COLOR,
																 DrawProps.SPECIFY_SURFACE,
																 DrawProps.REMOVE_TEX_UV}));
				} else if (currTool instanceof SurfacePickerTool) {
					dlg = new ToolPropertiesDlg(EltaBex.getApp().getActiveFrame(),
												d_mediator,
												getMainView().getCamera(),
												null,
												null,
												Filters.<Surface>acceptAll(Surface.class),		 
												props,
												Sets.fromArrayHS(new DrawProps.Prop<?>[] {
																 DrawProps.SPECIFY_COLOR,
																 DrawProps.SPECIFY_SURFACE}));
				}

				// After OK, saved props are pushed to the active drawing tool through the bridge.
				if (dlg != null && dlg.doModal() == guiDialog.OK) {
					dlg.saveProps();
					d_drawToolBridge.updateProps();
					d_renderComp.repaint();
				}
			}
		}

		@Override
		public void toolWillChanged(Tool oldTool, Tool newTool) {
			updateStatus();
		}

		/**
		 * Tools that are not IAdvancedTool have no props, which makes getPropSet return an empty
		 * set.
		 */
		private DrawProps getProps(Tool tool) {
			return tool instanceof IAdvancedTool ? ModelView.getProps((IAdvancedTool)tool) : null;
		}

		private ToolMeta getMeta(Tool tool) {
			if (tool != null) {
				ToolManager.ToolProps props = d_tools.getProps(tool);
				return props.meta instanceof ToolMeta ? (ToolMeta)props.meta : null;
			} else
				return null;
		}

		/**
		 * Drawing tools get the props for their object and geometry types, with THICKNESS dropped
		 * for mesh and box tools. The painter and picker tools get fixed sets, and any other tool
		 * gets none.
		 */
		@SuppressWarnings("unchecked")
		private Set<DrawProps.Prop<?>> getPropSet(Tool currTool) {
			DrawProps props = getProps(currTool);
			if (props == null)
				return Collections.EMPTY_SET;

			if (currTool instanceof ADrawTool && !(currTool instanceof MeasureTool)) {
				ToolMeta meta = getMeta(currTool);
				DrawProps.ObjType objType = meta.objCreateType;
				Class<? extends IGeom> geomType = ((ADrawTool)currTool).getGeomType();
				Set<DrawProps.Prop<?>> results = props.getPropTypes(objType,geomType);
				if (currTool instanceof DrawGridGeomTool || 
					currTool instanceof DrawAABoxGeomTool) 
				{
					results.remove(DrawProps.THICKNESS); //no thickness for mesh or box tools
				}

				return results;
			} else if (currTool instanceof SurfacePainterTool) {
				return Sets.fromArrayHS(new DrawProps.Prop<?>[] {
										DrawProps.SURFACE,
									    DrawProps.COLOR,
										DrawProps.SPECIFY_COLOR,
										DrawProps.SPECIFY_SURFACE,
										DrawProps.REMOVE_TEX_UV});
			} else if (currTool instanceof SurfacePickerTool) {
				return Sets.fromArrayHS(new DrawProps.Prop<?>[] {
										DrawProps.SPECIFY_COLOR,
										DrawProps.SPECIFY_SURFACE});
			} else {
				return Collections.emptySet();
			}
		}
	}

	/**
	 * Mode contract used by ModelView: each mode supplies its camera, navigation tool, render
	 * options, toolbars, layout and tool filter. activate and deactivate bracket the time the mode
	 * is current.
	 */
	public interface IViewMode {
		Camera getCamera(ModelView mv);
		Tool getNavTool(ModelView mv);

		void activate(ModelView mv);
		void deactivate(ModelView mv);

		void resetCurrentCamera(ModelView mv, AABox bounds, boolean modelBounds);
		void resetAllCameras(ModelView mv, AABox bounds, boolean modelBounds);

		//get rendering options
		ISceneRenderOptions getRenderOptions(ModelView mv);

		//get the appropriate camera toolbar
		JToolBar getCameraToolbar(ModelView mv);

		//fill the filter toolbar with the grid options
		void initGridFilterToolbar(ModelView mv, JToolBar tb);

		//initialize the layout
		void initLayout(ModelView mv, OverlayLayout layout, boolean includeRestoreLayer);

		//update rendering offsets
		void updateOffset();

		//return predicate to select enabled tools
		Predicate<Tool> getToolFilter(ModelView mv);
	}

	/**
	 * Shared mode logic: keeps the main, patch and no-clip render options, remembers the last tool
	 * used in the mode, builds the camera toolbar once, and hides toolbar buttons for tools its
	 * filter rejects while active.
	 */
	public static abstract class AViewMode implements IViewMode {
		private final SceneRenderOptions d_renderOptions;
		private final SceneRenderOptions d_patchRenderOptions;
		private final SceneRenderOptions d_noclipRenderOptions;
		/**
		 * Wraps the main and patch options together, with a filter accepting DRAW_WIREFRAME.
		 * getRenderOptions returns this wrapper, so appearance actions go through it.
		 */
		private final CachedRenderOptions d_cachedOptions;
		/**
		 * Null until the mode is first activated or deactivated. activate falls back to the
		 * default tool while it is null.
		 */
		private Tool d_lastTool = null;

		private JToolBar d_toolbar = null;

		public static final boolean USE_NEGATIVE_POLYOFFSET = false; 
		public AViewMode(SceneRenderOptions renderOptions) {
			d_renderOptions = renderOptions;
			// Patch options start as a copy of the main options; updateOffset then gives them a
			// smaller solid offset.
			d_patchRenderOptions = d_renderOptions.clone();
			d_noclipRenderOptions = new SceneRenderOptions();
			d_noclipRenderOptions.setDrawOutlines(true);

			d_cachedOptions = new CachedRenderOptions(new MultiSceneRenderOptions(d_renderOptions,d_patchRenderOptions),
													  Filters.accept(ISceneRenderOptions.DRAW_WIREFRAME));
			updateOffset();
		}

		@Override
		public ISceneRenderOptions getRenderOptions(ModelView mv) {
			return d_cachedOptions;
		}

		/**
		 * When the mode is current, returns the tool manager's root tool; otherwise the remembered
		 * or default tool.
		 */
		@Override
		public Tool getNavTool(ModelView mv) {
			//if we're current, just return the root
			if (mv.d_currViewMode==this)
				return mv.d_tools.getRootTool();
			if (d_lastTool == null)
				return getDefaultTool(mv);
			else
				return d_lastTool;
		}

		/**
		 * Main solids get polygon offset {1,1} and patches {0.5,0.5}; outlines get none.
		 */
		@Override
		public void updateOffset() {
			d_renderOptions.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {1, 1});
			d_renderOptions.set(ISceneRenderOptions.OUTLINE_POLYGON_OFFSET, new float[] {0, 0});

			d_patchRenderOptions.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {0.5f, 0.5f});
			d_patchRenderOptions.set(ISceneRenderOptions.OUTLINE_POLYGON_OFFSET, new float[] {0, 0});
		}

		protected abstract JToolBar createCameraToolbar(ModelView mv);
		protected abstract Tool getDefaultTool(ModelView mv);

		/**
		 * Restores the mode's tool, hides buttons of tools the mode rejects, and applies its
		 * render options to the main, transform and manipulator scenes. Subclasses must set the
		 * camera and display mode around this call.
		 */
		@Override
		public void activate(ModelView mv) {
			if (d_lastTool == null) {
				d_lastTool = getDefaultTool(mv);
			}

			mv.d_tools.setCurrentTool(d_lastTool);

			for (Tool tool: theUtil.filter(mv.d_tools.getTools(), getToolFilter(mv).negate())) {
				mv.d_tools.getToolbarButton(tool).setVisible(false);
			}

			applyRenderOptions(mv, d_renderOptions, d_patchRenderOptions, d_noclipRenderOptions);
			updateOffset();
		}

		/**
		 * Remembers the current tool for the next activation and shows again the buttons this mode
		 * hid.
		 */
		@Override
		public void deactivate(ModelView mv) {
			d_lastTool = mv.d_tools.getCurrentTool();
			for (Tool tool: theUtil.filter(mv.d_tools.getTools(), getToolFilter(mv).negate())) {
				mv.d_tools.getToolbarButton(tool).setVisible(true);
			}
		}

		/**
		 * Also syncs the wireframe and solid actions with the options.
		 */
		private void applyRenderOptions(ModelView mv, SceneRenderOptions options, SceneRenderOptions patchOptions, SceneRenderOptions noclipOptions) {
			mv.d_xformScenes.setDrawProps(options, patchOptions, noclipOptions);
			mv.d_mainScenes.setDrawProps(options, patchOptions, noclipOptions);
			mv.d_manipScene.setDrawProps(options);
			mv.d_wireframeAction.setSelected(options.drawWireframe());
			mv.d_solidAction.setSelected(!options.drawWireframe());
		}

		@Override
		public JToolBar getCameraToolbar(ModelView mv) {
			if (d_toolbar == null)
				d_toolbar = createCameraToolbar(mv);
			return d_toolbar;
		}

		protected static void resetCameras(ModelView mv, AABox bounds, boolean modelBounds, PredefCam... cams) {
			resetCameras(mv, bounds, modelBounds, Arrays.asList(cams));
		}

		/**
		 * Each camera is validated on a copy of the bounds with the value 5, then reset to its
		 * preset orientation and fitted to the render component's size.
		 */
		protected static void resetCameras(ModelView mv, AABox bounds, boolean modelBounds, Collection<PredefCam> cams) {
			for (PredefCam c: cams) {
				AABox box = c.cam.ensureValidForReset(new AABox(bounds),5);
				c.cam.reset(c.resetZ,c.resetY,box,mv.d_renderComp.getWidth(),mv.d_renderComp.getHeight());
			}
		}
	}

	/**
	 * Perspective mode: one shared perspective camera, 3D select as the default tool, and the 2D
	 * select tool rejected. Its reset buttons re-orient the shared camera.
	 */
	public static class ViewMode3D extends AViewMode {

		/**
		 * One reset action per 3D preset, created in the constructor and reused by the camera
		 * toolbar.
		 */
		private final Map<PredefCam,ChangeViewListener3d> d_cameraActionMap;

		public ViewMode3D(ModelView mv) {
			super(createRenderOptions());
			d_cameraActionMap = new IdentityHashMap<>();
			for (PredefCam cam: getCams()) {
				ChangeViewListener3d listner = new ChangeViewListener3d(mv,cam);
				d_cameraActionMap.put(cam, listner);
			}
		}

		/**
		 * Start flags come from the 3D preferences, with the LOCAL_CAMERA light model.
		 */
		private static SceneRenderOptions createRenderOptions() {
			SceneRenderOptions ro = new SceneRenderOptions();
			ro.setDrawWireframe(PyroPrefs.getBoolean(PyroPrefs.DrawWireframeProp3D));
			ro.setShowMaterials(PyroPrefs.getBoolean(PyroPrefs.ShowAppearancesProp3D));
			ro.setDrawOutlines(PyroPrefs.getBoolean(PyroPrefs.ShowOutlinesProp3D));
			ro.setLightModel(ISceneRenderOptions.LightModel.LOCAL_CAMERA);
			return ro;
		}

		@Override
		public Camera getCamera(ModelView mv) {
			return s_perspCam;
		}

		@Override
		protected Tool getDefaultTool(ModelView mv) {
			return mv.d_manipTool3D.tool;
		}

		/**
		 * Only the 2D select tool is unavailable in 3D.
		 */
		@Override
		public Predicate<Tool> getToolFilter(ModelView mv) {
			return Filters.reject(mv.d_manipTool2D.tool);
		}

		@Override
		public void activate(ModelView mv) {
			// The camera is switched before super.activate, so the tool and render state are set
			// up under the perspective camera.
			mv.setMainCamera(s_perspCam);
			mv.d_dispMgr.updateMode(this);
			super.activate(mv);
		}

		@Override
		public void deactivate(ModelView mv) {
			super.deactivate(mv);
		}

		/**
		 * Both resets use TOP_3D. All 3D presets share s_perspCam, so this re-orients that camera
		 * to look from the top.
		 */
		@Override
		public void resetAllCameras(ModelView mv, AABox bounds, boolean modelBounds) {
			resetCameras(mv,bounds,modelBounds,PredefCam.TOP_3D);
		}

		@Override
		public void resetCurrentCamera(ModelView mv, AABox bounds, boolean modelBounds) {
			resetCameras(mv,bounds,modelBounds,PredefCam.TOP_3D);
		}

		/**
		 * Renders the main, transform and manipulator scenes through s_perspCam inside a gamma
		 * panel. Then comes a depth clear, the tool scene, and a Z-fit-only pass over all scenes.
		 * The on-screen copy wraps the gamma panel in a quick-restore layer.
		 */
		@Override
		public void initLayout(ModelView mv, OverlayLayout layout, boolean includeRestoreLayer) {
			//wrap everything in a gamma correction panel
			RenderPanel gammaPanel = new RenderPanel();
			gammaPanel.setOptions(RenderPanel.OPT_GAMMA_CORRECT);
			OverlayLayout gammaLayout = new OverlayLayout();
			gammaPanel.setLayoutManager(gammaLayout);
	
			if (includeRestoreLayer) {
				QuickSaveRestoreLayer qsrComp = createQuickRestoreLayout();
				OverlayLayout restoreLayout = new OverlayLayout();
				qsrComp.setLayoutManager(restoreLayout);
				restoreLayout.add(gammaPanel);
				layout.add(qsrComp);
			} else {
				layout.add(gammaPanel);
			}

			// Order follows getRenderScenes: main then transform scenes, and the manipulator scene
			// last.
			List<IRenderable> scenes = new ArrayList<>();
			mv.d_mainScenes.getRenderScenes(scenes);	
			mv.d_xformScenes.getRenderScenes(scenes);
			scenes.add(mv.d_manipScene);

			gammaLayout.add(mv.d_colorLayer);
			gammaLayout.add(new SceneRenderer(s_perspCam,
										      theUtil.toArray(scenes, IRenderable.class)));

			//clear Z-buffer
			layout.add(new ClearableBackground(false,true));

			//render tool
			layout.add(new SceneRenderer(mv.d_manipToolScene));
			// The tool scene is added to the list only after the gamma renderer was built, so it
			// joins only the Z-fit pass.
			scenes.add(mv.d_manipToolScene);
			SceneRenderer zfitAll = new SceneRenderer(s_perspCam,theUtil.toArray(scenes, IRenderable.class));
			zfitAll.setMode(SceneRenderer.Mode.Z_FIT_ONLY);
			layout.add(zfitAll);
		}

		protected Collection<PredefCam> getCams() {
			return PredefCam.get(cam -> cam.is3D());
		}

		@Override
		public void initGridFilterToolbar(ModelView mv, JToolBar tb) {
			tb.add(createToggleButton(mv.d_showGridDivsAction));
			tb.add(createToggleButton(mv.d_showGridBoundaryAction));
			tb.add(createToggleButton(mv.d_showGridOutlinesAction));
		}

		/**
		 * Each preset's action is added under its name in the toolbar's action map as well as
		 * being shown as a button.
		 */
		@Override
		public JToolBar createCameraToolbar(ModelView mv) {
			JToolBar toolbar = new JToolBar();
			toolbar.setFloatable(false);
			for (PredefCam cam: getCams()) {
				ChangeViewListener3d listener = d_cameraActionMap.get(cam);
				toolbar.getActionMap().put(cam.name, listener);
				toolbar.add(listener);
			}

	       Utils.noToolBarFocus(toolbar);
	       return toolbar;
		}

		public Map<PredefCam,AChangeViewListener> getViewActionMap() {
			return Collections.unmodifiableMap(d_cameraActionMap);
		}

		private class ChangeViewListener3d extends AChangeViewListener {
			private static final long serialVersionUID = 1L;

			public ChangeViewListener3d(ModelView mv, PredefCam c) {
				super(mv,c,false);
				putValue(Action.SHORT_DESCRIPTION,getDescriptionString());
			}

			/**
			 * Resets the shared perspective camera to this preset's orientation using the full
			 * model bounds.
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				AABox bounds = getModelView().getModelSceneBounds();
				resetCameras(getModelView(),bounds,true,getCam());
				getModelView().d_renderComp.repaint();
			}

			protected String getDescriptionString() {
				return String.format(Intl.intl("%s View"),getCam().name);
			}
		}
	}

	/**
	 * Orthographic mode: one OrthoCamera per 2D preset, with TOP_2D current at first. Wall and
	 * room tools are enabled only in top or bottom view. The 3D select, orbit and roam tools are
	 * rejected.
	 */
	public static class ViewMode2D extends AViewMode {
		private final Map<PredefCam,ChangeViewListener2d> d_cameraActionMap;
		/**
		 * Only setCamera changes this; getCamera and resetCurrentCamera read it.
		 */
		private PredefCam d_currCam = PredefCam.TOP_2D;

		public ViewMode2D(ModelView mv) {
			super(createRenderOptions());
			d_cameraActionMap = new IdentityHashMap<>();
			for (PredefCam cam: getCams()) {
				// Only the starting camera's action begins selected.
				ChangeViewListener2d listener = new ChangeViewListener2d(mv,cam,cam==d_currCam);
				d_cameraActionMap.put(cam, listener);
			}
		}

		@Override
		public Camera getCamera(ModelView mv) {
			return d_currCam.cam;
		}

		private static SceneRenderOptions createRenderOptions() {
			SceneRenderOptions ro = new SceneRenderOptions();
			ro.setDrawWireframe(PyroPrefs.getBoolean(PyroPrefs.DrawWireframeProp2D));
			ro.setShowMaterials(PyroPrefs.getBoolean(PyroPrefs.ShowAppearancesProp2D));
			ro.setDrawOutlines(PyroPrefs.getBoolean(PyroPrefs.ShowOutlinesProp2D));
			ro.setLightModel(ISceneRenderOptions.LightModel.LOCAL_CAMERA);
			return ro;
		}

		/**
		 * Unlike 3D, draws the background and the grid with origin inside the gamma panel, then
		 * clears depth before the model scenes. The grid and background therefore never hide model
		 * geometry. Renderers take the grid and main scene cameras as they are now, which is why
		 * setMainCamera rebuilds layouts.
		 */
		@Override
		public void initLayout(ModelView mv, OverlayLayout layout, boolean includeRestoreLayer) {
			//wrap everything in a gamma correction panel
			RenderPanel gammaPanel = new RenderPanel();
			gammaPanel.setOptions(RenderPanel.OPT_GAMMA_CORRECT);
			OverlayLayout gammaLayout = new OverlayLayout();
			gammaPanel.setLayoutManager(gammaLayout);

			if (includeRestoreLayer) {
				QuickSaveRestoreLayer qsrComp = createQuickRestoreLayout();
				OverlayLayout restoreLayout = new OverlayLayout();
				qsrComp.setLayoutManager(restoreLayout);
				restoreLayout.add(gammaPanel);
				layout.add(qsrComp);
			} else {
				//don't add quick restore layout. just add gamma panel directly.
				layout.add(gammaPanel);
			}

			List<IRenderable> scenes = new ArrayList<>();
			mv.d_mainScenes.getRenderScenes(scenes);
			mv.d_xformScenes.getRenderScenes(scenes);
			scenes.add(mv.d_manipScene);

			gammaLayout.add(mv.d_colorLayer);
			gammaLayout.add(new SceneRenderer(mv.d_backgroundScene));
			gammaLayout.add(new SceneRenderer(mv.d_gridScene.getCamera(),mv.d_gridScene,mv.d_originScene));
			gammaLayout.add(new ClearableBackground(false,true));

			// Depth was cleared just before, so only model depth counts from here.
			gammaLayout.add(new SceneRenderer(mv.d_mainScenes.getCamera(),
										  theUtil.toArray(scenes, IRenderable.class)));

			//clear Z-buffer
			layout.add(new ClearableBackground(false,true));

			//render tool
			layout.add(new SceneRenderer(mv.d_manipToolScene));
			scenes.add(mv.d_manipToolScene);
			SceneRenderer zfitAll = new SceneRenderer(mv.d_mainScenes.getCamera(),theUtil.toArray(scenes, IRenderable.class));
			zfitAll.setMode(SceneRenderer.Mode.Z_FIT_ONLY);
			layout.add(zfitAll);
		}


		/**
		 * In 2D only the mesh outline toggle is offered.
		 */
		@Override
		public void initGridFilterToolbar(ModelView mv, JToolBar tb) {
			tb.add(createToggleButton(mv.d_showGridOutlinesAction));
		}

		/**
		 * The preset actions form one mutually exclusive button group, so one 2D camera shows as
		 * selected.
		 */
		@Override
		public JToolBar createCameraToolbar(ModelView mv) {
			JToolBar toolbar = new JToolBar();
			toolbar.setFloatable(false);
			ArrayList<ChangeViewListener2d> listeners = new ArrayList<>();
			for (PredefCam cam: getCams()) {
				ChangeViewListener2d listener = d_cameraActionMap.get(cam);
				toolbar.getActionMap().put(cam.name, listener);
				listeners.add(listener);
			}

			guiUtil.addMEToolbarItems(toolbar,listeners.toArray(new ChangeViewListener2d[0]));

	       Utils.noToolBarFocus(toolbar);
	       return toolbar;
		}

		@Override
		protected Tool getDefaultTool(ModelView mv) {
			return mv.d_manipTool2D.tool;
		}

		/**
		 * Orbit and roam need a perspective camera, and the 3D select tool has a 2D counterpart.
		 */
		@Override
		public Predicate<Tool> getToolFilter(ModelView mv) {
			return Filters.reject(new Tool[] { mv.d_manipTool3D.tool, mv.d_orbitTool.tool, mv.d_modGameRoamTool.tool });
		}

		/**
		 * setCamera runs after super.activate so the current preset camera is pushed into every
		 * scene even when it did not change.
		 */
		@Override
		public void activate(ModelView mv) {
			mv.d_dispMgr.updateMode(this);
			super.activate(mv);

			//force camera update
			setCamera(mv,d_currCam);
		}

		/**
		 * Wall and room tools are re-enabled before leaving, so a side view does not leave them
		 * disabled in 3D.
		 */
		@Override
		public void deactivate(ModelView mv) {
			setDrawingToolsEnabled(mv,true);
			super.deactivate(mv);
		}

		@Override
		public void resetAllCameras(ModelView mv, AABox bounds, boolean modelBounds) {
			resetCameras(mv, bounds, modelBounds, getCams());
		}

		/**
		 * Resets only the preset currently shown.
		 */
		@Override
		public void resetCurrentCamera(ModelView mv, AABox bounds, boolean modelBounds) {
			resetCameras(mv, bounds, modelBounds, d_currCam);
		}

		protected Collection<PredefCam> getCams() {
			return PredefCam.get(cam -> cam.is2D());
		}

		/**
		 * Switching to a different preset cancels the running tool. Re-selecting the same one does
		 * not, so setCamera can refresh the camera without interrupting a drawing.
		 */
		public void setCamera(ModelView mv, PredefCam cam) {
			PredefCam oldCam = d_currCam;
			d_currCam = cam;

			// Walls and rooms can only be drawn from top or bottom.
			boolean wallSketchCamera = (cam == PredefCam.TOP_2D) || (cam == PredefCam.BOTTOM_2D);
			setDrawingToolsEnabled(mv, wallSketchCamera);

			//cancel in-progress drawing tools if the camera switches
			if (oldCam != cam)
				mv.cancelCurrentTool();
			mv.setMainCamera(cam.cam);
		}

		public Map<PredefCam,AChangeViewListener> getViewActionMap() {
			return Collections.unmodifiableMap(d_cameraActionMap);

		}

		private void setDrawingToolsEnabled(ModelView mv, boolean enabled) {
			//disable walls and rooms if we're not in top or bottom view
			mv.d_tools.getToolAction(mv.d_newRoomTool).setEnabled(enabled);
			mv.d_tools.getToolAction(mv.d_newWallObstTool).setEnabled(enabled);
			mv.d_tools.getToolAction(mv.d_newWallHoleTool).setEnabled(enabled);
		}

		private class ChangeViewListener2d extends AChangeViewListener {
			private static final long serialVersionUID = 1L;

			public ChangeViewListener2d(ModelView mv, PredefCam c, boolean selected) {
				super(mv, c, selected);
				putValue(Action.SHORT_DESCRIPTION,getDescriptionString());
			}

			/**
			 * The inherited handler runs first for the button group state, then the camera
			 * switches.
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				super.actionPerformed(e);
				setCamera(getModelView(),getCam());
				getModelView().d_renderComp.repaint();
			}

			protected String getDescriptionString() {
				return String.format(Intl.intl("Show %s View"),getCam().name);
			}
		}
	}

	/**
	 * Base for preset camera actions: a mutually exclusive action holding its ModelView and
	 * preset, named and iconed from the preset.
	 */
	public static abstract class AChangeViewListener extends MutuallyExclusiveAction {
		private static final long serialVersionUID = 1L;
		private final ModelView d_mv;
		private final PredefCam d_camera;

		public AChangeViewListener(ModelView mv, PredefCam c, boolean selected) {
			super(c.name,selected);
			setIcon(c.icon);
			d_mv = mv;
			d_camera = c;
		}

		protected abstract String getDescriptionString();

		protected ModelView getModelView() {
			return d_mv;
		}

		public PredefCam getCam() {
			return d_camera;
		}
	}

	/**
	 * Single perspective camera shared by all 3D presets and by ViewMode3D's layout, with
	 * DEFAULT_FOV. It must be initialized before PredefCam, whose 3D constants reference it.
	 */
	private static final PerspectiveCamera s_perspCam = new PerspectiveCamera(new Point3d(0,0,1),new Point3d(0,0,0),new Vector3d(0,1,0),0.1,10000,DEFAULT_FOV.get(NonSI.DEGREE_ANGLE));
	/**
	 * Each call returns a new camera, so every 2D preset keeps its own position and zoom.
	 */
	private static OrthoCamera newOrthoCam() {
		return new OrthoCamera(new Point3d(0,0,1),new Point3d(0,0,0),new Vector3d(0,1,0),0,10000,10);
	}

	/**
	 * Preset views: 3D entries share s_perspCam, and 2D entries own separate ortho cameras. resetZ
	 * and resetY are the orientation vectors handed to Camera.reset. setCameraState compares the
	 * 2D cameras' current up and view vectors to find the preset a saved record belongs to.
	 */
	public enum PredefCam {
		TOP_3D(   Intl.intl("Reset to Top"),   s_perspCam, GeomConstants.VEC3D_ZNEG, GeomConstants.VEC3D_YPOS, "ViewXY.gif"),
		BOTTOM_3D(Intl.intl("Reset to Bottom"),s_perspCam, GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_YPOS, "ViewXY2.gif"),
		FRONT_3D( Intl.intl("Reset to Front"), s_perspCam, GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS, "ViewXZ.gif"),
		BACK_3D(  Intl.intl("Reset to Back"),  s_perspCam, GeomConstants.VEC3D_YNEG, GeomConstants.VEC3D_ZPOS, "ViewXZ2.gif"),
		LEFT_3D(  Intl.intl("Reset to Left"),  s_perspCam, GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_ZPOS, "ViewYZ.gif"),
		RIGHT_3D( Intl.intl("Reset to Right"), s_perspCam, GeomConstants.VEC3D_XNEG, GeomConstants.VEC3D_ZPOS, "ViewYZ2.gif"),
		
		TOP_2D(   Intl.intl("Reset to Top"),   newOrthoCam(), GeomConstants.VEC3D_ZNEG, GeomConstants.VEC3D_YPOS, "ViewXY.gif"),
		BOTTOM_2D(Intl.intl("Reset to Bottom"),newOrthoCam(), GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_YPOS, "ViewXY2.gif"),
		FRONT_2D( Intl.intl("Reset to Front"), newOrthoCam(), GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS, "ViewXZ.gif"),
		BACK_2D(  Intl.intl("Reset to Back"),  newOrthoCam(), GeomConstants.VEC3D_YNEG, GeomConstants.VEC3D_ZPOS, "ViewXZ2.gif"),
		LEFT_2D(  Intl.intl("Reset to Left"),  newOrthoCam(), GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_ZPOS, "ViewYZ.gif"),
		RIGHT_2D( Intl.intl("Reset to Right"), newOrthoCam(), GeomConstants.VEC3D_XNEG, GeomConstants.VEC3D_ZPOS, "ViewYZ2.gif")
		;


		public final String name;
		public final Camera cam;
		public final Vector3d resetZ;
		public final Vector3d resetY;
		public final Icon icon;

		/**
		 * Icons are loaded from the shared icon set when the enum is initialized.
		 */
		PredefCam(String name, Camera cam, Vector3d resetZ, Vector3d resetY, String teciIcon) {
			this.name = name;
			this.cam = cam;
			this.resetZ = resetZ;
			this.resetY = resetY;
			this.icon = PyroGuiUtil.loadTeciIcon(teciIcon);
		}

		public boolean is3D() {
			return cam instanceof PerspectiveCamera;
		}

		public boolean is2D() {
			return cam instanceof OrthoCamera;
		}

		public Vector3d getResetOrientation() {
			return resetZ;
		}

		/**
		 * Returns the presets that pass the filter, in declaration order.
		 */
		public static Collection<PredefCam> get(Predicate<PredefCam> filter) {
			return theUtil.filter(Arrays.asList(values()),filter);
		}
	}

	@Override
	public IAnimSession getAnimSession() {
		return d_animSession;
	}

	@Override
	public IDeviceManager getDevices() {
		return d_tools.getDevices();
	}

	/**
	 * Keeps the model view in step with the active domain view. A whole-model change restores mode
	 * and camera with a default mode as fallback; a camera change restores them only when the view
	 * stores a mode.
	 */
	private class ViewModifiedListener {
		//keep the model view in sync with the active view
		public ViewModifiedListener() {
		}

		public void update(Events events) {
			if (events.getEvents(PyroMod.class).hasChangedObjs(PyroMod.EVT_MODEL_CHANGED))
				initActiveView();
			else if (eltabex.domain.view.View.isCamChanged(d_mediator, events))
				updateActiveView();
		}
	}


	/**
	 * Builds the set of Filter values whose actions are selected, by matching non-null
	 * d_filterActions to Filter.values() by position. For example, the action at position 3 maps
	 * to VENTS.
	 */
	public ModelViewFilterProps getFilterProps() {
		var actions = Arrays.stream(d_filterActions).filter(Predicate.not(Objects::isNull)).collect(Collectors.toList());
		List<Filter> filters = new ArrayList<>();
		for (int i = 0; i < actions.size(); i++) {
			var infoAction = actions.get(i);
			if(infoAction.getState()) {
				filters.add(Filter.values()[i]);
			}
		}
		// The flags are built as an EnumSet, which ModelViewFilterProps stores.
		var flags = theUtil.toEnumSet(Filter.class, filters.toArray(new Filter[0]));
		return new ModelViewFilterProps(flags);
	}

	/**
	 * Selects exactly the actions whose Filter is in props.flags and deselects the rest, using the
	 * same position mapping as getFilterProps.
	 */
	public void setViewFilters(ModelViewFilterProps props) {
		var actions = Arrays.stream(d_filterActions)
							.filter(Predicate.not(Objects::isNull))
							.toArray(FilterActionInfo[]::new);
		
		
		for (var i = 0; i < actions.length; i++) {
			var infoAction = actions[i];
			Filter filter = Filter.values()[i];
			infoAction.setState(props.flags.contains(filter));
		}
	}

	/**
	 * Sets every object or mesh filter action whose filter type is objType or a supertype of it.
	 * Passing Grid, or a supertype such as Object, first swaps the test type to GridVis.Divisions.
	 * Example: Vent.class changes only the vents action.
	 */
	public void setViewFilterState(Class<?> objType, boolean state) {
		Class<?> typeToTest;
		
		// Grids represent multiple view filters and we need to special handle them
		if(objType.isAssignableFrom(Grid.class)) {
			typeToTest = GridVis.Divisions.class;
		} else {
			typeToTest = objType;
		}
		
		// Null separators and actions without a filter type are skipped.
		Stream.concat(Arrays.stream(d_filterActions), Arrays.stream(d_gridFilterActions))
			  .forEach(fInfo -> {
			                if(fInfo == null)
 			                	return;
			                var filterAction = fInfo;
			                if(!(filterAction.action instanceof FilterAction<?>)) {
			                	return;
			                }
			                var action = (FilterAction<?>) filterAction.action;
			                if(action.d_filterType == null) {
			                	return;
			                }
 			                if(action.d_filterType.isAssignableFrom(typeToTest)) {
 			                	fInfo.setState(state);
			                }
			            });

	}

	/**
	 * Restores each object and mesh filter to the state captured when it was created; section-box
	 * filters are left alone.
	 */
	public void resetFilterProps() {
        Stream.concat(Arrays.stream(d_filterActions), Arrays.stream(d_gridFilterActions))
			  .filter(Objects::nonNull)
			  .forEach(f -> f.reset());	
	}

	/**
	 * The cancel operation is handed to the task manager while the background task runs and
	 * removed when it ends.
	 */
	@Override 
	public void backgroundTaskStarted(Runnable cancelOp) {
		PyroTaskManager.addPreOp(cancelOp);
	}

	@Override
	public void backgroundTaskEnded(Runnable cancelOp) {
		PyroTaskManager.removePreOp(cancelOp);
	}

	/**
	 * Delegates to the drawing tool bridge.
	 */
	public boolean isInteractive(Object queryObj) {
		return d_drawToolBridge.isInteractive(queryObj);
	}
	
	/**
	 * Serializable set of filter flags; equality compares only the flag sets.
	 */
	public static class ModelViewFilterProps implements Serializable {
		static final long serialVersionUID = 1;

		public final EnumSet<Filter> flags;

		public ModelViewFilterProps(EnumSet<Filter> flags) {
			this.flags = flags;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof ModelViewFilterProps mvfObj)) {
				return false;
			}
			return this.flags.equals(mvfObj.flags);
		}
	}
}
