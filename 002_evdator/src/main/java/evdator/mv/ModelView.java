/*
 * Builds the main modelling view and keeps it in step with the model. The constructor wires one
 * render component to two display managers (main and transform), four predefined cameras, a
 * ToolManager holding navigation, creation, transform and feature tools, plus the toolbars, View
 * menu and status bar. Model changes arrive through update(Events), which re-enables tools,
 * refreshes displays and may reset cameras. Camera switches go through setMainCamera, which swaps
 * between a 2D and a 3D DrawMode; each mode keeps its own render options and last tool. Render
 * preferences are migrated at start-up, re-detected once render resources exist, and pushed to
 * every scene by applyPrefs.
 */
package evdator.mv;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.animate.IAnimSession;
import melvotra.animate.IAnimSession.State;
import melvotra.animate.IAnimator;
import melvotra.animate.TimeAnimator;
import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.gui.AbstractComponentListener;
import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ThemeChooserMenu;
import melvotra.gui.Utils;
import melvotra.gui.ValueField;
import melvotra.gui.animate.IAnimView;
import melvotra.gui.animate.StatusView;
import melvotra.gui.animate.StatusView.BarInfo;
import melvotra.gui.animate.TimeView;
import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.colorscheme.ColorMgrMenu;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiInputDlg;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMenu;
import melvotra.gui.guiResponder;
import melvotra.gui.guiSliderVal;
import melvotra.gui.guiStatusBar;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.guiToolBar;
import melvotra.gui.guiUtil;
import melvotra.gui.tool.IDeviceManager;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.gui.tool.ToolManager.ToolProps;
import melvotra.gui.tool.ToolToggleButton;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.gui.RenderPrefs;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.nativebuffered.AxesScene;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.GradientBG;
import melvotra.scene3d.nativebuffered.GridSnapperDisp;
import melvotra.scene3d.nativebuffered.IRenderSurface.Adapter;
import melvotra.scene3d.nativebuffered.IRenderSurface.SurfPrefs;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions.LightModel;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.OriginDisp;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.OverlayLayout;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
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
import melvotra.scene3d.navtools.ManipFunc;
import melvotra.scene3d.navtools.MultiFunc;
import melvotra.scene3d.navtools.NavtoolUtil;
import melvotra.scene3d.navtools.OrbitFunc;
import melvotra.scene3d.navtools.RoamFunc;
import melvotra.scene3d.navtools.SelectionFunc;
import melvotra.scene3d.navtools.ZoomBoxFunc;
import melvotra.scene3d.navtools.ZoomFunc;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.BitOptions;
import melvotra.util.BooleanConsumer;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.Global;
import melvotra.util.GroupedSequence;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.MerlinPrefs.Version;
import evdator.EvdatorApp;
import evdator.actions.AMerlinBoolAction;
import evdator.actions.AMerlinOp;
import evdator.actions.MerlinOp;
import evdator.actions.MerlinOpImpl;
import evdator.actions.TransformAction;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.UnitsAction;
import evdator.actions.EvdatorShortcuts;
import evdator.actions.importgeom.Import;
import evdator.builders.FloorExtractor3D;
import evdator.builders.PolyBuilder;
import evdator.builders.RectBuilder;
import evdator.builders.RoomGeomBuilder;
import evdator.builders.ToolName;
import evdator.builders.WallSubBuilder;
import evdator.builders.WorkingPlane;
import evdator.data.IMerlinObj;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.data.EvdatorData.WriteLock;
import evdator.data.ViewProps;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.ISchematicConnector;
import evdator.data.schematics.geom.SchematicCorridor;
import evdator.feature.comps.IFeatureAnimator;
import evdator.feature.comps.ISceneItem;
import evdator.feature.comps.ITool;
import evdator.geom.Geometry;
import evdator.geom.IMerlinDispProps;
import evdator.geom.IMerlinGeomSrc;
import evdator.gui.IPropEditor;
import evdator.gui.MerlinValueFields;
import evdator.gui.PropPanel;
import evdator.manip.ATransformManip;
import evdator.manip.MirrorManip;
import evdator.manip.RotateManip;
import evdator.manip.TranslateManip;
import evdator.mv.animate.session.MVAnimSession;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.IMerlinDispMgr;
import evdator.mv.displays.IMerlinDisplay;
import evdator.mv.displays.IPropsDisplay;
import evdator.mv.displays.MerlinDispProps;
import evdator.mv.displays.NavMeshTriDispMgr;
import evdator.mv.displays.PlanarGeomBuilderDisplay;
import evdator.mv.gui.FloorExtractor3DPanel;
import evdator.mv.gui.MirrorPanel;
import evdator.mv.gui.NewPolyPanel;
import evdator.mv.gui.NewRectPanel;
import evdator.mv.gui.NewWallPanel;
import evdator.mv.gui.RoomTypePanel;
import evdator.mv.gui.RotatePanel;
import evdator.mv.gui.SelectionEditorPanel;
import evdator.mv.gui.SelectionPropertyEditorPanel;
import evdator.mv.gui.SelectionRibbonEditorPanel;
import evdator.mv.gui.TranslatePanel;
import evdator.mv.manip.ManipHook;
import evdator.mv.snappers.GridSnapper;
import evdator.mv.tools.DeveloperTool;
import evdator.mv.tools.FloorExtractionTool;
import evdator.mv.tools.IConditionallyEnabledTool;
import evdator.mv.tools.IPointPickListener;
import evdator.mv.tools.MeasureTool;
import evdator.mv.tools.Merlin3DSelector;
import evdator.mv.tools.MerlinPickRoot;
import evdator.mv.tools.MerlinTool;
import evdator.mv.tools.MerlinToolHooks;
import evdator.mv.tools.MirrorTool;
import evdator.mv.tools.NewPolyTool;
import evdator.mv.tools.NewRectTool;
import evdator.mv.tools.NewWallSubTool;
import evdator.mv.tools.PointPicker;
import evdator.mv.tools.RotateTool;
import evdator.mv.tools.ThinWallTool;
import evdator.mv.tools.TranslateTool;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinProps;

/**
 * Acts as the data event observer (update), the colour scheme listener (colorChanged) and the tool
 * controller that cursor tools query for scenes, the render component and the animation session.
 */
public class ModelView implements ColorChangedListener, IEventObserver, IToolController
{
	/**
	 * When a batch carries this change on EvdatorData and no model was loaded or imported in the
	 * same batch, update() resets all four cameras to the model bounds.
	 */
	public static final Object EVT_RESET_CAMERAS = "ModelView.EVT_RESET_CAMERAS"; //$NON-NLS-1$
	public static final Object EVT_ANIMATION = "ModelView.EVT_ANIMATION"; //$NON-NLS-1$
	private final EvdatorData d_data;
	private final JComponent d_panel;
	private final GroupedSequence d_menu;
	/**
	 * Axes overlay drawn in a corner of the main render panel only; the screenshot layout in
	 * updateLayout does not get it.
	 */
	private final AxesScene d_axes = new AxesScene();
	private final GradientBG d_background = new GradientBG(1, 0, 0.15f);
	/**
	 * Holds exactly the active CursorTool; updateCurrentTool clears it and adds the new cursor
	 * tool, and updateLayout places it after every scene layer.
	 */
	private final SceneRenderer d_toolLayer = new SceneRenderer();
	
	///////////////////////////////////////////////////////////////////////////////////////
	// properties
	private final RenderComponent d_renderComp;
	/**
	 * Off-screen renderer for screenshots; updateLayout gives its root panel a layout of its own
	 * holding the background and scene layers but not the axes or the tool layer.
	 */
	private final RenderFile d_renderFile;
	private final View d_mainView;
	private final OriginDisp d_origin = new OriginDisp();
	private final MerlinColors d_colors;
	private final MerlinDispProps d_dispProps;
	private final BooleanAction d_realisticAction;
	private final BooleanAction d_realisticOutlinesAction;
	private final BooleanAction d_solidOutlinesAction;
	private final BooleanAction d_showGuidesAction;
	private final BooleanAction d_showPointerAction;
	private final BooleanAction d_wireframeAction;
	private final BooleanAction d_solidAction;
	private final BooleanAction d_xrayAction;
	private final BooleanAction d_showNavMeshTrisAction;

	/**
	 * Show/hide filter actions, read by both the view options toolbar and the Show Object Types
	 * menu, and refreshed from the data on every reset().
	 */
	private final GroupedSequence d_filterActions;

	private final BooleanAction d_showSnapGridAction;
	private final BooleanAction d_showOriginAction;
	private final BooleanAction d_showStairDirArrowAction;
	private final BooleanAction d_showOnewayAction;
	private final JToolBar d_viewOptionsToolbar;
	private final JToolBar d_viewToolbar;
	private final JToolBar d_navToolbar;
	private final JToolBar d_creationToolbar;
	private final JToolBar d_editToolbar;
	private final JToolBar d_utilityToolbar;
	private final guiStatusMessage d_statusMessage;
	private final guiStatusBar d_statusBar;
	private final guiComboBox<Action> d_appearanceBox;
	private final SelectionFunc d_selFunc;
	private final ToolManager d_tools;
	private final CursorTool d_selectionTool3D;
	private final CursorTool d_selectionTool2D;
	private final CursorTool d_pointPickerTool;
	private final CursorTool d_compositeViewTool3d;
	private final CursorTool d_orbitTool;
	private final CursorTool d_modGameRoamTool;
	private final CursorTool d_dragTool;
	private final CursorTool d_zoomTool;
	private final CursorTool d_zoomBoxTool;
	private final FloorExtractionTool d_floorExtractTool;
	private final MeasureTool d_measureTool;
	private final DeveloperTool d_developerTool;
	private final ManipHook d_manipListener;
	private final GeomPicker d_manipSnapper;
	private final GeomPicker d_snapper;
	
	private final PropPanel d_toolPropsPanel;
	private final NewPolyTool d_openSpacePolyTool;
	private final NewRectTool<?> d_openSpaceRectTool;
	private final NewWallSubTool d_wallTool;
	private final ThinWallTool d_thinWallTool;
	private final TranslateTool d_translateTool;
	private final RotateTool d_rotateTool;
	private final MirrorTool d_mirrorTool;
	
	private final GridSnapper d_gridSnapper;
	private final GridSnapperDisp d_gridSnapperDisp;
	
	/**
	 * Indices into d_cameras and d_camResetDirs; CAM_PERSP is the only perspective camera, so
	 * every other index selects the 2D draw mode in setMainCamera.
	 */
	public static final int CAM_TOP	= 0;
	public static final int CAM_FRONT	= 1;
	public static final int CAM_LEFT	= 2;
	public static final int CAM_PERSP	= 3;
	
	private final Camera[] d_cameras = new Camera[4];
	/**
	 * Each pair is (up, view direction); resetCameras passes v2 then v1 to Camera.reset, so the
	 * view direction goes first.
	 */
	private final Pair<Vector3d, Vector3d>[] d_camResetDirs = new Pair[d_cameras.length];
	
	/**
	 * One per projection kind. It keeps the render options and the tool last active in that kind,
	 * so switching between orthographic and perspective cameras restores each side's appearance
	 * and tool.
	 */
	private static class DrawMode
	{
		public Tool currentTool;
		public SceneRenderOptions props = new SceneRenderOptions();
	}
	/**
	 * Always one of d_drawMode2d or d_drawMode3d; setMainCamera picks it from the camera type, and
	 * the appearance actions write only into this one.
	 */
	private DrawMode d_drawMode;
	private final DrawMode d_drawMode3d = new DrawMode();
	private final DrawMode d_drawMode2d = new DrawMode();
	private final GlobalDisplayMgr d_dispMgr;
	private final GlobalDisplayMgr d_xformDispMgr;
	
	private final NavMeshTriDispMgr d_navMeshTris;
	private final SelectionEditorPanel d_ribbonEditorPanel;
	private final SelectionPropertyEditorPanel d_tablePropsEditorPanel;
	/**
	 * Bundles everything attached to the session for one animation run, so stopAnimation can
	 * detach exactly what startAnimation added.
	 */
	private static class TimeAnimInfo
	{
		public final MVAnimSession session;
		public final Optional<Component> timeView;
		public final List<IEventObserver> observers;
		public final List<IAnimView> views;
		public final List<Integer> status;
		public final List<IAnimator> animators;
		public TimeAnimInfo(MVAnimSession session, Optional<Component> timeView, List<IEventObserver> observers, List<IAnimView> views, List<Integer> status, List<IAnimator> animators)
		{
			this.session = session;
			this.timeView = timeView;
			this.observers = observers;
			this.views = views;
			this.status = status;
			this.animators = animators;
		}
		/**
		 * Animators and observers are attached and views connected before the session starts, so
		 * the first event a started session fires already reaches the repainter and the views.
		 */
		private void start()
		{
			animators.forEach(session::addAnimator);
			observers.forEach(session.getEvents()::addObserver);
			views.forEach(IAnimView::connect);
			session.start();
		}
		/**
		 * Reverses start(): the session stops before its views disconnect and its observers and
		 * animators are removed.
		 */
		private void stop()
		{
			session.stop();
			views.forEach(IAnimView::disconnect);
			observers.forEach(session.getEvents()::removeObserver);
			animators.forEach(session::removeAnimator);
		}
	}
	/**
	 * Empty while no animation runs; startAnimation always calls stopAnimation first, so at most
	 * one run is attached at a time.
	 */
	private Optional<TimeAnimInfo> d_animInfo = Optional.empty();
	/**
	 * Reused by every run; startAnimation overwrites its time range, time and state instead of
	 * creating a new session.
	 */
	private final MVAnimSession d_animSession = new MVAnimSession();
	
	/**
	 * Feature tools gathered in the constructor; each is placed on the creation toolbar and is
	 * enabled or disabled together with the built-in drawing tools in setMainCamera.
	 */
	private final Collection<ITool<?>> d_featureTools = new LinkedIdentityHashSet<>() ;
	/**
	 * Panel around the render component; a running animation with time control puts its time view
	 * in this panel's south slot.
	 */
	private JPanel d_middlePanel;

	public ModelView(EvdatorData data, MerlinColors colors)
	{
		EvdatorApp app = EvdatorApp.getApp() ;
		// Migrates render preferences stored under older keys into the RenderPrefs keys at
		// start-up (see updatePref).
		upgradePrefs() ;
		
		// Both managers are given the same camera, draw options, layout and bounds queries
		// throughout; the transform manager holds the displays that TranslateManip, RotateManip
		// and MirrorManip are built with.
		d_dispMgr = new GlobalDisplayMgr(data, this) ;
		d_xformDispMgr = new GlobalDisplayMgr(data, this) ;
		
		SurfaceProps sprops = RenderPrefs.getDefaultSurfaceProps(MerlinPrefs.instance()) ;
		d_renderComp = new RenderComponent(sprops) ;
		// ORs the gamma-correction flag into the panel's existing options, so options already set
		// from the surface props are kept.
		int options = d_renderComp.getRootPanel().getOptions() ;
		options |= RenderPanel.OPT_GAMMA_CORRECT ;
		d_renderComp.getRootPanel().setOptions(options) ;
		d_renderFile = new RenderFile(d_renderComp) ;
		d_mainView = new View(d_renderComp, d_dispMgr.mainScene.scene) ;
		
		d_data = data;
		d_colors = colors; 
		d_dispProps = new MerlinDispProps(data, colors, d_dispMgr.getWireframeTester()); 
		
		// Handle and tool scenes draw unlit, without depth testing and without auto-clip, so
		// manipulator handles and tool feedback are not hidden behind model geometry; the grid and
		// origin scenes also skip depth testing.
		d_dispMgr.handleScene.scene.getDrawProps().setLightModel(LightModel.DISABLED); 
		d_dispMgr.handleScene.scene.getDrawProps().setDepthTestEnabled(false); 
		d_dispMgr.handleScene.scene.getDrawProps().setAutoClip(false); 
		d_dispMgr.toolScene.scene.getDrawProps().setLightModel(LightModel.DISABLED); 
		d_dispMgr.toolScene.scene.getDrawProps().setDrawOutlines(false); 
		d_dispMgr.toolScene.scene.getDrawProps().setDepthTestEnabled(false); 
		d_dispMgr.toolScene.scene.getDrawProps().setAutoClip(false); 
		d_dispMgr.gridScene.scene.getDrawProps().setDepthTestEnabled(false) ;
		d_dispMgr.gridScene.scene.getDrawProps().setAutoClip(false) ;
		d_dispMgr.originScene.scene.getDrawProps().setDepthTestEnabled(false) ;
		d_dispMgr.originScene.scene.getDrawProps().setAutoClip(false) ;
		
		// Must exist before the DisplayVisToggleAction is built below, because that action's
		// constructor hides these triangles.
		d_navMeshTris = new NavMeshTriDispMgr(d_data, d_dispMgr.mainScene.scene) ;
		
		// Both modes start from the saved preferences; an opacity factor below 1 is what
		// updateDrawProps reads as the X-ray appearance.
		d_drawMode3d.props = new SceneRenderOptions();
		d_drawMode3d.props.setAutoClip(false) ;
		d_drawMode3d.props.setDrawWireframe(app.getPrefs().getBoolean(MerlinPrefs.DrawWireframeProp3d));
		d_drawMode3d.props.setShowMaterials(app.getPrefs().getBoolean(MerlinPrefs.ShowTexturesProp3d));
		d_drawMode3d.props.setDrawOutlines(app.getPrefs().getBoolean(MerlinPrefs.ShowOutlinesProp3d));
		d_drawMode3d.props.set(ISceneRenderOptions.OPACITY_FACTOR, app.getPrefs().getFloat(MerlinPrefs.OpacityProp3d)) ;
		d_drawMode3d.props.setLightModel(ISceneRenderOptions.LightModel.LOCAL_CAMERA) ;
		
		d_drawMode2d.props = new SceneRenderOptions();
		d_drawMode2d.props.setAutoClip(false) ;
		d_drawMode2d.props.setDrawWireframe(app.getPrefs().getBoolean(MerlinPrefs.DrawWireframeProp2d));
		d_drawMode2d.props.setShowMaterials(app.getPrefs().getBoolean(MerlinPrefs.ShowTexturesProp2d));
		d_drawMode2d.props.setDrawOutlines(app.getPrefs().getBoolean(MerlinPrefs.ShowOutlinesProp2d));
		d_drawMode2d.props.set(ISceneRenderOptions.OPACITY_FACTOR, app.getPrefs().getFloat(MerlinPrefs.OpacityProp2d)) ;
		d_drawMode2d.props.setLightModel(ISceneRenderOptions.LightModel.LOCAL_CAMERA) ;
		
		d_drawMode = d_drawMode3d;
		
		// The six appearance choices shown in the combo box; each DrawModeAction writes a fixed
		// wireframe/outline/material/opacity combination into the active draw mode.
		d_realisticAction	= new ShowRealisticAction(false); 
		d_realisticOutlinesAction	= new ShowRealisticOutlinesAction(false) ;
		d_solidOutlinesAction	= new ShowOutlinesAction(false); 
		d_xrayAction	= new ShowXrayAction(false) ;
		d_wireframeAction = new UseWireframeAction(Intl.intl("Wireframe"), Intl.intl("Show geometry as outlines only"), false, "evdator/icons/wireframe.png", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		d_solidAction	= new UseWireframeAction(Intl.intl("Solid"), Intl.intl("Show geometry as solids"), false, "evdator/icons/solid.png", false) ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		d_showGuidesAction = new ToolUpdateBoolAction(Intl.intl("Show Cursor Guides"), app.getPrefs().getBoolean(MerlinPrefs.ShowGuidesProp)); //$NON-NLS-1$
		d_showPointerAction = new ToolUpdateBoolAction(Intl.intl("Show System Mouse"), app.getPrefs().getBoolean(MerlinPrefs.ShowSystemMouseProp)); //$NON-NLS-1$
		
		// Each filter action pairs an object type with a predicate: zones use an always-false
		// filter, imported geometry a DescendentFilter over the scene geometry root, and feature
		// scene items may add further entries.
		d_filterActions = new GroupedSequence("modelview.filters", 0, null) ;
		d_filterActions.add(new FilterAction(Intl.intl("Show Zones"), evdator.gui.guiUtil.loadMerlinIcon("mesh16.png"), true, ISchematicComp.class, Filters.alwaysFalse())) ; //$NON-NLS-1$ //$NON-NLS-2$
		d_filterActions.add(new FilterAction(Intl.intl("Show Imported Geometry"), evdator.gui.guiUtil.loadMerlinIcon("composite16.png"), true, ImportedGeom.class, new DescendentFilter<>(data, data.sceneGeom))) ; //$NON-NLS-1$ //$NON-NLS-2$
		EvdatorApp.getApp().getComponents(ISceneItem.class).forEach(i -> i.addFilterItems(this, d_filterActions));
		d_showNavMeshTrisAction = new DisplayVisToggleAction() ;
		
		// Grid and origin share UpdateSnapGridAction, which recomputes grid display, origin
		// display and snapping together from both toggles.
		d_showSnapGridAction = new UpdateSnapGridAction(Intl.intl("Show Snap Grid"), true); //$NON-NLS-1$
		d_showOriginAction = new UpdateSnapGridAction(Intl.intl("Show Origin"), true); //$NON-NLS-1$
		d_showStairDirArrowAction = new CorrDrawOptionsAction(Intl.intl("Show Stair/Ramp Direction"), IMerlinDispProps.CDO_DIR_ARROW, true) ; //$NON-NLS-1$
		d_showOnewayAction = new DoorDrawOptionsAction(Intl.intl("Show One-way Door Direction"), IMerlinDispProps.DDO_ONEWAY, true) ; //$NON-NLS-1$
		
		d_statusBar = new guiStatusBar();
		d_statusMessage = new guiStatusMessage();
		d_statusBar.setStatusMessage(d_statusMessage);
		
		// Picking an entry runs that action directly; updateDrawProps later sets the selected
		// entry back from whatever the active draw mode holds.
		d_appearanceBox = new guiComboBox<>(new Action[]{d_wireframeAction, d_solidAction, d_solidOutlinesAction, d_realisticAction, d_realisticOutlinesAction, d_xrayAction}) ;
		d_appearanceBox.setToolTipText(Intl.intl("Change how geometry is rendered")); //$NON-NLS-1$
		d_appearanceBox.addActionListener(e -> ((Action)d_appearanceBox.getSelectedItem()).actionPerformed(e)) ;
		d_appearanceBox.setRenderer(new guiUtil.ActionCellRenderer()) ;
		
		d_toolPropsPanel = new PropPanel();
		
		guiResponder responder = new guiResponder(d_renderComp);
		
		MerlinPickRoot pickRoot = new MerlinPickRoot(d_data, this);
		
		// Both pickers share one pick root and the main view; the manipulator picker has occlusion
		// filtering turned off, so geometry hidden behind other geometry is still a snap candidate
		// while dragging handles.
		d_snapper = new GeomPicker(pickRoot, d_mainView); 
		d_manipSnapper = new GeomPicker(pickRoot, d_mainView);
		d_manipSnapper.setOcclusionFilteringEnabled(false) ;
		
		d_tools = new ToolManager(d_renderComp);
		
		// The listener converts the measured length into the app's current length unit before
		// formatting it, so a result measured in metres shows in feet when English units are
		// active.
		d_measureTool = new MeasureTool(this); 
		d_measureTool.setListener(new MeasureTool.IMeasureListener()
		{
			@Override
			public void measurementMade(UnitDouble length)
			{
				// convert measurement to current length unit
				length = length.convert(app.getUnitSystem().getLength()); 
				String msg = String.format(Intl.intl("Total measurement = %s"), Global.format(length)); //$NON-NLS-1$
				
				// prompt user with result
				JOptionPane.showMessageDialog(app.getMainFrame(), msg, Intl.intl("Measurement Result"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
			}
		});
		addModalTool(d_measureTool, ToolName.MEASURE.get(), Intl.intl("Take a measurement"), evdator.gui.guiUtil.loadMerlinIcon("ruler16.png"), new ToolPropsInfo(getMainScene(), getToolPropsPanel(), d_measureTool, null, d_measureTool.getDisplay())); //$NON-NLS-1$ //$NON-NLS-2$
		
		d_developerTool = new DeveloperTool(this, d_data); 
		// Registered as a plain tool without props info; it only reaches the creation toolbar when
		// EvdatorApp.isDev() is true.
		d_tools.addTool(d_developerTool, "Dev", "Dev", null); //$NON-NLS-1$ //$NON-NLS-2$
		
		d_thinWallTool = new ThinWallTool(this, d_data); 
		addModalTool(d_thinWallTool, ToolName.ADD_THIN_WALL.get(), Intl.intl("Add a Thin Wall"), evdator.gui.guiUtil.loadMerlinIcon("asplit16.png"), new ToolPropsInfo(getMainScene(), getToolPropsPanel(), d_thinWallTool, null, null)); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Hooks manipulator handles into the handle scene; its ManipMgr is shared with the
		// ManipFunc of both selection tools.
		d_manipListener = new ManipHook(d_data, this, d_dispMgr, d_dispMgr.handleScene.scene);
		
		OrbitFunc orbitFunc = new OrbitFunc();
		DragFunc dragFunc = new DragFunc(); 
		
		ManipFunc manipFunc = new ManipFunc(this, d_manipListener.getManager(), d_manipSnapper, 10, UnitSystem.getType(UnitSystem.LENGTH, true));
		MultiFunc generalSelFunc3d;
		// This SelectionFunc is shared by the 3D and 2D selection tools, the roam tool and the
		// composite navigation tool, so all of them pick through d_snapper.
		d_selFunc = new SelectionFunc(d_snapper, new Merlin3DSelector(d_snapper));
		// Functions are combined in the order manipulate, select, orbit, drag.
		generalSelFunc3d = new MultiFunc(manipFunc, d_selFunc, orbitFunc, dragFunc);
	
		d_selectionTool3D = new CursorTool(this, generalSelFunc3d);
		d_tools.addTool(d_selectionTool3D, ToolName.SELECT.get(), Intl.intl("Select/Edit Objects"), guiUtil.loadTeciIcon("pointer16.gif")); //$NON-NLS-1$ //$NON-NLS-2$
		
		MultiFunc generalSelFunc2d;
		// The 2D variant repeats dragFunc where the 3D one has orbitFunc, so the slot that orbits
		// in perspective pans in orthographic views.
		generalSelFunc2d = new MultiFunc(manipFunc, d_selFunc, dragFunc, dragFunc);
		d_selectionTool2D = new CursorTool(this, generalSelFunc2d);
		// Both selection tools share one name and icon; updateNavToolbar shows only the one that
		// matches the current camera type.
		d_tools.addTool(d_selectionTool2D, ToolName.SELECT.get(), Intl.intl("Select/Edit Objects"), guiUtil.loadTeciIcon("pointer16.gif")); //$NON-NLS-1$ //$NON-NLS-2$
		
		PointPicker pointPickFunc = new PointPicker(d_data, d_renderComp);
		// Wrapped as a pannable draw tool and never placed on a toolbar; startChoosingPoints makes
		// it the current tool for a while.
		d_pointPickerTool = new CursorTool(this, NavtoolUtil.newPannableDrawTool(pointPickFunc));
		
		addModalTool(d_pointPickerTool, Intl.intl("Select Point"), Intl.intl("Select Point"), evdator.gui.guiUtil.loadTeciIcon("pointer16.gif"), new ToolPropsInfo(getMainScene(), getToolPropsPanel(), d_pointPickerTool, null, null)); //$NON-NLS-1$ //$NON-NLS-2$
		
		d_orbitTool = new CursorTool(this, orbitFunc); 
		d_tools.addTool(d_orbitTool, Intl.intl("Rotate"), Intl.intl("Rotate View"), OrbitFunc.ICON); //$NON-NLS-1$ //$NON-NLS-2$
		
		d_modGameRoamTool = new CursorTool(this, new RoamFunc(d_selFunc));
		d_tools.addTool(d_modGameRoamTool, ToolName.ROAM.get(), Intl.intl("Roam"), RoamFunc.ICON); //$NON-NLS-1$
		
		d_dragTool = new CursorTool(this, dragFunc); 
		d_tools.addTool(d_dragTool, ToolName.PAN.get(), Intl.intl("Pan View"), DragFunc.ICON); //$NON-NLS-1$
		
		ZoomFunc zoomFunc = new ZoomFunc();
		d_zoomTool = new CursorTool(this, zoomFunc); 
		d_tools.addTool(d_zoomTool, ToolName.ZOOM.get(), Intl.intl("Zoom"), ZoomFunc.ICON); //$NON-NLS-1$
		
		ZoomBoxFunc zoomBoxFunc = new ZoomBoxFunc();
		d_zoomBoxTool = new CursorTool(this, zoomBoxFunc); 
		d_tools.addTool(d_zoomBoxTool, ToolName.ZOOM_BOX.get(), Intl.intl("Zoom Box"), ZoomBoxFunc.ICON); //$NON-NLS-1$
		
		// create3DCompositeTool reads the functions of d_orbitTool, d_zoomTool and d_dragTool, so
		// those tools must be created before this line.
		d_compositeViewTool3d = new CursorTool(this, create3DCompositeTool());
		d_tools.addTool(d_compositeViewTool3d, ToolName.ORBIT.get(), Intl.intl("3D Orbit Navigation"), OrbitFunc.ICON); //$NON-NLS-1$
		
		// One builder display shared by the polygon, rectangle and thick-wall tools; each tool's
		// props info adds its objects to the main scene on activation and removes them on
		// deactivation.
		PlanarGeomBuilderDisplay d_planarGeomBuilderDisp = new PlanarGeomBuilderDisplay(this);
		d_ribbonEditorPanel = new SelectionRibbonEditorPanel(d_data);
		d_toolPropsPanel.addEditor(d_ribbonEditorPanel);
		d_tablePropsEditorPanel = new SelectionPropertyEditorPanel(d_data);
		// Shared working plane for the polygon, rectangle and wall builders.
		WorkingPlane workingPlane = new WorkingPlane(d_data);
		
		MerlinToolHooks toolHooks = new MerlinToolHooks(d_data);
		TranslateManip transManip = new TranslateManip(this, d_dispMgr, d_xformDispMgr);
		d_translateTool = new TranslateTool(d_data, this, transManip, d_dispMgr.toolScene.scene, d_dispProps, toolHooks);
		TranslatePanel transPnl = new TranslatePanel(d_data);
		// Transform tools pass their manipulator as the props object and keep the selection on
		// activation, because they act on the selected objects.
		addModalTool(d_translateTool, ToolName.MOVE.get(), Intl.intl("Copy/Move Objects"), evdator.gui.guiUtil.loadMerlinIcon("moveObj16.gif"), new MerlinToolPropsInfo(getToolScene(), getToolPropsPanel(), null, transPnl, null, transManip, false)); //$NON-NLS-1$ //$NON-NLS-2$
		RotateManip rotManip = new RotateManip(d_data, this, d_dispMgr, d_xformDispMgr);
		d_rotateTool = new RotateTool(d_data, this, rotManip, d_dispMgr.toolScene.scene, d_dispProps, toolHooks);
		RotatePanel rotPnl = new RotatePanel(d_data);
		addModalTool(d_rotateTool, ToolName.ROTATE.get(), Intl.intl("Rotate Objects"), evdator.gui.guiUtil.loadMerlinIcon("rotateObj16.gif"), new MerlinToolPropsInfo(getToolScene(), getToolPropsPanel(), null, rotPnl, null, rotManip, false)); //$NON-NLS-1$ //$NON-NLS-2$
		
		MirrorManip mirrorManip = new MirrorManip(this, d_dispMgr, d_xformDispMgr);
		d_mirrorTool = new MirrorTool(d_data, this, mirrorManip, d_dispMgr.toolScene.scene, d_dispProps, toolHooks);
		MirrorPanel mirrorPnl = new MirrorPanel(d_data);
		addModalTool(d_mirrorTool, ToolName.MIRROR.get(), Intl.intl("Mirror Objects"), evdator.gui.guiUtil.loadMerlinIcon("mirror16.png"), new MerlinToolPropsInfo(getToolScene(), getToolPropsPanel(), null, mirrorPnl, null, mirrorManip, false)); //$NON-NLS-1$ //$NON-NLS-2$
		
		// add feature tools
		EvdatorApp.getApp().getComponents(ITool.class).forEach(item ->
		{
			item.init(this) ;
			d_featureTools.add(item) ;
			
			MerlinToolPropsInfo info = new MerlinToolPropsInfo(item.getScene(),
					getToolPropsPanel(), item.getTool(), item.getPanel(),
					item.getDisplay(), item.getBuilder(), true) ;
			addModalTool(item.getTool(), item.getName(),
					item.getTooltip() ,item.getIcon(),
					info) ;
		}) ;
		
		// room tools
		PolyBuilder geomPolyAdder = new PolyBuilder(d_data, workingPlane, new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, responder));
		NewPolyPanel geomPolyPanel = new NewPolyPanel(d_data, 9, new RoomTypePanel());
		d_openSpacePolyTool = new NewPolyTool(this);
		addModalTool(d_openSpacePolyTool, ToolName.NEW_POLY_ROOM.get(), Intl.intl("Add a Polygonal Room"),
					evdator.gui.guiUtil.loadMerlinIcon("openpoly16.png"),
					new MerlinToolPropsInfo(getMainScene(), getToolPropsPanel(), d_openSpacePolyTool, geomPolyPanel, d_planarGeomBuilderDisp, geomPolyAdder, true)); //$NON-NLS-1$ //$NON-NLS-2$
		
		RectBuilder geomRectAdder = new RectBuilder(d_data, workingPlane, new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, responder));
		NewRectPanel geomRectPanel = new NewRectPanel(d_data, new RoomTypePanel());
		d_openSpaceRectTool = new NewRectTool<>(this);
		addModalTool(d_openSpaceRectTool, ToolName.NEW_RECT_ROOM.get(), Intl.intl("Add a Rectangular Room"),
				evdator.gui.guiUtil.loadMerlinIcon("openrect16.png"),
				new MerlinToolPropsInfo(getMainScene(), getToolPropsPanel(), d_openSpaceRectTool, geomRectPanel, d_planarGeomBuilderDisp, geomRectAdder, true)); //$NON-NLS-1$ //$NON-NLS-2$
		
		WallSubBuilder d_wallBuilder = new WallSubBuilder(d_data,responder,workingPlane) ;
		NewWallPanel d_wallPanel = new NewWallPanel(d_data);
		d_wallTool = new NewWallSubTool(this);
		addModalTool(d_wallTool, ToolName.ADD_THICK_WALL.get(), Intl.intl("Add a Thick Wall"),
				evdator.gui.guiUtil.loadMerlinIcon("block16.gif"),
				new MerlinToolPropsInfo(getMainScene(), getToolPropsPanel(), d_wallTool, d_wallPanel, d_planarGeomBuilderDisp, d_wallBuilder, true)) ;
		
		// add floor extraction tool
		d_floorExtractTool = new FloorExtractionTool(this);
		addModalTool(d_floorExtractTool, ToolName.EXTRACT_ROOM.get(), Intl.intl("Extract a room from a floor"), null, //$NON-NLS-1$
				new MerlinToolPropsInfo(getMainScene(), getToolPropsPanel(), d_floorExtractTool, new FloorExtractor3DPanel(), null, new FloorExtractor3D(), true));
		
		// On every tool change: tool state is refreshed, the old tool's props info is deactivated
		// (its display objects leave the scene) and the new one's is activated.
		d_tools.addToolChangeListener((oldTool ,newTool) ->
		{
			updateCurrentTool(oldTool, newTool);
			if(oldTool != null)
			{
				Object meta = d_tools.getProps(oldTool).meta;
				if(meta instanceof ToolPropsInfo)
					((ToolPropsInfo)meta).deactivate();
			}
			if(newTool != null)
			{
				Object meta = d_tools.getProps(newTool).meta;
				if(meta instanceof ToolPropsInfo)
				{
					ToolPropsInfo propsInfo = (ToolPropsInfo)meta ;
					propsInfo.activate();
					// Selection clearing runs as its own operation with an undo entry that
					// restores the selection; modified is false when the selection was already
					// empty, and that flag is passed to Undo.end.
					if(propsInfo.d_clearSelOnActivate)
					{
						AMerlinOp op = new AMerlinOp()
						{
							@Override
							public void run(EvdatorApp app, EvdatorData md)
							{
								try(WriteLock lock = md.lockWrite())
								{
									Undo.begin("Clear Selection") ; //$NON-NLS-1$
									Undo.insertUndoEntry_restoreSelection(md) ;
									boolean modified = !md.selection.isEmpty() ;
									md.selection.clear() ;
									Undo.end(md, modified) ;
								}
							}
						} ;
						UIHook.run(null, "ModelView.ToolChangeListener.toolWillChanged", op, UIHook.NO_WAIT_CURSOR) ; //$NON-NLS-1$
					}
				}
				else
				{
					// Tools without props info, such as navigation tools, fall back to the
					// selection ribbon editor.
					d_toolPropsPanel.setEditor(d_ribbonEditorPanel);
				}
			}
		});
	
		// Cameras must exist before setMainCamera and the camera resets below.
		initPredefCameras(); 
		
		// Starts at 0.5 m; updateViewProps replaces this with the document's sketch grid spacing
		// on every reset.
		d_gridSnapper = new GridSnapper(new UnitDouble(0.5, SI.METER));
		
		d_gridSnapperDisp = new GridSnapperDisp(0);
		// Keeps the drawn grid spacing, in internal geometry length units, in step with the
		// snapper whenever its spacing changes.
		d_gridSnapper.addObserver(new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				d_gridSnapperDisp.setSpacing(d_gridSnapper.getSpacing().getValue(Geometry.LENGTH_UNIT));
			}});
		updateGridSnapperDisplay();
		
		// Toolbars are built only after every tool is registered, because they ask the ToolManager
		// for each tool's toolbar button.
		d_viewToolbar = createViewToolbar();
		d_viewOptionsToolbar = createViewOptionsToolbar();
		d_navToolbar = createNavToolbar();
		d_creationToolbar = createCreationToolbar();
		d_editToolbar = createEditToolbar();
		d_utilityToolbar = createUtilityToolBar();
		
		d_panel = createMainPanel();
		d_menu = createMainMenu();
		// Each mode starts on its own selection tool; the 3D mode is active, matching the
		// perspective camera chosen next.
		d_drawMode2d.currentTool = d_selectionTool2D;
		d_drawMode3d.currentTool = d_selectionTool3D;
		d_drawMode = d_drawMode3d;
		
		// updateColors does not read its event, so null is passed for the initial colour setup.
		updateColors(null);
		
		// Besides setting the camera, this builds the overlay layout, applies draw options,
		// selects the appearance entry and fills the navigation toolbar.
		setMainCamera(d_cameras[CAM_PERSP]);
		
		d_tools.setCurrentTool(d_drawMode.currentTool);
	
		updateDrawProps();
		
		updatePrefs();
		
		// reset the cameras once, when the component first gets its size
		d_renderComp.addComponentListener(new AbstractComponentListener()
		{
			@Override
			public void componentResized(final ComponentEvent e)
			{
				d_renderComp.removeComponentListener(this);
				resetCameras(d_cameras);
				d_renderComp.repaint();
			}
		});
		
		d_colors.addColorChangedListener(this);
		applyPrefs();
		
		// restore room coloring from prefs
		int colorBy = app.getPrefs().getInt(MerlinPrefs.ColorRoomsByProp);
		// Finds the ColorRoomsBy entry whose prefId equals the saved value; when none matches, the
		// default colouring stays.
		Stream.of(MerlinDispProps.ColorRoomsBy.values()).filter(cb -> cb.prefId == colorBy).findFirst().ifPresent(cb -> d_dispProps.setColorRoomsBy(cb)) ;
		
		updateTransformToolEnabled();
		updateResetToSelectedEnabled();
		// Registered last so that events only arrive once every field is built.
		d_data.getEvents().addObserver(this); 
		reset();
		
		d_renderComp.addKeyListener(new GCListener());
		// The adapter is only known after render resources are initialised, so detection is
		// deferred until then.
		d_renderComp.addResourceInitListener(rend -> detectVideoAdapter());
	}
	public EvdatorData getData()
	{
		return d_data ;
	}
	/**
	 * cam must be one of the CAM_* constants; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Camera getPredefCamera(int cam)
	{
		return d_cameras[cam] ;
	}
	public boolean endTool(Tool tool, boolean cancelled)
	{
		return d_tools.endTool(tool, cancelled) ;
	}
	public <T> T getPreference(TypedProp<T> pref)
	{
		return MerlinPrefs.instance().getSystemOverLocal(pref) ;
	}
	public PropPanel getToolPropsPanel()
	{
		return d_toolPropsPanel ;
	}
	public ToolManager getTools()
	{
		return d_tools ;
	}
	public ToolToggleButton getToolbarButton(Tool tool)
	{
		return d_tools.getToolbarButton(tool) ;
	}
	/**
	 * Validates the editor currently shown in the tool props panel, committing its values when
	 * commitData is true.
	 */
	public boolean validateEditor(boolean showWarnings, boolean commitData)
	{
		return d_toolPropsPanel.validateData(showWarnings, commitData) ;
	}
	public MerlinDispProps getDisplayProps()
	{
		return d_dispProps ;
	}
	public GlobalDisplayMgr getDisplayManager()
	{
		return d_dispMgr ;
	}
	public ManipMgr getManipMgr()
	{
		return d_manipListener.getManager() ;
	}
	public ManipHook getManipListener()
	{
		return d_manipListener ;
	}
	/**Create composite tool for 3D navigation in the context view.*/
	private CompositeFunc<?> create3DCompositeTool()
	{
		// Built from the functions already held by the orbit, zoom and pan tools plus the shared
		// selection function, so it behaves like those tools combined.
		CompositeFunc<?> tool = NavtoolUtil.newCompositeNav3DTool(d_orbitTool.getFunction(), d_zoomTool.getFunction(), d_dragTool.getFunction(), d_selFunc);
		return tool;
	}
	public Unit[] getLengthUnits()
	{
		// Internal geometry unit first, then the user's chosen length unit.
		return new Unit[]{Geometry.LENGTH_UNIT, EvdatorApp.getApp().getUnitSystem().getLength()};
	}
	@Override
	public ModelScene[] getToolScenes()
	{
		return new ModelScene[]{d_dispMgr.mainScene.scene, null};
	}
	
	/**
	 * Migrates one key: if the old key is set, its value is copied to the new key only when the
	 * new key is unset, and the old key is removed either way. For example, old=true and new unset
	 * gives new=true; old=true and new=false keeps false.
	 */
	private static <T> void updatePref(TypedProp<T> oldPref, TypedProp<T> newPref)
	{
		TeciProps props = MerlinPrefs.instance() ;
		if(props.isDefined(oldPref))
		{	
			if(!props.isDefined(newPref))
			{
				T oldVal = props.get(oldPref) ;
				EvdatorApp.setPref(newPref, oldVal) ;
			}
			
			EvdatorApp.removePref(oldPref) ;
		}
	}
	
	private void upgradePrefs()
	{
		// Runs through setPrefs, so every migration happens under the data write lock.
		setPrefs(() -> {
			updatePref(MerlinPrefs.KEY_USEVERTEXBUFFERS, RenderPrefs.PREF_USEVERTEXBUFFERS) ;
			updatePref(MerlinPrefs.SCENE_SHADERS, RenderPrefs.PREF_SCENESHADERS) ;
			updatePref(MerlinPrefs.SCENE_MULTISAMPLES, RenderPrefs.PREF_MULTISAMPLES) ;
			updatePref(MerlinPrefs.SCENE_ANISOTROPIC_FILTERING, RenderPrefs.PREF_ANISOTROPIC_FILTERING) ;
		}) ;
	}
	
	private static <T> boolean test(TypedProp<T> prop)
	{
		return MerlinPrefs.instance().containsKey(prop.key) ;
	}
	
	/**
	 * True when any of these four keys is absent, as in a fresh preference set, which forces
	 * adapter detection to run again.
	 */
	private static boolean getRetestGraphics()
	{
		// re-test whenever one of these prefs is missing
		return !test(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10) ||
				!test(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140) ||
				!test(RenderPrefs.PREF_USEVERTEXBUFFERS) ||
				!test(RenderPrefs.PREF_SCENESHADERS) ;
	}
	/** Runs the given preference update under the data write lock. */
	private void setPrefs(Runnable prefs)
	{
		// Wraps the change in an operation so it runs through UIHook with no wait cursor and no
		// action log, holding the data write lock while prefs runs.
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(EvdatorApp app, EvdatorData md)
			{
				try(WriteLock lock = md.lockWrite())
					{prefs.run();}
			}
		} ;
		UIHook.run(d_renderComp, null, op, UIHook.NO_WAIT_CURSOR | UIHook.NO_ACTION_LOG) ;
	}
	private static void getLocalDefaultPrefs(TeciProps props, SurfPrefs caps)
	{
		// Hardware skinning through VP10 is always off by default; GLSL140 skinning follows
		// whether the surface reports shader support.
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false) ;
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, caps.shaders) ;
	}
	public TeciProps getDefaultPrefs()
	{
		return RenderPrefs.getDefaultPrefs(d_renderComp, ModelView::getLocalDefaultPrefs) ;
	}
	/**
	 * Preferred settings turn GLSL140 skinning on, while the compatibility set below turns it off;
	 * both leave VP10 off.
	 */
	public TeciProps getPreferredPrefs()
	{
		TeciProps props = RenderPrefs.getPreferredPrefs() ;
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false) ;
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, true) ;
		return props ;
	}
	public TeciProps getCompatibilityPrefs()
	{
		TeciProps props = RenderPrefs.getCompatibilityPrefs() ;
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false) ;
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, false) ;
		return props ;
	}
	/**
	 * Does nothing when isSafeMode() is true. Otherwise it decides whether to force detection and
	 * runs it on a clone of the prefs, copying the clone back only when detection reports a
	 * change.
	 */
	private void detectVideoAdapter()
	{
		if(EvdatorApp.getApp().isSafeMode())
			return ;
		
		Adapter adapter = d_renderComp.getAdapter() ;
		Version ver = MerlinPrefs.getVersion() ;
		// Forces detection for prefs older than VER_0001, when a graphics key is missing, for
		// prefs older than VER_0002 on any adapter but NVIDIA, and for prefs older than VER_0003
		// on INTEL; e.g. VER_0002 prefs on INTEL redetect, on NVIDIA they do not.
		boolean forceRedetect = ver.ordinal() < Version.VER_0001.ordinal() ||
				getRetestGraphics() ||
				(ver.ordinal() < Version.VER_0002.ordinal() && adapter != Adapter.NVIDIA) ||
				(ver.ordinal() < Version.VER_0003.ordinal() && adapter == Adapter.INTEL) ;
		
		TeciProps tprops = (TeciProps)MerlinPrefs.instance().clone() ;
		if(RenderPrefs.detectVideoAdapter(tprops, EvdatorApp.getApp().isSafeMode(), d_renderComp, forceRedetect, (p1,p2) -> getLocalDefaultPrefs(p1,p2)))
			setPrefs(() -> EvdatorApp.setPrefs(tprops)) ;
	}
	public void showIntelWarning()
	{
		// opengl version not available until resources inited
		d_renderComp.addResourceInitListener(rc -> {
			if(d_renderComp.getAdapter() != Adapter.INTEL)
				return ;
			
			MerlinOp op = new MerlinOpImpl((app, md) -> {
				// already shown and remembered, don't bother the user again
				if(MerlinPrefs.getBoolean(RenderPrefs.INTEL_WARNING_SHOWN))
					return ;
				
				// warning message requires UI, UI requires UI thread
				md.uiLater(() -> {
					// The dialog reports the user's remember choice through this consumer, which
					// stores it under the write lock so later calls skip the warning.
					Consumer<Boolean> setRemember = remember -> setPrefs(() -> EvdatorApp.setPref(RenderPrefs.INTEL_WARNING_SHOWN, remember)) ;
					RenderPrefs.showIntelWarning(d_renderComp, "Evdator", () -> d_renderComp.getOpenGLInfo(), setRemember, MerlinPrefs.getBoolean(RenderPrefs.INTEL_SAFE_MODE)) ;
				}) ;
			}) ;
			UIHook.run(d_renderComp, null, op, UIHook.NO_WAIT_CURSOR | UIHook.NO_ACTION_LOG) ;
		}) ;
	}
	/**
	 * Vertex buffers turned off means immediate-mode drawing in every scene; the render options of
	 * both draw modes are then passed to RenderPrefs.applyPrefs with the render component.
	 */
	public void applyPrefs()
	{
		forceImmediate(!MerlinPrefs.getBoolean(RenderPrefs.PREF_USEVERTEXBUFFERS)) ;
		useHardwareSkinning(MerlinPrefs.getBoolean(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10), MerlinPrefs.getBoolean(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140)) ;
		setMaxVBSize(MerlinPrefs.getLong(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE)) ;
		Stream.Builder<ISceneRenderOptions> ropts = Stream.builder() ;
		ropts.add(d_drawMode2d.props) ;
		ropts.add(d_drawMode3d.props) ;
		ropts.add(d_drawMode.props) ;
		RenderPrefs.applyPrefs(MerlinPrefs.instance(), Stream.of(d_renderComp), Stream.empty(), ropts.build()) ;
	}
	public void forceImmediate(boolean immediateMode)
	{
		// Applies to every scene of both display managers, then repaints.
		d_dispMgr.getScenes(scene -> scene.forceImmediate(immediateMode)) ;
		d_xformDispMgr.getScenes(scene -> scene.forceImmediate(immediateMode)) ;
		repaint() ;
	}
	public void useHardwareSkinning(boolean enabledVP10, boolean enabledGLSL140)
	{
		repaint() ;
	}
	public void setMaxVBSize(long maxSize)
	{
	}
	/**
	 * Rebuilds the overlay layouts from scratch on each camera change; perspective cameras get the
	 * 3D layer order and all others the 2D one, for both the on-screen and screenshot panels.
	 */
	private void updateLayout()
	{
		OverlayLayout mainLayout = new OverlayLayout();
		OverlayLayout screenshotLayout = new OverlayLayout();
		if(d_mainView.getCamera() instanceof PerspectiveCamera)
		{
			initLayout3D(mainLayout);
			initLayout3D(screenshotLayout);
		}
		else
		{
			initLayout2D(mainLayout);
			initLayout2D(screenshotLayout);
		}
		// Only the on-screen layout gets the axes overlay and the tool layer, added after all
		// scene layers.
		mainLayout.add(d_axes, 13, 0.15f, 0.15f);
		mainLayout.add(d_toolLayer);
		d_renderComp.getRootPanel().setLayoutManager(mainLayout);
		d_renderFile.getRootPanel().setLayoutManager(screenshotLayout);
	}
	private void initLayout3D(OverlayLayout layout)
	{
		layout.add(d_background) ;
		GlobalDisplayMgr.initLayout3D(layout, Arrays.asList(d_dispMgr, d_xformDispMgr));
	}
	private void initLayout2D(OverlayLayout layout)
	{
		layout.add(d_background) ;
		GlobalDisplayMgr.initLayout2D(layout, Arrays.asList(d_dispMgr, d_xformDispMgr));
	}
	private void addModalTool(Tool tool, String name, String toolTip, Icon icon, ToolPropsInfo toolProps)
	{
		addModalTool(tool, name, toolTip, icon, toolProps, null);
	}
	/**
	 * Registers the tool as modal with its props info as metadata, which the tool change listener
	 * reads; the editor is added to the props panel here once so activate() can later switch to
	 * it.
	 */
	private void addModalTool(Tool tool, String name, String toolTip, Icon icon, ToolPropsInfo toolProps, KeyStroke accelerator)
	{
		d_tools.addTool(tool, name, toolTip, icon, true, toolProps, accelerator);
		if(toolProps != null && toolProps.d_editor != null)
			d_toolPropsPanel.addEditor(toolProps.d_editor);
	}
	// ==========================================================================================================================
	private void initPredefCameras()
	{
		// The far limit for every camera; the real framing comes later from resetCameras.
		final double radius = 10000 ;
		final double f = 1 ;
		 
		// The label only groups the three orthographic cameras; each sits one unit from the origin
		// along an axis and looks at it.
		ortho: {
		// top
		d_cameras[CAM_TOP] = new OrthoCamera(
				new Point3d(0,0, 1), // pos
				new Point3d(0,0,0), // revGaze
				new Vector3d(0,1,0), // up
				0, //minZPix
				radius, // maxZPix
				f); // screenDist
		// Top view: up is +Y and the view looks down along -Z.
		d_camResetDirs[CAM_TOP] = new Pair<>(GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG) ;
		
		// front
		d_cameras[CAM_FRONT] = new OrthoCamera(
				new Point3d(0,-1, 0), // pos
				new Point3d(0,0,0), // revGaze
				new Vector3d(0,0,1), // up
				0, // minZPix
				radius, // maxZPix
				f); // screenDist
		// Front view: up is +Z and the view looks along +Y.
		d_camResetDirs[CAM_FRONT] = new Pair<>(GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_YPOS) ;
		
		// left
		d_cameras[CAM_LEFT] = new OrthoCamera(
				new Point3d(-1,0, 0), // pos
				new Point3d(0,0,0), // revGaze
				new Vector3d(0,0,1), // up
				0, // minZPix,
				radius, // maxZPix
				f); // screenDist
		// Left view: up is +Z and the view looks along +X.
		d_camResetDirs[CAM_LEFT] = new Pair<>(GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_XPOS) ;
		}
		
		// perspective
		d_cameras[CAM_PERSP] = new PerspectiveCamera(
				new Point3d(0,0,1), // pos
				new Point3d(0,0,0), // revGaze - Origin
				new Vector3d(0,1,0), // up
				0.1, // minZPix
				radius, // maxZPix
				65); // angleOfView
		
		d_camResetDirs[CAM_PERSP] = new Pair<>(GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG) ;
	}

	// ==========================================================================================================================

	private JToolBar createViewToolbar()
	{
		// create view toolbar
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);

		// Ctrl+1 to Ctrl+4 are put in the toolbar's WHEN_IN_FOCUSED_WINDOW input map, so they
		// switch views whenever the window has focus, not only the toolbar.
		KeyStroke view1ks = KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK);
		KeyStroke view2ks = KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_DOWN_MASK);
		KeyStroke view3ks = KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_DOWN_MASK);
		KeyStroke view4ks = KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.CTRL_DOWN_MASK);

		// standard views
		ChangeViewListener perspListener = createChangeViewListener(ToolName.PERSPECTIVE_VIEW.get(), Intl.intl("Switch to the Perspective View"), "evdator/icons/perspective16.png", CAM_PERSP, toolbar, view1ks); //$NON-NLS-1$ //$NON-NLS-2$
		ChangeViewListener topListener = createChangeViewListener(ToolName.TOP_VIEW.get(), Intl.intl("Switch to the Top View"), "melvotra/gui/graphics/ViewXY.gif", CAM_TOP, toolbar, view2ks); //$NON-NLS-1$ //$NON-NLS-2$
		ChangeViewListener frontListener = createChangeViewListener(ToolName.FRONT_VIEW.get(), Intl.intl("Switch to the Front View"), "melvotra/gui/graphics/ViewXZ.gif", CAM_FRONT, toolbar, view3ks); //$NON-NLS-1$ //$NON-NLS-2$
		ChangeViewListener leftListener = createChangeViewListener(ToolName.LEFT_VIEW.get(), Intl.intl("Switch to the Left View"), "melvotra/gui/graphics/ViewYZ.gif", CAM_LEFT, toolbar, view4ks); //$NON-NLS-1$ //$NON-NLS-2$
		evdator.gui.guiUtil.addMEToolbarItems(toolbar, perspListener, topListener,
				frontListener, leftListener) ;
		
		// Selects the perspective button to match the camera chosen in the constructor.
		perspListener.setSelected(true) ;
		
		Utils.noToolBarFocus(toolbar) ;
		return toolbar ;
	}
	private ChangeViewListener createChangeViewListener(String name, String desc, String iconLocation, int c, JToolBar toolbar, KeyStroke accelerator)
	{
		ChangeViewListener listener = new ChangeViewListener(name, desc, iconLocation, c);
		toolbar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(accelerator, name);
		toolbar.getActionMap().put(name, listener);
		
		return listener;
	}
	private JToolBar createViewOptionsToolbar()
	{
		JToolBar toolbar = new JToolBar() ;
		toolbar.setFloatable(false) ;
		toolbar.add(d_appearanceBox) ;
		
		toolbar.add(Box.createHorizontalStrut(2)) ;
		// One toggle button for each BooleanAction in the filter group, in group order.
		d_filterActions.traverseByType(BooleanAction.class, (t, filterAction) -> toolbar.add(evdator.gui.guiUtil.createToolbarToggleButton(filterAction))) ;
		
		Utils.noToolBarFocus(toolbar);
		
		// keep the combo box from stretching beyond its preferred size
		d_appearanceBox.setMaximumSize(d_appearanceBox.getPreferredSize()) ;
		
		return toolbar;
	}
	private JToolBar createNavToolbar()
	{
		JToolBar tb = new JToolBar() ;
		tb.setFloatable(false) ;
		Utils.noToolBarFocus(tb) ;
		updateNavToolbar(tb) ;
		return tb ;
	}
	/**
	 * Rebuilt on every camera change: orthographic cameras show the 2D selection tool, the
	 * perspective camera shows 3D selection, orbit navigation and roam; pan, zoom, zoom box and
	 * the three reset hooks always follow.
	 */
	private void updateNavToolbar(JToolBar tb)
	{
		if(tb == null)
			return ;
		tb.removeAll() ;
		
		if(getMainScene().getCamera() instanceof OrthoCamera)
			tb.add(getToolbarButton(d_selectionTool2D)) ;
		else
		{
			tb.add(getToolbarButton(d_selectionTool3D));
			tb.add(getToolbarButton(d_compositeViewTool3d));
			tb.add(getToolbarButton(d_modGameRoamTool));
		}
		
		tb.add(getToolbarButton(d_dragTool));
		tb.add(getToolbarButton(d_zoomTool));
		tb.add(getToolbarButton(d_zoomBoxTool));
		
		tb.addSeparator() ;
		// These hooks are field initialisers, which run before the constructor body, so they exist
		// when the constructor builds this toolbar.
		tb.add(d_resetAllHook) ;
		tb.add(d_resetToSelectedHook) ;
		tb.add(d_fillViewHook) ;
		
		Utils.noToolBarFocus(tb);
	}

	private JToolBar createCreationToolbar()
	{
		JToolBar tb = new JToolBar() ;
		tb.setLayout(new GridBagLayout());
		tb.setFloatable(false) ;
		
		// create root group and sub-groups
		GroupedSequence root = new GroupedSequence("", 0, tb) ; //$NON-NLS-1$
		// The create group holds the move tools at order 0 and, after a separator, the body tools
		// at order 5; feature tools add their own entries to the root next.
		root.add("create", 0, new JToolBar()) //$NON-NLS-1$
					.addAll(0, d_translateTool, d_rotateTool, d_mirrorTool) // move tools
					.addAll(5, new JToolBar.Separator(), // body
							d_openSpacePolyTool, d_openSpaceRectTool,
							d_thinWallTool, d_wallTool) ;
		d_featureTools.forEach(t -> t.addToolbarItem(root)) ;
		
		// add dev tool in developer mode
		if(EvdatorApp.isDev())
			root.getNode("create").add(d_developerTool) ; //$NON-NLS-1$
		
		// add items to toolbar
		GridBagHelper gbh = new GridBagHelper(tb, false, 1, 1) ;
		
		// Walks the grouped tree depth first; the root itself adds nothing, separators start a new
		// row, tools go into the next column, and group nodes (such as the create JToolBar) add
		// nothing but still run the row check.
		root.traverse(obj -> {
			// top-level
			if(obj.parent == null)
				return ;
			
			if(obj.current.data instanceof JToolBar.Separator)
			{
				// separators start a new row
				gbh.nextRow() ;
				gbh.addSeparator() ;
			}
			else
			{
				if(obj.current.data instanceof Tool)
					gbh.addCol(getToolbarButton((Tool)obj.current.data)) ;
				// Rows are wrapped by hand from the helper's current column, because the helper
				// cannot tell single-width and double-width cells apart.
				int column = gbh.getCurrentCol() + 1 ;
				// have to manually do this, can't tell 1x1 and 2x1 apart
				if(column % 2 != 0)
					gbh.nextRow() ;
			}
		}) ;
		
		tb.setFloatable(false) ;
		
		Utils.noToolBarFocus(tb) ;
		
		return tb;
	}

	private JToolBar createEditToolbar()
	{
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		GridBagHelper gbh = new GridBagHelper(tb, false, 1, 1) ;
		gbh.addRow(d_tools.getToolbarButton(d_floorExtractTool));
		gbh.finalizeRows() ;
		Utils.noToolBarFocus(tb);
		return tb;
	}

	private JToolBar createUtilityToolBar()
	{
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		
		GridBagHelper gbh = new GridBagHelper(tb, false, 1, 1) ;
		gbh.addRow(d_tools.getToolbarButton(d_measureTool));
		gbh.finalizeRows() ;
		
		Utils.noToolBarFocus(tb);
		return tb ;
	}
	/**
	 * Stacks the creation, edit and utility toolbars vertically with separators between them.
	 */
	private JToolBar get3DToolToolBar()
	{
		JToolBar tb = new JToolBar() ;
		tb.setLayout(new GridBagLayout());
		
		GridBagHelper gbh = new GridBagHelper(tb, false, 1, 1) ;
		gbh.addRow(d_creationToolbar);
		gbh.addSeparator() ;
		gbh.addRow(d_editToolbar);
		gbh.addSeparator() ;
		gbh.addRow(d_utilityToolbar);
		gbh.finalizeRows() ;
		return tb ;
	}
	private JToolBar getViewOptionsToolBar()
	{
		JToolBar viewOptions = new guiToolBar() ;
		viewOptions.add(d_viewToolbar) ;
		viewOptions.addSeparator();
		viewOptions.add(d_viewOptionsToolbar) ;
		viewOptions.addSeparator() ;
		viewOptions.add(d_navToolbar) ;
		Utils.noToolBarFocus(viewOptions) ;
		return viewOptions ;
	}
	/**
	 * North holds the view toolbar, south the status bar, and the centre the tool props panel
	 * above a row of the vertical tools toolbar and a split of the render view and the property
	 * table.
	 */
	private JPanel createMainPanel()
	{
		JToolBar viewToolBar = getViewOptionsToolBar() ;
		EvdatorApp.getAppOpt().ifPresent(app -> app.registerHorizontalViewToolbar(viewToolBar)) ;
		
		JToolBar toolsToolBar = get3DToolToolBar();
		toolsToolBar.setOrientation(JToolBar.VERTICAL);
		toolsToolBar.setFloatable(false) ;
		viewToolBar.setFloatable(false) ;
		
		// top level
		JPanel panel = new JPanel(new BorderLayout());
		
		// view toolbar
		JPanel viewPanel = new JPanel(new BorderLayout());
		viewPanel.add(viewToolBar, BorderLayout.NORTH);
		viewPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.SOUTH);
		
		// tool panel
		JPanel toolsPanel = new JPanel(new BorderLayout());
		
		// main view
		JPanel renderPanel = new JPanel(new BorderLayout());
		
		d_middlePanel = new JPanel(new BorderLayout()) ;
		d_middlePanel.add(d_renderComp, BorderLayout.CENTER) ;
		renderPanel.add(d_middlePanel, BorderLayout.CENTER) ;
		
		JSplitPane tableRenderSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, renderPanel, d_tablePropsEditorPanel.getThemeAdjustedContainer()) ;
		// A resize weight of 1 gives all extra width to the render side, so the property table
		// keeps its size when the window grows.
		tableRenderSplit.setResizeWeight(1) ;
		// When the property tab is hidden, the current divider position is remembered unless it
		// already sits at the maximum, and the split snaps to preferred sizes; showing the tab
		// restores the remembered position. The divider is disabled while the tab is hidden.
		d_tablePropsEditorPanel.addPropertyChangeListener("tab-shown", new PropertyChangeListener()  { //$NON-NLS-1$
			private int d_rememberedLoc = -1 ;
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				if(!evt.getOldValue().equals(evt.getNewValue()))
				{
					if((Boolean)evt.getNewValue())
						tableRenderSplit.setDividerLocation(d_rememberedLoc) ;
					else
					{
						if(tableRenderSplit.getDividerLocation() < tableRenderSplit.getMaximumDividerLocation())
							d_rememberedLoc = tableRenderSplit.getDividerLocation() ;

						tableRenderSplit.resetToPreferredSizes() ;
					}
				}
				
				tableRenderSplit.setEnabled((Boolean)evt.getNewValue())  ;
			}
		}) ;
		
		JPanel compPanel = new JPanel(new BorderLayout()) ;
		compPanel.add(toolsToolBar, BorderLayout.WEST) ;
		compPanel.add(tableRenderSplit, BorderLayout.CENTER) ;
		toolsPanel.add(d_toolPropsPanel, BorderLayout.NORTH);
		toolsPanel.add(compPanel, BorderLayout.CENTER);
		
		panel.add(viewPanel, BorderLayout.NORTH);
		panel.add(toolsPanel, BorderLayout.CENTER);
		panel.add(d_statusBar, BorderLayout.SOUTH);
		
		return panel;
	}
	/**
	 * Prompts for a new snap grid spacing starting from the document's value; the field accepts
	 * only lengths above 0 m.
	 */
	private static class EditSketchGridSpacingOp extends AMerlinOp
	{
		public EditSketchGridSpacingOp()
		{
		}
		
		@Override
		public void run(EvdatorApp app, EvdatorData md)
		{
			// base on sketch grid spacing
			UnitDouble spacing = md.viewProps.get(ViewProps.SKETCH_GRID_SPACING) ;
			
			ValueField<UnitDouble> field = MerlinValueFields.udFld(UnitDoubleVR.above(0, SI.METER, false), UnitSystem.LENGTH) ;
			guiInputDlg<UnitDouble> dlg = new guiInputDlg<>(EvdatorApp.getApp().getMainFrame(), Intl.intl("Edit Snap Grid"), Intl.intl("Snap grid spacing:"), field, spacing, UnitDouble.class); //$NON-NLS-1$ //$NON-NLS-2$
			// Cancelling or an empty result leaves the spacing untouched and adds no undo step.
			if(dlg.doModal() != guiDialog.OK)
				return ;
			
			UnitDouble newSpacing = dlg.getValue() ;
			if(newSpacing == null)
				return ;
			
			try(WriteLock lock = md.lockWrite())
			{
				Undo.begin(Intl.intl("Edit Snap Grid")) ; //$NON-NLS-1$
				// The restore entry captures viewProps before the write, so undo brings back the
				// old spacing; the ViewProps event then reaches updateViewProps, which resizes the
				// grid snapper.
				Undo.insertUndoEntry_restore(md, md.viewProps) ;
				md.viewProps.setIfNotDefault(ViewProps.SKETCH_GRID_SPACING, newSpacing) ;
				Undo.end(md) ;
			}
		}
	}
	/**
	 * Created at declaration so the menu and shortcut mapping can use the hook during
	 * construction.
	 */
	private final UIHook d_snapGridHook = new UIHook(new EditSketchGridSpacingOp(), Intl.intl("Edit Snap Grid..."), UIHook.NO_WAIT_CURSOR) ; //$NON-NLS-1$
	/**
	 * Opens a modeless slider dialog that edits the document's X-ray opacity live and stays in
	 * step with outside changes to it.
	 */
	private static class EditXrayOpacityOp extends AMerlinOp
	{
		public EditXrayOpacityOp()
		{
		}
		
		@Override
		public void run(EvdatorApp app, EvdatorData md)
		{
			float opacity = md.viewProps.get(ViewProps.XRAY_OPACITY) ;
			// The slider range is 1 to 99.
			guiSliderVal slider = new guiSliderVal(1, 99) ;
			slider.setValue(opacity) ;
			
			guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("X-ray Opacity"), guiDialog.CLOSE) ; //$NON-NLS-1$
			GridBagHelper gb = new GridBagHelper(dlg.getDialogPane()) ;
			gb.addRow(Intl.intl("X-ray opacity:"), slider) ; //$NON-NLS-1$
			gb.finalizeRows() ;
			
			// A one-permit semaphore used as a guard: a write in progress and the observer
			// updating the slider each take it, so neither reacts to the echo of the other.
			Semaphore counter = new Semaphore(1) ;
			// single-element array so the lambdas below can update it
			float[] undoRestoreValue = {opacity} ;
			BooleanConsumer saveValue = saveState -> {
				float value = slider.getValue() ;
				MerlinOp op = new MerlinOpImpl((va, vd) -> {
					if(!counter.tryAcquire())
						return ;
					
					try
					{
						try(WriteLock lock = md.lockWrite())
						{
							// in case someone else changed the value
							if(theUtil.eq(value, vd.viewProps.get(ViewProps.XRAY_OPACITY), 1e-6) &&
									(!saveState || theUtil.eq(undoRestoreValue[0], vd.viewProps.get(ViewProps.XRAY_OPACITY), 1e-6)))
								return ;
							
							if(saveState)
							{
								Undo.begin(Intl.intl("Edit X-Ray Opacity")) ; //$NON-NLS-1$
								// restore to last explicit setting
								md.viewProps.setIfNotDefault(ViewProps.XRAY_OPACITY, undoRestoreValue[0]) ;
								Undo.insertUndoEntry_restore(md, md.viewProps) ;
							}
							
							md.viewProps.setIfNotDefault(ViewProps.XRAY_OPACITY, value) ;
							if(saveState)
							{
								Undo.end(md) ;
								undoRestoreValue[0] = value ;
							}
						}
					}
					finally
					{
						counter.release() ;
					}
				}) ;
				UIHook.run(app.getActiveFrame(), "EditXrayOpacityOp.run", op, UIHook.NO_WAIT_CURSOR) ; //$NON-NLS-1$
			} ;
			// While the user drags, isAdjusting is true and only live updates happen; the final
			// change event commits with undo.
			slider.addValueChangeListener(e -> {
				// only record an undo step once the user stops adjusting
				saveValue.accept(!slider.isAdjusting()) ;
			}) ;
			slider.addPropertyChangeListener("SLIDER_FINISHED", e -> { //$NON-NLS-1$
				saveValue.accept(true) ;
			}) ;
			// Held in a one-element array so the window listener can remove the same observer and
			// drop it when the dialog closes.
			IEventObserver[] observer = {events -> {
				if(events.getEvents(ViewProps.class).isModified())
				{
					// Skips events caused by this dialog's own write, which holds the permit, so
					// the slider is not pushed back mid-drag.
					if(!counter.tryAcquire())
						return ;
					
					float opac = md.viewProps.get(ViewProps.XRAY_OPACITY) ;
					undoRestoreValue[0] = opac ;
					slider.setValue(opac) ;
					counter.release() ;
				}
				
				// Loading or resetting the model hides the dialog.
				if(events.getEvents(EvdatorData.class).hasChangedObjs(EvdatorData.MODEL_LOADED, EvdatorData.MODEL_RESET))
					dlg.setVisible(false) ;
			}} ;
			md.getEvents().addObserver(observer[0]) ;
			dlg.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosed(WindowEvent e)
				{
					// Commits a drag that is still in progress when the dialog closes, so the
					// change gets its undo step.
					if(slider.isAdjusting())
						saveValue.accept(true) ;
					md.getEvents().removeObserver(observer[0]) ;
					observer[0] = null ;
				}
			}) ;
			dlg.doModeless() ;
		}
	}
	private final UIHook d_xrayOpacHook = new UIHook(new EditXrayOpacityOp(), Intl.intl("Edit X-ray Opacity..."), UIHook.NO_WAIT_CURSOR) ; //$NON-NLS-1$
	/**
	 * Builds the View menu; the numbers given to add and addAll set each group's order, from
	 * origin and grid toggles at 10 to the reset and fill items at 80.
	 */
	private GroupedSequence createMainMenu()
	{
		GroupedSequence viewGroup = new GroupedSequence("view", 50, new guiMenu(Intl.intl("&View"))) ; //$NON-NLS-1$ //$NON-NLS-2$
		viewGroup.addAll(10,
				evdator.gui.guiUtil.createSelectableMenuItem(d_showOriginAction),
				evdator.gui.guiUtil.createSelectableMenuItem(d_showSnapGridAction),
				d_snapGridHook.getMenuItem(),
				d_xrayOpacHook.getMenuItem()) ;
		
		// menu to show/hide object types
		List<JCheckBoxMenuItem> filters = new ArrayList<>() ;
		// Collects one check box item per BooleanAction in the filter group for the Show Object
		// Types submenu.
		d_filterActions.traverseByType(BooleanAction.class, (trip, fAction) -> filters.add(evdator.gui.guiUtil.createSelectableMenuItem(fAction))) ;
		viewGroup.add("objectTypeFilters", 20, new JMenu(Intl.intl("Show Object Types"))) //$NON-NLS-1$ //$NON-NLS-2$
						.addAll(10, filters.toArray(new JCheckBoxMenuItem[filters.size()])) ;
		
		viewGroup.addAll(40, new JPopupMenu.Separator(),
				evdator.gui.guiUtil.createSelectableMenuItem(d_showGuidesAction),
				evdator.gui.guiUtil.createSelectableMenuItem(d_showPointerAction),
				new JPopupMenu.Separator()) ;
		
		viewGroup.add("ui-theme", 50, new ThemeChooserMenu(Intl.intl("Theme"))) ; //$NON-NLS-1$ //$NON-NLS-2$
		viewGroup.add("colorSchemes", 51, new ColorMgrMenu(Intl.intl("Color Scheme"), d_colors)) ; //$NON-NLS-1$ //$NON-NLS-2$
		viewGroup.add("units", 70, new JMenu(Intl.intl("Units"))) //$NON-NLS-1$ //$NON-NLS-2$
				.addAll(10, (Object[])evdator.gui.guiUtil.createRbMenuItemMutexGroup(UnitsAction.SI_ACTION, UnitsAction.ENGLISH_ACTION)) ;
		viewGroup.addAll(80, new JPopupMenu.Separator(),
			d_resetAllHook.getMenuItem(),
			d_resetToSelectedHook.getMenuItem(),
			d_fillViewHook.getMenuItem()) ;
		
		return viewGroup ;
	}

	// =========================================================================================================
	// actions
	// ==========================================================================================================
	// >>>> ChangeViewListener
	private class ChangeViewListener extends AMerlinBoolAction
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Index into d_cameras; findChangeViewAction matches buttons to cameras through it.
		 */
		private final int d_camera;
		public ChangeViewListener(String name, String desc, String iconLocation, int c)
		{
			super(name, false, new ImageIcon(ClassLoader.getSystemResource(iconLocation)));
			
			// set short description (helps with generating tool tips)
			putValue(SHORT_DESCRIPTION, desc);
			
			d_camera = c;
		}
		@Override
		protected void work(EvdatorData data, boolean selected)
		{
			// Deselection is ignored; only the newly selected button switches the camera.
			if(!selected)
				return ;
			
			setMainCamera(d_cameras[d_camera]);
			
			d_renderComp.repaint();
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////
	// accessors
	public void repaint()
	{
		d_renderComp.repaint();
	}
	/**
	 * Takes the union of every feature animator's time range; with ranges [0,5] and [2,8] it
	 * starts with [0,8] at time 0, paused, with time controls. With no animators the bounds stay
	 * +inf and -inf, which fails maxEnd > minStart and stops any animation, as does an empty
	 * range.
	 */
	private void updateAnimationTime()
	{
		double minStart = Double.POSITIVE_INFINITY ;
		double maxEnd = Double.NEGATIVE_INFINITY ;
		for(IFeatureAnimator anim : EvdatorApp.getApp().getComponents(IFeatureAnimator.class))
		{
			Pair<Double, Double> timeRange = anim.getTimeRange() ;
			minStart = Math.min(timeRange.v1, minStart) ;
			maxEnd = Math.max(timeRange.v2, maxEnd) ;
		}
		
		if(maxEnd > minStart)
			startAnimation(new double[]{minStart, maxEnd}, 0, ANIMOPT_CONTROL_TIME) ;
		else
			stopAnimation() ;
	}
	/**
	 * Bit flags combined with OR and read through BitOptions: repeat the time range, start playing
	 * at once, and show the time view and status panes.
	 */
	public static final int ANIMOPT_REPEAT = 0x01 ;
	public static final int ANIMOPT_START_IMMEDIATELY = 0x02 ;
	public static final int ANIMOPT_CONTROL_TIME = 0x04 ;
	public void startAnimation(double[] tRange, double tInit, int options)
	{
		// only support a single animation at a time
		stopAnimation() ;
		
		// Without ANIMOPT_START_IMMEDIATELY the session starts paused.
		BitOptions opts = new BitOptions(options) ;
		
		MVAnimSession session = d_animSession ;
		session.set(IAnimSession.TIME_RANGE, tRange) ;
		session.set(IAnimSession.TIME, tInit);
		session.set(IAnimSession.STATE, opts.get(ANIMOPT_START_IMMEDIATELY) ? State.PLAYING : State.PAUSED) ;
		
		List<IAnimator> animators = new ArrayList<>() ;
		// The time animator comes first; the viewport's animators and every feature animator are
		// appended after it.
		animators.add(new TimeAnimator(d_animSession, opts.get(ANIMOPT_REPEAT))) ;
		d_animSession.viewport.getAnimators(animators, this, d_animSession) ;
		
		// get any extra animators from features
		animators.addAll(EvdatorApp.getApp().getComponents(IFeatureAnimator.class)) ;
		
		// switch to the animation's camera on the UI thread
		Camera cam = d_animSession.viewport.getCamera(this) ;
		// Camera switch and panel insertion are deferred to the event dispatch thread because they
		// change Swing components.
		SwingUtilities.invokeLater(() -> {
			ChangeViewListener action = findChangeViewAction(cam) ;
			action.setSelected(true) ;
			setMainCamera(cam) ;
		}) ;
		
		List<IAnimView> views = new ArrayList<>() ;
		
		List<IEventObserver> observers = new ArrayList<>() ;
		// render whenever the session fires events
		IEventObserver repainter = events -> d_renderComp.render() ;
		observers.add(repainter) ;
		
		// time view is optional
		Optional<Component> tv = Optional.empty() ;
		List<Integer> status = new ArrayList<>() ;
		
		if(opts.get(ANIMOPT_CONTROL_TIME))
		{
			TimeView timeView = new TimeView(d_animSession, d_animSession, 0) ;
			JPanel panel = new JPanel(new BorderLayout()) ;
			panel.add(timeView.getViewUI(), BorderLayout.CENTER) ;
			panel.add(new JSeparator(), BorderLayout.SOUTH) ;
			SwingUtilities.invokeLater(() -> d_middlePanel.add(panel, BorderLayout.SOUTH)) ;
			
			tv = Optional.of(panel) ;
			views.add(timeView) ;
			
			// Four status panes are appended for state, time, speed and frame rate; their indices
			// are kept so stopAnimation can remove them.
			int statusIx = d_statusBar.addPane(new guiLabel(), 0) ;
			int timeIx = d_statusBar.addPane(new guiLabel(), 0) ;
			int speedIx = d_statusBar.addPane(new guiLabel(), 0) ;
			int fpsIx = d_statusBar.addPane(new guiLabel(), 0) ;
			status.add(statusIx) ;
			status.add(timeIx) ;
			status.add(speedIx) ;
			status.add(fpsIx) ;
			
			StatusView statusBarTimeView = new StatusView(d_animSession, d_animSession, new BarInfo(d_statusBar, statusIx, timeIx, speedIx, fpsIx)) ;
			views.add(statusBarTimeView) ;
		}
		
		d_animInfo = Optional.of(new TimeAnimInfo(d_animSession, tv, observers, views, status, animators)) ;
		
		d_animInfo.get().start() ;
	}
	public Optional<MVAnimSession> getAnimation()
	{
		// The session is exposed only while a run is attached, even though d_animSession itself
		// always exists.
		return d_animInfo.flatMap(ai -> Optional.of(ai.session)) ;
	}
	public void stopAnimation()
	{
		d_animInfo.ifPresent(ai -> {
			ai.stop() ;
			ai.timeView.ifPresent(tv -> d_middlePanel.remove(tv)) ;
			// Panes are removed highest index first, so removing one pane cannot move any pane
			// still waiting to be removed.
			ai.status.stream().sorted((i1, i2) -> i2 - i1).forEach(i -> d_statusBar.removePane(i)) ;
			d_animInfo = Optional.empty() ;
		}) ;
	}

	public ModelScene getMainScene()
	{
		return d_dispMgr.mainScene.scene;
	}
	public ModelScene getToolScene()
	{
		return d_dispMgr.toolScene.scene;
	}
	public ModelScene getElevatorScene()
	{
		return d_dispMgr.elevatorScene.scene;
	}
	public ModelScene getImportedGeomScene()
	{
		return d_dispMgr.importedGeomScene.scene;
	}
	public ModelScene getBGImageScene()
	{
		return d_dispMgr.bgimageScene.scene;
	}
	public RenderFile getScreenshotGenerator()
	{
		return d_renderFile ;
	}
	public boolean isImportWireframe()
	{
		return d_drawMode.props.drawWireframe();
	}
	/**
	 * Installs the listener on the point picker and makes its tool the current tool as a temporary
	 * tool, running on the event dispatch thread whether or not the caller is on it.
	 */
	public void startChoosingPoints(final IPointPickListener listener)
	{
		Runnable runner = new Runnable()
		{
			@Override
			public void run()
			{
				final Optional<PointPicker> opicker = d_pointPickerTool.findFunc(PointPicker.class);
				assert opicker.isPresent();
				opicker.ifPresent(picker ->
				{
					picker.setListener(listener);
					beginTempTool(d_pointPickerTool);
				}) ;
			}
		};
		if(EventQueue.isDispatchThread())
			runner.run();
		else
			EventQueue.invokeLater(runner);
	}
	/**
	 * Cancels whatever tool is current, which ends point picking while the picker is current; it
	 * also hops to the event dispatch thread when needed.
	 */
	public void stopChoosingPoints()
	{
		if(EventQueue.isDispatchThread())
			endTempTool();
		else
			EventQueue.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					endTempTool();
				}
			});
	}
	private void beginTempTool(Tool tool)
	{
		d_tools.setCurrentTool(tool, true);
	}
	private void endTempTool()
	{
		d_tools.cancelCurrentTool();
	}
	/**
	 * Transform tools are enabled only when TransformAction finds valid objects; if the current
	 * tool's props are a transform manipulator, it is given the new object set.
	 */
	private void updateTransformToolEnabled()
	{
		Collection<? extends IMerlinObj> selItems = TransformAction.getValidObjs(d_data);
		boolean xformEnabled = !selItems.isEmpty();
		Tool[] xformTools = {d_translateTool, d_rotateTool, d_mirrorTool};
		for(Tool tool : xformTools)
			d_tools.getToolAction(tool).setEnabled(xformEnabled);

		Tool currentTool = d_tools.getCurrentTool();
		if(currentTool == null)
			return;

		Optional<ATransformManip> xform = findToolProps(currentTool, ATransformManip.class);
		xform.ifPresent(props -> props.setSelection(selItems));
	}
	/**
	 * Enables Reset To Selection only when the app's selection contains geometry sources.
	 */
	private void updateResetToSelectedEnabled()
	{
		EvdatorData md = Objects.requireNonNull(EvdatorApp.getApp()).getData();
		Collection<IMerlinGeomSrc> selObjs = md.selection.flatten(IMerlinGeomSrc.class);
		d_resetToSelectedHook.setEnabled(!selObjs.isEmpty()) ;
	}
	/**
	 * Tools implementing IConditionallyEnabledTool decide their own enabled state from the data;
	 * all other tools are left as they are.
	 */
	private void updateConditionalToolsEnabled()
	{
		for(Tool tool : d_tools.getTools())
		{
			if(tool instanceof IConditionallyEnabledTool)
			{
				IConditionallyEnabledTool conditional = (IConditionallyEnabledTool)tool;
				setToolEnabled(tool, conditional.isEnabled(d_data));
			}
		}
	}
	/**
	 * Returns the tool's props object when its metadata is MerlinToolPropsInfo and the props match
	 * the type; tools without such metadata, or with props of another type, give empty.
	 */
	public <T extends MerlinProps> Optional<T> findToolProps(Tool tool, Class<T> expectedType)
	{
		ToolProps props = d_tools.getProps(tool);
		if(!(props.meta instanceof MerlinToolPropsInfo))
			return Optional.empty();

		MerlinToolPropsInfo tpi = (MerlinToolPropsInfo)props.meta;
		return expectedType.isInstance(tpi.d_props) ? Optional.of(expectedType.cast(tpi.d_props)) : Optional.empty();
	}
	// Local methods
	// =================================================================

	public void reset() {
		Consumer<FilterAction<?>> updateAction = action -> action.update(d_data) ;
		d_filterActions.traverseByType(FilterAction.class, (trip, a) -> updateAction.accept((FilterAction<?>)a)) ;
		
		updateViewProps() ;
		updateCurrentTool();
		
		resetCameras(d_cameras);
	}
	@Override
	public void update(Events events)
	{
		// Applied first so displays updated later in this method already use the new render
		// settings.
		if(events.getEvents(EvdatorData.class).containsChange(EvdatorData.PREFS_CHANGED))
			applyPrefs() ;
		
		// if geometry added or removed, check if valid targets for certain tools
		IEventRecord<IMerlinGeomSrc> geomRec = events.getEvents(IMerlinGeomSrc.class) ;
		// Geometry added, removed or a selection change can change which objects the transform
		// tools and Reset To Selection act on.
		if(geomRec.hasAddedObjs() || geomRec.hasRemovedObjs() || geomRec.containsChange(EvdatorData.SELECTION_CHANGED))
		{
			updateTransformToolEnabled();
			updateResetToSelectedEnabled();
		}
		
		// do the same for more basic tools
		IEventRecord<IMerlinObj> genericRec = events.getEvents(IMerlinObj.class) ;
		if(genericRec.hasAddedObjs() || genericRec.hasRemovedObjs() || genericRec.containsChange(EvdatorData.SELECTION_CHANGED))
		{
			updateConditionalToolsEnabled();
		}
		
		boolean cancelModalTool = false;
		IEventRecord<Object> objEvts = events.getEvents(Object.class) ;
		// A modal tool is cancelled only when the whole batch is selection changes and the
		// selection is not empty; e.g. clicking an object while a tool is active cancels it, while
		// clearing the selection does not.
		if(objEvts.areChangesOnly() && objEvts.areChangesExclusiveTo(EvdatorData.SELECTION_CHANGED))
		{
			cancelModalTool = !d_data.selection.isEmpty();
		}

		
		IEventRecord<EvdatorData> mdRec = events.getEvents(EvdatorData.class) ;
		boolean reset = mdRec.containsChange(Import.MODEL_IMPORTED) || mdRec.containsChange(EvdatorData.MODEL_LOADED) ;
		
		if(mdRec.containsChange(IFeatureAnimator.ANIMATION_CHANGED))
			updateAnimationTime() ;
		
		// Display props, both display managers and nav mesh triangles see every batch before any
		// tool cancel or reset runs.
		d_dispProps.update(events);
		d_dispMgr.update(events);
		d_navMeshTris.update(events);
		
		if(cancelModalTool)
			stopCurrentTool();
		
		// reset() already covers view props and camera framing, so the separate checks run only
		// when no load or import happened.
		if(reset)
		{
			reset();
		}
		else
		{
			if(mdRec.containsChange(ModelView.EVT_RESET_CAMERAS))
				resetCameras(d_cameras);
			if(events.getEvents(ViewProps.class).hasChangedObjs())
				updateViewProps();
		}
		
		d_renderComp.repaint();
	}
	private void updateViewProps()
	{
		// Keeps the snapper spacing in step with the document's sketch grid spacing.
		d_gridSnapper.setSpacing(d_data.viewProps.get(ViewProps.SKETCH_GRID_SPACING)) ;
		
		// In X-ray mode, only draw modes that are already translucent take the new opacity; e.g. a
		// 3D mode at 0.3 gets the new value while a 2D mode at 1 stays opaque.
		if(d_appearanceBox.getSelectedItem() == d_xrayAction)
		{
			Consumer<DrawMode> applyTo = mode -> {
				// only modes that are already translucent take the x-ray opacity
				if(mode.props.get(ISceneRenderOptions.OPACITY_FACTOR) < 1)
					mode.props.set(ISceneRenderOptions.OPACITY_FACTOR, d_data.viewProps.get(ViewProps.XRAY_OPACITY)) ;
			} ;
			applyTo.accept(d_drawMode2d) ;
			applyTo.accept(d_drawMode3d) ;
		}
	}
	// applies the given camera state to the perspective view and switches to it
	public void applyCamera(CameraRecord state)
	{
		{
			// Only the perspective camera takes the record; its view button is then selected and
			// it becomes the main camera.
			d_cameras[CAM_PERSP].apply(state) ;

			ChangeViewListener action = findChangeViewAction(d_cameras[CAM_PERSP]) ;
			action.setSelected(true) ;
			setMainCamera(d_cameras[CAM_PERSP]) ;
			
			repaint() ;
		}
	}
	/**
	 * Finds the view toolbar button whose camera index points at cam; returns null when the
	 * toolbar is not built yet or cam is not one of the predefined cameras.
	 */
	private ChangeViewListener findChangeViewAction(Camera cam)
	{
		// iterate components rather than actions, because then we get the buttons bound to the toolbar
		if(d_viewToolbar != null)
		{
			for(int m = 0;m < d_viewToolbar.getComponentCount();m++)
			{
				Component c = d_viewToolbar.getComponentAtIndex(m) ;
				if(c instanceof AbstractButton && ((AbstractButton)c).getAction() instanceof ChangeViewListener)
					if(d_cameras[((ChangeViewListener)((AbstractButton)c).getAction()).d_camera] == cam)
						return (ChangeViewListener)((AbstractButton)c).getAction() ;
			}
		}
		return null ;
	}
	// ==========================================================================================================================
	public JComponent getMainPanel()
	{
		return d_panel ;
	}
	public GroupedSequence getMainMenu()
	{
		return d_menu;
	}
	@Override
	public RenderComponent getRenderComp()
	{
		return d_renderComp ;
	}
	@Override
	public MerlinColors getColors()
	{
		return d_colors;
	}
	public guiStatusMessage getStatusMessage()
	{
		return d_statusMessage;
	}
	public GeomPicker getSnapper()
	{
		return d_snapper;
	}
	@Override
	public MVAnimSession getAnimSession()
	{
		return d_animSession ;
	}
	public IDeviceManager getDevices()
	{
		return d_tools.getDevices();
	}
	public View getMainView()
	{
		return d_mainView ;
	}
	private void updateDrawProps()
	{
		// Observers on the active options are cleared before both display managers are handed the
		// options along with the current camera.
		d_drawMode.props.deleteObservers();
		d_dispMgr.updateDrawProps(d_mainView.getCamera(), d_drawMode.props); 
		d_xformDispMgr.updateDrawProps(d_mainView.getCamera(), d_drawMode.props); 
		boolean wireframe = d_drawMode.props.drawWireframe();
		boolean outline = d_drawMode.props.drawOutlines();
		boolean materials = d_drawMode.props.showMaterials(); 
		float opacity = d_drawMode.props.get(ISceneRenderOptions.OPACITY_FACTOR) ;
		Action item = null ;

		// An opacity other than 1 always selects X-ray; otherwise the three flags choose the
		// entry, e.g. wireframe without outlines or materials selects Wireframe, and any wireframe
		// with outlines or materials falls to Realistic with Outlines.
		if(opacity != 1)
			item = d_xrayAction ;
		else if(!wireframe && !outline && !materials)
			item = d_solidAction ;
		else if(!wireframe && outline && !materials)
			item = d_solidOutlinesAction ;
		else if(!wireframe && !outline && materials)
			item = d_realisticAction ;
		else if(!wireframe && outline && materials)
			item = d_realisticOutlinesAction ;
		else if(wireframe && !outline && !materials)
			item = d_wireframeAction ;
		else
			item = d_realisticOutlinesAction ;
		
		d_appearanceBox.setSelectedItem(item) ;
	}
	private void updatePrefs()
	{
	}
	/**
	 * Writes both draw modes back to the prefs; smooth lighting is stored as true exactly when the
	 * light model is LOCAL_CAMERA.
	 */
	public void savePreferences()
	{
		TeciProps prefs = EvdatorApp.getApp().getPrefs();
		prefs.set(MerlinPrefs.ShowSystemMouseProp, d_showPointerAction.isSelected());
		prefs.set(MerlinPrefs.ShowGuidesProp, d_showGuidesAction.isSelected());

		prefs.set(MerlinPrefs.DrawWireframeProp3d, d_drawMode3d.props.drawWireframe());
		prefs.set(MerlinPrefs.ShowTexturesProp3d, d_drawMode3d.props.showMaterials());
		prefs.set(MerlinPrefs.ShowOutlinesProp3d, d_drawMode3d.props.drawOutlines());
		prefs.set(MerlinPrefs.UseSmoothLightingProp3d, d_drawMode3d.props.getLightModel() == LightModel.LOCAL_CAMERA);
		prefs.set(MerlinPrefs.OpacityProp3d, (Float)d_drawMode3d.props.get(ISceneRenderOptions.OPACITY_FACTOR)) ;

		prefs.set(MerlinPrefs.DrawWireframeProp2d, d_drawMode2d.props.drawWireframe());
		prefs.set(MerlinPrefs.ShowTexturesProp2d, d_drawMode2d.props.showMaterials());
		prefs.set(MerlinPrefs.ShowOutlinesProp2d, d_drawMode2d.props.drawOutlines());
		prefs.set(MerlinPrefs.UseSmoothLightingProp2d, d_drawMode2d.props.getLightModel() == LightModel.LOCAL_CAMERA);
		prefs.set(MerlinPrefs.OpacityProp2d, (Float)d_drawMode2d.props.get(ISceneRenderOptions.OPACITY_FACTOR)) ;
		
		int colorBy = d_dispProps.getColorRoomsBy().prefId ;
		prefs.set(MerlinPrefs.ColorRoomsByProp, colorBy) ;
	}
	public void updateColors(ColorChangedEvent evt)
	{
		Color bgColor1 = d_colors.getColor(MerlinColors.BACKGROUND_COLOR);
		Color bgColor2 = d_colors.getColor(MerlinColors.BACKGROUND_COLOR2);
		d_background.setColors(bgColor1, bgColor2);
		float[] bgColorComps = bgColor1.getComponents(new float[4]);
		// The axes background uses the first background colour at 0.9 alpha.
		d_axes.setBackgroundColor(new Color(bgColorComps[0], bgColorComps[1], bgColorComps[2], 0.9f));
		
		d_axes.setAxisColor(d_colors.getColor(MerlinColors.AXIS_COLOR));
		d_axes.setBoxColor(d_colors.getColor(MerlinColors.AXIS_BOX_COLOR));
		d_axes.setTextColor(d_colors.getColor(MerlinColors.AXIS_TEXT_COLOR));
		
		d_origin.setColor(d_colors.getColor(MerlinColors.ORIGIN2D_COLOR));
		d_gridSnapperDisp.setColors(d_colors.getColor(MerlinColors.SNAP_TO_GRID_COLOR), d_colors.getColor(MerlinColors.SNAP_TO_POINTS_COLOR));
		
		// Every display in both managers is rebuilt so new colours take effect.
		updateAll();
	}
	private void updateAll()
	{
		d_dispMgr.updateAll();
		d_xformDispMgr.updateAll();
	}
	/**
	 * Refreshes display managers whose type is related to the given type in either direction; e.g.
	 * ISchematicComp refreshes managers for any implementing class and managers typed by any
	 * supertype.
	 */
	private void updateAll(Class<?> type)
	{
		Consumer<GlobalDisplayMgr> update = dispMgr -> {
			for(IMerlinDispMgr<?> mgr : dispMgr.getManagers())
				if(type.isAssignableFrom(mgr.getType()) || mgr.getType().isAssignableFrom(type))
					mgr.updateAll() ;
		} ;
		update.accept(d_dispMgr) ;
		update.accept(d_xformDispMgr) ;
	}
	private void setToolEnabled(Tool tool, boolean enable)
	{
		d_tools.getToolAction(tool).setEnabled(enable);
	}
	public Camera getCamera(int camId)
	{
		return d_cameras[camId] ;
	}
	public void setMainCamera(Camera camera)
	{
		// The running tool is cancelled before the camera changes, so an operation started under
		// the old projection does not continue under the new one.
		stopCurrentTool();
		
		d_dispMgr.setMainCamera(camera) ;
		d_xformDispMgr.setMainCamera(camera) ;
		
		d_axes.setBaseCamera(camera);
		
		// all but the perspective camera are orthographic
		boolean ortho = camera instanceof OrthoCamera;
		
		// Orthographic cameras use the 2D draw mode, the perspective camera the 3D one; the mode's
		// remembered tool becomes current.
		d_drawMode = ortho ? d_drawMode2d : d_drawMode3d;
		
		d_tools.setCurrentTool(d_drawMode.currentTool);
		
		boolean drawToolsEnabled;
		{
			Plane3d zplane = new Plane3d(0, 0, 1, 0);
			// Drawing tools stay enabled in perspective and in orthographic views whose view
			// vector is not parallel to the z=0 plane; the top camera looks along -Z, so drawing
			// stays enabled there.
			drawToolsEnabled = !ortho || !Util3D.areParallel(zplane, camera.getViewVector(), 1e-6);
		}
		setToolEnabled(d_openSpacePolyTool, drawToolsEnabled);
		setToolEnabled(d_openSpaceRectTool, drawToolsEnabled);
		setToolEnabled(d_thinWallTool, drawToolsEnabled);
		setToolEnabled(d_wallTool, drawToolsEnabled);
		d_featureTools.forEach(t -> setToolEnabled(t.getTool(), drawToolsEnabled)) ;
		
		// Layout, draw props, tool state, grid display and navigation toolbar all depend on the
		// camera type, so each is refreshed after the switch.
		updateLayout();
		updateDrawProps();
		updateCurrentTool();
		updateGridSnapperDisplay();
		updateNavToolbar(d_navToolbar) ;
	}
	private void stopCurrentTool()
	{
		d_tools.cancelCurrentTool();
	}
	
	private void updateCurrentTool()
	{
		updateCurrentTool(d_tools.getCurrentTool(), d_tools.getCurrentTool());
	}
	
	private void updateCurrentTool(Tool oldTool, Tool newTool)
	{
		// The roam tool is given the current model bounds whenever it becomes the new tool.
		if(newTool == d_modGameRoamTool)
		{
			AABox modelBounds = getModelSceneBounds();
			d_modGameRoamTool.findFunc(RoamFunc.class).ifPresent(rf -> rf.setModelBounds(modelBounds)) ;
		}
		
		// Cursor tools get the guide and pointer settings and the main view, and become the sole
		// object in the tool layer; other tools leave the tool layer unchanged.
		if(newTool instanceof CursorTool)
		{
			CursorTool ctool = (CursorTool)newTool;
			ctool.setGuidesVisible(d_showGuidesAction.isSelected());
			ctool.setPointerVisible(d_showPointerAction.isSelected());
			ctool.setView(d_mainView);
			
			d_toolLayer.clear();
			d_toolLayer.add(ctool);
		}
		
		// Remembered in the active draw mode so switching projections and back restores this tool.
		d_drawMode.currentTool = newTool;
	}
	@Override
	public void colorChanged(final ColorChangedEvent e)
	{
		// Colour updates run as an operation through UIHook without a wait cursor, followed by a
		// repaint.
		MerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(EvdatorApp app, EvdatorData md)
			{
				updateColors(e) ;
				d_renderComp.repaint() ;
			}
		} ;
		UIHook.run(null, "ModelView.colorChanged", op, UIHook.NO_WAIT_CURSOR) ; //$NON-NLS-1$
	}
	private AABox getModelSceneBounds()
	{
		return getModelSceneBounds(true);
	}
	/**
	 * Union of the model bounds of both display managers; useExcluded is passed through to each.
	 */
	private AABox getModelSceneBounds(boolean useExcluded)
	{
		AABox bounds = new AABox(d_dispMgr.getModelSceneBounds(useExcluded));
		bounds.add(d_xformDispMgr.getModelSceneBounds(useExcluded));
		return bounds;
	}
	public void resetCurrentCamera()
	{
		resetCameras(d_mainView.getCamera());
	}
	public void resetCameras(Camera... cams)
	{
		AABox bounds = getModelSceneBounds(false);
		resetCameras(bounds, cams);
	}
	public void resetCurrentCamera(Collection<?> objs)
	{
		resetCameras(objs, d_mainView.getCamera());
	}
	/**
	 * Empty input falls back to the whole model; objects that are not geometry sources are skipped
	 * when the box is accumulated.
	 */
	public void resetCameras(Collection<?> objs, Camera... cams)
	{
		if(objs.isEmpty())
		{
			resetCameras(cams);
			return;
		}
		
		AABox bb = new AABox();
		for(IMerlinGeomSrc geom : theUtil.filter(objs, IMerlinGeomSrc.class))
			bb.add(geom.getBounds());
		
		resetCameras(bb, cams);
	}
	private void resetCameras(AABox bb, Camera... cams)
	{
		// Rebuilt from its six coordinates, then copied again per camera, so any change one
		// camera's ensureValidForReset makes to its box is not seen by the next camera.
		bb = new AABox(bb.getMinX(), bb.getMinY(), bb.getMinZ(), bb.getMaxX(), bb.getMaxY(), bb.getMaxZ());
		for(Camera c : cams)
		{
			AABox box = new AABox(bb);
			c.ensureValidForReset(box, 5) ;
			Pair<Vector3d, Vector3d> resetDirs = getResetDirs(c) ;
			// Reset also uses the component's current width and height, which are zero before
			// first layout.
			c.reset(resetDirs.v2, resetDirs.v1, box, d_renderComp.getWidth(), d_renderComp.getHeight());
		}
	}
	private Pair<Vector3d, Vector3d> getResetDirs(Camera c)
	{
		// finds the camera in the list and uses the same index to find up/look dirs
		int index = -1 ;
		// Looks the camera up by identity among the predefined cameras to find its reset
		// directions.
		for(int m = 0 ; m < d_cameras.length ; ++m)
		{
			if(c == d_cameras[m])
			{
				index = m ;
				break ;
			}
		}
		if(index != -1)
		{
			if(index == CAM_PERSP)
			{
				// roam resets to a level view, everything else looks down
				Vector3d viewDir ;
				Vector3d upDir ;
				// In roam the perspective camera resets to a level view along +Y with +Z up;
				// otherwise it looks down -Z with +Y up.
				if(d_tools.getCurrentTool() == d_modGameRoamTool)
				{
					viewDir = new Vector3d(0,1,0) ;
					upDir = new Vector3d(0,0,1) ;
				}
				else
				{
					viewDir = new Vector3d(0,0,-1) ;
					upDir = new Vector3d(0,1,0) ;
				}

				return new Pair<>(upDir, viewDir) ;
			}
				
			return d_camResetDirs[index] ;
		}
		
		// camera not one of the predefined ones
		return new Pair<>(GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG) ;
	}
	/**
	 * Fits the whole model into the current camera through fillView.
	 */
	public void fillCamera()
	{
		AABox bounds = getModelSceneBounds(false);
		fillCameras(bounds, d_mainView.getCamera());
	}
	public void fillCameras(AABox bb, Camera... cameras)
	{
		for(Camera c : cameras)
		{
			AABox box = new AABox(bb);
			c.ensureValidForReset(box, 5);
			c.fillView(box, d_renderComp.getWidth(), d_renderComp.getHeight());
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////
	// action class
	private static class DescendentFilter<T extends IMerlinObj> implements Predicate<T>
	{
		private final EvdatorData d_data ;
		private final IMerlinObj d_root ;
		public DescendentFilter(EvdatorData data, IMerlinObj root)
		{
			d_data = data ;
			d_root = root ;
		}
		@Override
		public boolean test(T o)
		{
			return !d_data.hierarchy.isDescendent(d_root, o) ;
		}
	}
	/**
	 * Hiding registers the filter for the type on the data's display filter; showing removes that
	 * filter. Both run under the write lock with a wait cursor.
	 */
	public static <T> void setVisible(EvdatorApp app, EvdatorData data, Class<T> type, Predicate<T> filter, boolean visible)
	{
		app.beginWaitCursor() ;
		try(WriteLock lock = data.lockWrite())
		{
			if(!visible)
				data.displayFilter.registerFilter(type, filter) ;
			else
				data.displayFilter.removeFilter(type, filter) ;
		}
		app.endWaitCursor() ;
	}
	public <T> void setVisible(Class<T> type, boolean visible)
	{
		MerlinOpImpl op = new MerlinOpImpl((app, data) -> setVisible(app, data, type, Predicates.alwaysFalse(), visible)) ;
		int options = 20 ;
		UIHook.run(EvdatorApp.getApp().getActiveFrame(), "ModelView.setVisible", op, options) ; //$NON-NLS-1$
	}
	public <T> boolean isVisible(Class<T> type)
	{
		// A type counts as visible unless the display filter filters out every object of it.
		return !d_data.displayFilter.isFilteringAllOf(type) ;
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	private class ToolUpdateBoolAction extends AMerlinBoolAction
	{
		private static final long serialVersionUID = 1L;

		public ToolUpdateBoolAction(String desc, boolean initValue)
		{
			super(desc, initValue);
		}

		@Override
		protected void work(EvdatorData data, boolean selected)
		{
			updateCurrentTool();
			d_renderComp.repaint();
		}
	}
	private class UseWireframeAction extends DrawModeAction
	{
		private static final long serialVersionUID = 1L;

		public UseWireframeAction(String name, String desc, boolean selected, String iconLocation, boolean wireframe)
		{
			super(selected, name, desc, iconLocation, wireframe, false, false, 1) ;
		}
	}
	/**
	 * Writes a fixed wireframe, outline, material and opacity set into the active draw mode only;
	 * the other mode keeps its own appearance.
	 */
	private class DrawModeAction extends SetPropAction
	{
		private static final long serialVersionUID = 1L;
		private final boolean d_wireframe;
		private final boolean d_outlines;
		private final boolean d_materials;
		private final float d_opacity;
		public DrawModeAction(boolean initValue, String name, String tooltip, String icon, boolean wireframe, boolean outlines, boolean materials, float opacity)
		{
			super(initValue, name, tooltip, icon);
			
			d_wireframe = wireframe;
			d_outlines = outlines;
			d_materials = materials;
			d_opacity = opacity;
		}
		@Override
		protected void setProp(boolean selected)
		{
			d_drawMode.props.setDrawWireframe(d_wireframe);
			d_drawMode.props.setDrawOutlines(d_outlines);
			d_drawMode.props.setShowMaterials(d_materials);
			d_drawMode.props.set(ISceneRenderOptions.OPACITY_FACTOR, d_opacity) ;
		}
	}
	private class ShowRealisticAction extends DrawModeAction
	{
		private static final long serialVersionUID = 1L;
		public ShowRealisticAction(boolean initValue)
		{
			super(initValue, Intl.intl("Realistic"), Intl.intl("Show geometry using surface appearances"), "evdator/icons/textures.png", false, false, true, 1f) ;
		}
	}
	private class ShowRealisticOutlinesAction extends DrawModeAction
	{
		private static final long serialVersionUID = 1L;
		
		public ShowRealisticOutlinesAction(boolean initValue)
		{
			super(initValue, Intl.intl("Realistic with Outlines"), Intl.intl("Show geometry using surface appearances with outlines"), "evdator/icons/texturesOutline.png", false, true, true, 1f) ;
		}
	}
	private class ShowOutlinesAction extends DrawModeAction
	{
		private static final long serialVersionUID = 1L;

		public ShowOutlinesAction(boolean initValue)
		{
			super(initValue, Intl.intl("Solid with Outlines"), Intl.intl("Show geometry as solids with outlines"), "evdator/icons/outlines.png", false, true, false, 1f) ;
		}
	}
	/**
	 * X-ray turns outlines and materials on, wireframe off, and takes its opacity from the
	 * document's X-ray opacity.
	 */
	private class ShowXrayAction extends SetPropAction
	{
		private static final long serialVersionUID = 1L;

		public ShowXrayAction(boolean initValue)
		{
			super(initValue, Intl.intl("X-Ray"), Intl.intl("Show geometry as translucent."), "evdator/icons/xray16.png") ;
		}
		@Override
		protected void setProp(boolean selected)
		{
			d_drawMode.props.setDrawWireframe(false);
			d_drawMode.props.setDrawOutlines(true);
			d_drawMode.props.setShowMaterials(true);
			d_drawMode.props.set(ISceneRenderOptions.OPACITY_FACTOR, d_data.viewProps.get(ViewProps.XRAY_OPACITY)) ;
		}
	}
	private abstract class SetPropAction extends AMerlinBoolAction
	{
		private static final long serialVersionUID = 1L;

		public SetPropAction(boolean initValue, String name, String icon)
		{
			super(name, initValue, icon == null ? null : new ImageIcon(ClassLoader.getSystemResource(icon)));
		}
		public SetPropAction(boolean initValue, String name, String desc, String icon)
		{
			this(initValue, name, icon) ;
			
			putValue(SHORT_DESCRIPTION, desc) ;
		}
		
		protected abstract void setProp(boolean selected);
		/**
		 * Runs setProp under a wait cursor; the native flush and the end of the wait cursor sit in
		 * finally, so they happen even when setProp throws.
		 */
		@Override
		protected void work(EvdatorData data, boolean selected)
		{
			Application.getApp().beginWaitCursor() ;
			try
			{
				setProp(selected);
				repaint();
			}
			finally
			{
				Native.manager.flush() ;
				Application.getApp().endWaitCursor() ;
			}
		}
	}
	/**
	 * These hooks are field initialisers and run before the constructor body, which is why the
	 * navigation toolbar and menu can use them during construction.
	 */
	private final UIHook d_resetAllHook = new UIHook(new ResetToAllObjectsAction(), Intl.intl("Reset View to All Objects,R,Reset All,Reset view to all visible objects"), guiUtil.loadTeciIcon("ZoomFit16.gif")) ; //$NON-NLS-1$ //$NON-NLS-2$
	private final UIHook d_resetToSelectedHook = new UIHook(new ResetToSelectedObjectsAction(), Intl.intl("Reset View to Selected Objects,E,Reset To Selection,Reset view to selected, visible objects"), evdator.gui.guiUtil.loadMerlinIcon("ZoomSelectedObjs16.gif")) ; //$NON-NLS-1$ //$NON-NLS-2$
	private class ResetToAllObjectsAction extends AMerlinOp
	{
		public ResetToAllObjectsAction()
		{
		}
		@Override
		public void run(EvdatorApp app, EvdatorData md)
		{
			resetCurrentCamera();
			updateCurrentTool();
			d_renderComp.repaint();
		}
	}
	private final UIHook d_fillViewHook = new UIHook(new FillViewAction(), Intl.intl("&Fill View,-,Fill view without resetting view angle"), evdator.gui.guiUtil.loadMerlinIcon("fillview16.gif")) ; //$NON-NLS-1$ //$NON-NLS-2$
	private class ResetToSelectedObjectsAction extends AMerlinOp
	{
		public ResetToSelectedObjectsAction()
		{
		}
		@Override
		public void run(EvdatorApp app, EvdatorData md)
		{
			// Frames the deep-selected geometry sources; with none, resetCameras falls back to the
			// whole model.
			resetCurrentCamera(md.selection.getDeepSelected(IMerlinGeomSrc.class));
			updateCurrentTool();
			d_renderComp.repaint();
		}
	}
	private class FillViewAction extends AMerlinOp
	{
		public FillViewAction()
		{
		}
		@Override
		public void run(EvdatorApp app, EvdatorData md)
		{
			fillCamera();
			d_renderComp.repaint();
		}
	}
	public UIHook getResetViewToSelOp()
	{
		return d_resetToSelectedHook ;
	}
	/**
	 * Binds the view's shortcut entries to the matching hooks.
	 */
	public void mapShortcuts()
	{
		EvdatorShortcuts.RESET_VIEW.setOperator(d_resetAllHook) ;
		EvdatorShortcuts.FILL_VIEW.setOperator(d_fillViewHook) ;
		EvdatorShortcuts.RESET_TO_SELECTION.setOperator(d_resetToSelectedHook) ;
		EvdatorShortcuts.EDIT_SNAP_GRID.setOperator(d_snapGridHook) ;
		EvdatorShortcuts.EDIT_XRAY_OPACITY.setOperator(d_xrayOpacHook) ;
	}
	private class UpdateSnapGridAction extends AMerlinBoolAction
	{
		private static final long serialVersionUID = 1L;

		public UpdateSnapGridAction(String name, boolean initValue)
		{
			super(name, initValue);
		}
		@Override
		protected void work(EvdatorData md, boolean selected)
		{
			// the grid snapper is registered with the data's geometry locator, so update under the write lock
			try(WriteLock lock = md.lockWrite())
				{ updateGridSnapperDisplay(); }
			// repaint on the UI thread
			md.ui(() -> repaint()) ;
		}
	}
	/**
	 * Grid and origin appear only in orthographic views. The grid snapper joins the data's locator
	 * while either is shown and snaps to the origin alone when only the origin is shown; e.g.
	 * origin on and grid off in the top view gives origin-only snapping, while perspective removes
	 * all three.
	 */
	private void updateGridSnapperDisplay()
	{
		boolean ortho = d_mainView.getCamera() instanceof OrthoCamera;
		boolean showGrid = ortho && d_showSnapGridAction.isSelected();
		boolean showOrigin = ortho && d_showOriginAction.isSelected();
		boolean snap = showGrid || showOrigin;
		
		if(showGrid)
			d_dispMgr.gridScene.scene.addRenderableObjects(d_gridSnapperDisp);
		else
			d_dispMgr.gridScene.scene.removeRenderableObjects(d_gridSnapperDisp);
		
		if(showOrigin)
			d_dispMgr.originScene.scene.addRenderableObjects(d_origin);
		else
			d_dispMgr.originScene.scene.removeRenderableObjects(d_origin);
		
		if(snap)
			d_data.geomLocation.getLocator().add(d_gridSnapper);
		else
			d_data.geomLocation.getLocator().remove(d_gridSnapper);
		
		d_gridSnapper.setOriginOnly(showOrigin && !showGrid);
		d_gridSnapperDisp.setSpacing(d_gridSnapper.getSpacing().getValue(Geometry.LENGTH_UNIT));
	}
	/**
	 * Metadata stored with each modal tool; the tool change listener calls activate on the new
	 * tool's info and deactivate on the old one's.
	 */
	public static class ToolPropsInfo
	{
		public final ModelScene d_scene;
		public final Tool d_tool;
		public final IPropEditor d_editor;
		public final IMerlinDisplay d_display;
		/**
		 * Read by the tool change listener, which clears the selection with an undo entry when a
		 * tool with this flag becomes current.
		 */
		public final boolean d_clearSelOnActivate ; // whether or not selection gets cleared when this tool activates
		public final PropPanel d_toolPropsPanel;

		public ToolPropsInfo(ModelScene scene, PropPanel toolPropsPanel, Tool tool, IPropEditor editor, IMerlinDisplay display)
		{
			this(scene, toolPropsPanel, tool, editor, display, true) ;
		}
		public ToolPropsInfo(ModelScene scene, PropPanel toolPropsPanel, Tool tool, IPropEditor editor, IMerlinDisplay display, boolean clearSelOnActivate)
		{
			d_scene = scene;
			d_toolPropsPanel = toolPropsPanel ;
			d_tool = tool;
			d_editor = editor;
			d_display = display;
			d_clearSelOnActivate = clearSelOnActivate ;
		}
		/**
		 * Shows this tool's editor in the props panel and adds the display objects to the scene;
		 * editor activation is posted with invokeLater, so it runs after the current event is
		 * handled.
		 */
		public void activate()
		{
			d_toolPropsPanel.setEditor(d_editor) ;
			if(d_display != null)
				d_scene.addObjects(d_display.getDisplayObjs());
			if(d_editor != null)
				SwingUtilities.invokeLater(() -> d_editor.activate()) ;
		}
		/**
		 * Only removes the display objects; the editor stays in the panel until another tool sets
		 * its own.
		 */
		public void deactivate()
		{
			if(d_display != null)
				d_scene.removeObjects(d_display.getDisplayObjs());
		}
	}
	/**
	 * Adds one props object shared by the tool, its editor panel and its props display, so all
	 * three work on the same instance.
	 */
	public static class MerlinToolPropsInfo extends ToolPropsInfo
	{
		public final MerlinProps d_props;
		public final IPropsDisplay<MerlinProps> d_propDisp;

		@SuppressWarnings("unchecked")
		public MerlinToolPropsInfo(ModelScene scene, PropPanel toolPropsPanel, MerlinTool<? extends MerlinProps> tool, evdator.feature.comps.IPropEditor<? extends MerlinProps> panel, IPropsDisplay propsDisp, MerlinProps props, boolean clearSelOnActivate)
		{
			// The display passed to the base class is taken from the props display, or null when
			// there is none.
			super(scene, toolPropsPanel, tool, panel, propsDisp != null ? propsDisp.getDisplay() : null, clearSelOnActivate);

			d_props = props;
			d_propDisp = (IPropsDisplay<MerlinProps>)propsDisp;
		}
		/**
		 * Hands the shared props object to tool, editor and display, skipping any that are null.
		 */
		public void setProps()
		{
			if(d_tool != null)
				((MerlinTool<MerlinProps>)d_tool).setProps(d_props);
			if(d_editor != null)
				((evdator.feature.comps.IPropEditor<MerlinProps>)d_editor).setProps(d_props);
			if(d_propDisp != null)
				d_propDisp.setProps(d_props);
		}
		@Override
		public void activate()
		{
			// Props are set before the base activation shows the editor and display, so they open
			// on the current values.
			setProps();
			super.activate() ;
		}
		@Override
		public void deactivate()
		{
			super.deactivate() ;
		}
	}
	/**
	 * Pressing F12 in the render component prints memory in use before and after a garbage
	 * collection and finalization, in whole megabytes.
	 */
	private static class GCListener extends KeyAdapter
	{
		@Override
		public void keyPressed(KeyEvent evt)
		{
			if(evt.getKeyCode() == KeyEvent.VK_F12)
			{
				long total = Runtime.getRuntime().totalMemory()/(1024 * 1024);
				long freemem = Runtime.getRuntime().freeMemory()/(1024 * 1024);
				long inuse = total - freemem;
				System.out.printf("in use before: %d MB%n", inuse); //$NON-NLS-1$
				System.gc();
				System.runFinalization();
				long totalnow = Runtime.getRuntime().totalMemory()/(1024 * 1024);
				long freenow = Runtime.getRuntime().freeMemory()/(1024 * 1024);
				long inusenow = totalnow - freenow;
				long delta = inuse - inusenow;
				System.out.printf("in use after: %d MB (freed %d MB)%n", inusenow, delta); //$NON-NLS-1$
				System.out.printf("total: %d (%d) MB%n", totalnow, freenow); //$NON-NLS-1$
			}
		}
	}
	public JToolBar getViewsToolbar()
	{
		return d_viewToolbar ;
	}
	/**
	 * Maps each background task's cancel runnable to the operation that runs it; weak keys drop an
	 * entry once the runnable is no longer referenced, and the synchronized wrapper allows calls
	 * from several threads.
	 */
	private final Map<Runnable, MerlinOpImpl> d_backgroundOps = Collections.synchronizedMap(new WeakHashMap<>()) ;
	/**
	 * Registers the task's cancel action with UIHook.addPreOp; backgroundTaskEnded must receive
	 * the same runnable to unregister it.
	 */
	public void backgroundTaskStarted(Runnable cancel)
	{
		MerlinOpImpl op = new MerlinOpImpl((app, md) -> cancel.run()) ;
		d_backgroundOps.put(cancel, op) ;
		UIHook.addPreOp(op) ;
	}
	public void backgroundTaskEnded(Runnable cancelOp)
	{
		MerlinOpImpl op = d_backgroundOps.remove(cancelOp) ;
		// Unknown or already ended tasks are ignored.
		if(op != null)
			UIHook.removePreOp(op) ;
	}
	public void updateSchematicColors()
	{
		updateAll(ISchematicComp.class) ;
	}
	/**
	 * Toggles one stair/ramp draw option bit in the display props, then rebuilds corridor
	 * displays.
	 */
	private class CorrDrawOptionsAction extends AMerlinBoolAction
	{
		private static final long serialVersionUID = 1L;
		private final int d_options ;
		public CorrDrawOptionsAction(String name, int options, boolean initValue)
		{
			super(name, initValue, null) ;
			d_options = options ;
		}
		@Override
		protected void work(EvdatorData data, boolean selected)
		{
			d_dispProps.setStairDrawOptions(d_options, selected) ;
			updateAll(SchematicCorridor.class) ;
			repaint() ;
		}
	}
	/**
	 * Toggles one door draw option bit, then rebuilds both corridor and connector displays.
	 */
	private class DoorDrawOptionsAction extends AMerlinBoolAction
	{
		private static final long serialVersionUID = 1L;
		private final int d_options ;
		public DoorDrawOptionsAction(String name, int options, boolean initValue)
		{
			super(name, initValue, null) ;
			d_options = options ;
		}
		@Override
		protected void work(EvdatorData data, boolean selected)
		{
			d_dispProps.setDoorDrawOptions(d_options, selected) ;
			updateAll(SchematicCorridor.class) ;
			updateAll(ISchematicConnector.class) ;
			repaint() ;
		}
	}
	private class ColorRoomsByAction extends AMerlinBoolAction
	{
		private static final long serialVersionUID = 1L;
		private final MerlinDispProps.ColorRoomsBy d_colorByType ;
		public ColorRoomsByAction(MerlinDispProps.ColorRoomsBy colorByType)
		{
			super(colorByType.desc, false) ;
			putValue(SHORT_DESCRIPTION, colorByType.longDesc) ;
			d_colorByType = colorByType ;
		}
		@Override
		protected void work(EvdatorData data, boolean selected)
		{
			// Only selection applies a colouring mode; deselection does nothing.
			if(!selected)
				return ;
			
			setMode() ;
			repaint() ;
		}
		private void setMode()
		{
			d_dispProps.setColorRoomsBy(d_colorByType) ;
			updateSchematicColors() ;
		}
	}
	/**
	 * Toggles nav mesh triangle visibility; the constructor hides them, matching the action's
	 * initial unselected state.
	 */
	private class DisplayVisToggleAction extends AMerlinBoolAction
	{
		private static final long serialVersionUID = 1L;
		public DisplayVisToggleAction()
		{
			super(Intl.intl("Show Mesh Triangles"), false) ; //$NON-NLS-1$
			d_navMeshTris.setVisible(false) ;
		}
		@Override
		protected void work(EvdatorData data, boolean selected)
		{
			d_navMeshTris.setVisible(selected) ;
			repaint() ;
		}
	}
}
