/*
 * Routes display work for model objects to a set of per-type display managers and owns the scenes
 * those managers draw into, each wrapped in a SceneInfo with option flags and a provider that
 * derives its render options. The constructor first registers this instance's own SceneInfo
 * members, then the fixed geometry, image and camera managers, then one manager and scene per
 * feature component, and last a floor manager that receives every scene not flagged NO_CLIP. Each
 * fan-out call hands every manager only the objects matching its type and filter, in registration
 * order. updateDrawProps and setMainCamera push render options and cameras into the scenes. The
 * static layout builders then stack render passes across several such managers.
 */
package evdator.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import melvotra.geometry.AABox;
import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.nativebuffered.BoundsCalculator;
import melvotra.scene3d.nativebuffered.CachedRenderOptions;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.OverlayLayout;
import melvotra.scene3d.nativebuffered.SceneRenderOptions;
import melvotra.scene3d.nativebuffered.SceneRenderOptionsCopier;
import melvotra.scene3d.nativebuffered.SceneRenderer;
import melvotra.scene3d.transformpreview.CompositeTransformPreview;
import melvotra.scene3d.transformpreview.ITransformPreview;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IPropertySet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.TriFunction;
import melvotra.util.theUtil;

import evdator.EvdatorApp;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.data.camera.ICameraObj;
import evdator.data.schematics.elevators.Elevator;
import evdator.data.schematics.elevators.IElevatorComp;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.feature.comps.ISceneItem;
import evdator.mv.ModelView;
import evdator.mv.displays.scenefinders.DefSceneProvider;
import evdator.mv.displays.scenefinders.ISceneProvider;

/** Display manager that delegates to the per-type display managers and owns the model view scenes. */
public class GlobalDisplayMgr implements IMerlinDispMgr<Object> {
	/** Amount that objects are brought forward in Z */
	private static final float Z_RESOLVE_DIST = 1.f;
	
	
	/** Special options for a scene */
	public static enum SO {
		/** This scene only contributes its bounds when excluded scenes are requested */
		EXCLUDE_BOUNDS,
		/** This scene does not contribute to global bounds calculations */
		EXCLUDE_BOUNDS_ALWAYS,
		/** Always show this scene, not clipped by floor */
		NO_CLIP
	}
	
	
	/** Mirrors the properties in the given properties object, 'props' that pass the filter */
	private static ISceneRenderOptions mirrorProps(SceneRenderOptions props, Predicate<IPropertySet.Prop<?>> filter) {
		return new SceneRenderOptionsCopier(props, filter);
	}
	
	/**
	 * The extra arguments must alternate property, value, property, value; an odd count makes the
	 * second loop read past the end when the provider is applied.
	 */
	public static <T> IScenePropsProvider overrideProps(final IPropertySet.Prop<T> prop1, final T overrideVal1,
			final Object... additionalOverrides) {
		// Camera and scene are ignored, and a fresh options object is built on every call.
		return (cam, base, scene) -> {
			@SuppressWarnings("unchecked")
			final IPropertySet.Prop<?>[] overrideProps = new IPropertySet.Prop[additionalOverrides.length / 2 + 1];
			overrideProps[0] = prop1;
			for (int m = 0; m < additionalOverrides.length; m += 2) {
				overrideProps[m / 2 + 1] = (IPropertySet.Prop<?>)additionalOverrides[m];
			}
			// The overridden properties are rejected, so they are not mirrored from base; their
			// values come from the set calls below instead.
			final ISceneRenderOptions opts = mirrorProps(base, Filters.reject(overrideProps));
			opts.set(prop1, overrideVal1);
			// The index advances inside the body, two steps per pass, once for the property and
			// once for its value.
			for (int m = 0; m < additionalOverrides.length; ) {
				@SuppressWarnings("unchecked")
				final IPropertySet.Prop<Object> prop = (IPropertySet.Prop<Object>)additionalOverrides[m++];
				final Object val = additionalOverrides[m++];
				opts.set(prop, val);
			}
			return opts;
		};
	}
	
	/** Calculates changed rendering properties for a scene */
	public static interface IScenePropsProvider extends TriFunction<Camera, SceneRenderOptions, ModelScene, ISceneRenderOptions> {}
	
	/** Entry with information about scenes created by the main model */
	public static class SceneInfo {
		/** Actual scene objects are added to */
		public final ModelScene scene = new ModelScene();
		
		/**
		 * Copied into an EnumSet, so calling the constructor with no options yields an empty set
		 * and every get returns false.
		 */
		public final EnumSet<SO> options;
		/** Called to create scene-specific (often modified) properties */
		public final IScenePropsProvider createSceneProps;
		/** Current scene properties */
		public CachedRenderOptions currProps;
		
		public SceneInfo(IScenePropsProvider createSceneProps, SO... options) {
			this.createSceneProps = createSceneProps;
			this.options = EnumSet.noneOf(SO.class);
			this.options.addAll(Arrays.asList(options));
			// Caching the scene's own draw props lets isWireframe answer before the first setProps
			// call.
			currProps = initOptions(scene.getDrawProps());
		}
		
		public boolean isWireframe() {
			// Reads the cached copy, which holds only DRAW_WIREFRAME, rather than querying the
			// scene.
			return currProps.get(ISceneRenderOptions.DRAW_WIREFRAME);
		}
		
		public boolean get(final SO opt) {
			return options.contains(opt);
		}
		
		/**
		 * The native props go to the scene and the cache is rebuilt from the same options, keeping
		 * isWireframe in step with what is drawn.
		 */
		public void setProps(final ISceneRenderOptions opts) {
			scene.setDrawProps(opts.getNativeProps());
			currProps = initOptions(opts);
		}
		
		/**
		 * Only DRAW_WIREFRAME passes the filter, so the cache holds no other property.
		 */
		public CachedRenderOptions initOptions(ISceneRenderOptions opts) {
			return new CachedRenderOptions(opts, Filters.accept(ISceneRenderOptions.DRAW_WIREFRAME));
		}
	}
	
	/** Main model objects */
	private static final IScenePropsProvider MAIN_PROPS = overrideProps(
		ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] { 2.f, 2.f },
		ISceneRenderOptions.DRAW_OUTLINES, false,
		ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false);
	
	/** Background image for model view */
	private static final IScenePropsProvider BG_PROPS = (mainCamera, props, scene) -> {
		final SceneRenderOptions bgprops;
		// With an ortho main camera the background starts from default options instead of a clone
		// of the main ones.
		if (mainCamera instanceof OrthoCamera) {
			// Disable lighting for orthogonal camera
			bgprops = new SceneRenderOptions();
			bgprops.setLightModel(ISceneRenderOptions.LightModel.DISABLED);
		} else {
			// Otherwise start from a copy of the main properties
			bgprops = props.clone();
		}
		bgprops.setDrawWireframe(false);
		bgprops.setDrawOutlines(false);
		// Same offset as IMPORT_PROPS; the main scene uses 2, 2.
		bgprops.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] { 3.f, 3.f });
		return bgprops;
	};
	
	/** Imported geometry and camera visualization */
	private static final IScenePropsProvider IMPORT_PROPS = overrideProps(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] { 3.f, 3.f });
	
	/** Use properties from the scene itself */
	private static final IScenePropsProvider SELF_PROPS = (cam, props, scene) -> scene.getDrawProps();
	
	/** Main objects */
	public final SceneInfo mainScene = new SceneInfo(MAIN_PROPS, SO.NO_CLIP);
	/** Background images */
	public final SceneInfo bgimageScene = new SceneInfo(BG_PROPS);
	/** Grid shown on top of clear in 2D view */
	public final SceneInfo gridScene = new SceneInfo(SELF_PROPS, SO.NO_CLIP, SO.EXCLUDE_BOUNDS_ALWAYS); // No need to set props later
	/** Origin crosshair in 2D view */
	public final SceneInfo originScene = new SceneInfo(SELF_PROPS, SO.NO_CLIP, SO.EXCLUDE_BOUNDS_ALWAYS); // No need to set props later
	
	/** Imported geometry is rendered in its own scene */
	public final SceneInfo importedGeomScene = new SceneInfo(IMPORT_PROPS);
	
	/** Lift/elevators are rendered in their own scene */
	public final SceneInfo elevatorScene = new SceneInfo(MAIN_PROPS);
	
	/** GUI handles */
	public final SceneInfo handleScene = new SceneInfo(SELF_PROPS, SO.NO_CLIP, SO.EXCLUDE_BOUNDS_ALWAYS); // No need to set props later
	
	/** GUI tools (like selection box, lasso) */
	public final SceneInfo toolScene = new SceneInfo(SELF_PROPS, SO.NO_CLIP, SO.EXCLUDE_BOUNDS_ALWAYS); // No need to set props later
	
	/** Camera visualizations */
	public final SceneInfo cameraScene = new SceneInfo(IMPORT_PROPS, SO.NO_CLIP, SO.EXCLUDE_BOUNDS);
	
	/** Feature-specific scenes */
	public final Collection<SceneInfo> featureScenes = new java.util.ArrayList<>();
	
	/**
	 * Registration order, which is the order every fan-out call visits managers;
	 * getTransformPreview pairs two instances' managers by index in this list.
	 */
	private final List<ManagerEntry<?>> d_managers;
	
	/**
	 * Keyed by each manager's own getType; getManagers(Class) also stores lookup results here for
	 * other classes.
	 */
	private final Map<Class<?>, List<ManagerEntry<?>>> d_typeEntries;
	
	/**
	 * True when any scene the object is shown in has a SceneInfo without NO_CLIP; a scene with no
	 * SceneInfo counts as not clipped.
	 */
	public boolean isClippedByFloor(final Object obj) {
		// A one-element array so the lambda can update the result.
		final boolean[] result = new boolean[] { false };
		getScenes(obj, scene -> {
			result[0] = result[0] || Optional.ofNullable(d_sceneInfos.get(scene)).map(si -> !si.get(SO.NO_CLIP)).orElse(false);
		});
		return result[0];
	}
	
	/**
	 * The test runs on each call, so it reflects the most recent setProps of every scene involved.
	 */
	public Predicate<Object> getWireframeTester() {
		return obj -> {
			final boolean[] result = new boolean[] { false };
			getScenes(obj, scene -> {
				result[0] = result[0] || Optional.ofNullable(d_sceneInfos.get(scene)).map(si -> si.isWireframe()).orElse(false);
			});
			return result[0];
		};
	}
	
	/**
	 * Identity-keyed and insertion-ordered; as a field initializer it exists before the
	 * constructor body fills it.
	 */
	private final Map<ModelScene, SceneInfo> d_sceneInfos = new LinkedIdentityHashMap<>(); // Cached for speed
	
	public GlobalDisplayMgr(final EvdatorData md, final ModelView mv) {
		// Gathers this instance's SceneInfo members through theUtil with the PUBLIC_FINAL
		// selector; featureScenes is a Collection and feature scenes are added separately below.
		final Collection<SceneInfo> allScenes = theUtil.getAllDeclaredMembers(GlobalDisplayMgr.class,
			this, SceneInfo.class, theUtil.PUBLIC_FINAL);
		for (final SceneInfo si : allScenes) {
			d_sceneInfos.put(si.scene, si);
		}
		// Handles are drawn unlit and without depth test
		handleScene.scene.getDrawProps().setLightModel(ISceneRenderOptions.LightModel.DISABLED);
		// With depth test off, handles are drawn regardless of the depth of geometry already
		// rendered.
		handleScene.scene.getDrawProps().setDepthTestEnabled(false);
		handleScene.scene.getDrawProps().setAutoClip(false);
		
		// Tools are drawn unlit, without outlines and without depth test
		toolScene.scene.getDrawProps().setLightModel(ISceneRenderOptions.LightModel.DISABLED);
		toolScene.scene.getDrawProps().setDrawOutlines(false);
		toolScene.scene.getDrawProps().setDepthTestEnabled(false);
		toolScene.scene.getDrawProps().setAutoClip(false);
		
		gridScene.scene.getDrawProps().setDepthTestEnabled(false);
		gridScene.scene.getDrawProps().setAutoClip(false);
		
		originScene.scene.getDrawProps().setDepthTestEnabled(false);
		originScene.scene.getDrawProps().setAutoClip(false);
		
		d_managers = new ArrayList<>();
		d_typeEntries = new HashMap<>();
		
		// Registers a display manager, also by its handled type
		final Consumer<IMerlinDispMgr<?>> add = (mgr) -> {
			// Raw ManagerEntry construction; the boolean argument is not stored by ManagerEntry.
			ManagerEntry<?> entry = new ManagerEntry(mgr, true);
			d_managers.add(entry);
			// Managers are grouped by their exact handled type; several may share one key.
			d_typeEntries.computeIfAbsent(mgr.getType(), t -> new ArrayList<>()).add(entry);
		};
		
		// Registration order here fixes fan-out order and the index pairing used by
		// getTransformPreview.
		add.accept(new GeomDispMgr<>(md, mv, ImportedGeom.class, new DefSceneProvider<>(importedGeomScene.scene)));
		add.accept(new ImageDispMgr(md, mv, bgimageScene.scene));
		// Schematic components are split between the main and elevator scenes by
		// getSchematicSceneFinder.
		add.accept(new GeomDispMgr<>(md, mv, ISchematicComp.class,
			getSchematicSceneFinder(mainScene.scene, elevatorScene.scene)));
		add.accept(new GeomDispMgr<>(md, mv, Elevator.class, new DefSceneProvider<>(elevatorScene.scene)));
		add.accept(new GeomDispMgr<>(md, mv, ICameraObj.class, new DefSceneProvider<>(cameraScene.scene)));
		
		// Add components
		EvdatorApp.getApp().getComponents(ISceneItem.class).forEach(i -> {
			// Each component supplies both a scene and the manager that draws into it.
			final Pair<SceneInfo, IMerlinDispMgr<?>> info = i.createDisplayManager(mv, md);
			featureScenes.add(info.v1);
			add.accept(info.v2);
			// Register the feature scene as well
			d_sceneInfos.put(info.v1.scene, info.v1);
		});
		
		// Scenes clipped by the floor (after feature scenes are registered)
		final Collection<ModelScene> clipScenes = d_sceneInfos.values().stream()
			.filter(si -> !si.get(SO.NO_CLIP)).map(si -> si.scene).collect(Collectors.toList());
		// The clip list is a snapshot taken now. With the fixed scenes it holds the background
		// image, imported geometry and elevator scenes, plus any feature scene without NO_CLIP;
		// main, camera, grid, origin, handle and tool scenes are all flagged NO_CLIP.
		add.accept(new FloorDispMgr(md, clipScenes));
	}
	
	/**
	 * Visits every registered scene, feature scenes included; SELF_PROPS scenes get their own
	 * props back, which refreshes their wireframe cache.
	 */
	public void updateDrawProps(final Camera mainCamera, final SceneRenderOptions props) {
		for (final SceneInfo si : d_sceneInfos.values()) {
			final ISceneRenderOptions sceneProps = si.createSceneProps.apply(mainCamera, props, si.scene);
			// Applied in turn for each scene; the shared props are passed in unchanged.
			si.setProps(sceneProps);
		}
	}
	
	/**
	 * Only the main scene holds the given camera itself; the other fixed scenes get copies, and
	 * feature scenes are given no camera here.
	 */
	public void setMainCamera(final Camera camera) {
		mainScene.scene.setCamera(camera);
		elevatorScene.scene.setCamera(camera.createCopyCam());
		importedGeomScene.scene.setCamera(camera.createCopyCam());
		bgimageScene.scene.setCamera(camera.createCopyCam());
		gridScene.scene.setCamera(camera.createCopyCam());
		originScene.scene.setCamera(camera.createCopyCam());
		handleScene.scene.setCamera(camera.createCopyCam());
		toolScene.scene.setCamera(camera.createCopyCam());
		
		cameraScene.scene.setCamera(camera.createCopyCam());
	}
	
	/**
	 * The scenes are listed explicitly: grid, origin, handle, tool and feature scenes never
	 * contribute, and the camera scene does only when useExcluded is true.
	 */
	public AABox getModelSceneBounds(boolean useExcluded) {
		BoundsCalculator bc = new BoundsCalculator();
		bc.add(mainScene.scene);
		bc.add(elevatorScene.scene);
		bc.add(importedGeomScene.scene);
		bc.add(bgimageScene.scene);
		if (useExcluded) {
			bc.add(cameraScene.scene);
		}
		return bc.getBounds();
	}
	
	/** Returns scene provider that provides scenes for general schematic objects */
	private static ISceneProvider<ISchematicComp> getSchematicSceneFinder(final ModelScene schematicScene,
			final ModelScene elevatorScene) {
		// Elevator components are told apart purely by implementing IElevatorComp.
		final Predicate<ISchematicComp> IS_AN_ELEVATOR_COMP = o -> o instanceof IElevatorComp;
		final Predicate<ISchematicComp> NOT_AN_ELEVATOR_COMP = o -> !(o instanceof IElevatorComp);
		return new ISceneProvider<ISchematicComp>() {
			@Override
			public Collection<? extends ModelScene> getPossibleScenes() {
				return Arrays.asList(schematicScene, elevatorScene);
			}
			
			@Override
			public Predicate<ISchematicComp> getFilter(final ModelScene scene) {
				// Any scene other than schematicScene gets the elevator filter, so the filter and
				// getScene always route a component to the same one scene.
				return (scene == schematicScene) ? NOT_AN_ELEVATOR_COMP : IS_AN_ELEVATOR_COMP;
			}
			
			@Override
			public ModelScene getScene(final ISchematicComp obj) {
				return IS_AN_ELEVATOR_COMP.test(obj) ? elevatorScene : schematicScene;
			}
		};
	}
	
	/** Returns currently managed display managers */
	public Collection<IMerlinDispMgr<?>> getManagers() {
		// Unwraps each entry into its manager, in registration order.
		return theUtil.map(d_managers, obj -> obj.mgr);
	}
	
	@Override
	public Predicate<Object> getFilter() {
		// Accepting every object leaves the real filtering to each delegated manager.
		return Filters.acceptAll();
	}


	@Override
	public Class<Object> getType() {
		return Object.class;
	}
	
	@Override
	public void removeAll() {
		for (final ManagerEntry<?> mgr : d_managers) {
			mgr.mgr.removeAll();
		}
	}
	
	// Function to filter objects to only objects this can handle
	@SuppressWarnings("unchecked")
	private static <T> Collection<T> filter(final IMerlinDispMgr<T> mgr, final Collection<?> objs) {
		// Narrows objs to what this manager handles, using both its type and its filter; the
		// fan-out methods below send each manager only its share.
		return (Collection<T>)theUtil.filter(objs, mgr.getType(), (Predicate<Object>)mgr.getFilter());
	}
	
	private static <T> void filterAddDisplays(final IMerlinDispMgr<T> mgr, final Collection<?> objs) {
		mgr.addDisplays(filter(mgr, objs));
	}
	
	private static <T> void filterUpdateDisplays(final IMerlinDispMgr<T> mgr, final Collection<?> objs) {
		mgr.updateDisplays(filter(mgr, objs));
	}
	
	private static <T> void filterRemoveDisplays(final IMerlinDispMgr<T> mgr, final Collection<?> objs) {
		mgr.removeDisplays(filter(mgr, objs));
	}
	
	private static <T> void filterRemoveFromScene(final IMerlinDispMgr<T> mgr, final Collection<?> objs) {
		mgr.removeFromScene(filter(mgr, objs));
	}
	
	private static <T> void filterAddToScene(final IMerlinDispMgr<T> mgr, final Collection<?> objs) {
		mgr.addToScene(filter(mgr, objs));
	}
	
	private static <T> void filterUpdateVisibility(final IMerlinDispMgr<T> mgr, final Collection<?> objs) {
		mgr.updateVisibility(filter(mgr, objs));
	}
	
	@Override
	public void addDisplays(final Collection<?> objs) {
		// Every manager is called, even when its filtered share is empty.
		for (final ManagerEntry<?> mgr : d_managers) filterAddDisplays(mgr.mgr, objs);
	}
	
	@Override
	public void updateDisplays(final Collection<?> objs) {
		for (final ManagerEntry<?> mgr : d_managers) filterUpdateDisplays(mgr.mgr, objs);
	}
	
	@Override
	public void removeDisplays(final Collection<?> objs) {
		for (final ManagerEntry<?> mgr : d_managers) filterRemoveDisplays(mgr.mgr, objs);
	}
	
	@Override
	public void removeFromScene(final Collection<?> objs) {
		for (final ManagerEntry<?> mgr : d_managers) filterRemoveFromScene(mgr.mgr, objs);
	}

    @Override
    public void addToScene(final Collection<?> objs) {
    	for (final ManagerEntry<?> mgr : d_managers) filterAddToScene(mgr.mgr, objs);
    }
	
	@Override
	public void updateVisibility(final Collection<?> objs) {
		for (final ManagerEntry<?> mgr : d_managers) filterUpdateVisibility(mgr.mgr, objs);
	}
	
	@Override
	public void update(final Events events) {
		// Events are passed to every manager unfiltered.
		for (final ManagerEntry<?> mgr : d_managers) mgr.mgr.update(events);
	}
	
	@Override
	public void updateAll() {
		for (final ManagerEntry<?> mgr : d_managers) mgr.mgr.updateAll();
	}
	
	/** Returns managers that might handle a specific type */
	private Collection<ManagerEntry<?>> getManagers(final Class<?> type) {
		// Lookups write cache entries into the map, so they are serialized on it.
		synchronized (d_typeEntries) {
			List<ManagerEntry<?>> entries = d_typeEntries.get(type);
			// A hit is either a registered handled type or a class resolved earlier.
			if (entries != null) return entries;
			Set<ManagerEntry<?>> entrySet = new LinkedIdentityHashSet<>();
			// Collects entries for the registered types theUtil matches to this class; the
			// identity set keeps a manager reached through several keys only once.
			theUtil.findObjectsForClass(d_typeEntries, type, mentries -> entrySet.addAll(mentries));
			// An empty result is stored too, so later lookups for an unhandled class return at
			// once.
			List<ManagerEntry<?>> result = entrySet.isEmpty() ? Collections.emptyList() : new ArrayList<>(entrySet);
			d_typeEntries.put(type, result);
			return result;
		}
	}
	
	@Override
	public void getScenes(final Object obj, final Consumer<ModelScene> scenes) {
		// obj must not be null, since its runtime class picks the managers to ask.
		for (final ManagerEntry<?> entry : getManagers(obj.getClass())) {
			// The raw cast lets a wildcard-typed manager accept a plain Object that it has just
			// confirmed it manages.
			if (entry.mgr.isManaged(obj)) ((IMerlinDispMgr) entry.mgr).getScenes(obj, scenes);
		}
	}
	
	@Override
	public void getScenes(final Consumer<ModelScene> scenes) {
		d_managers.forEach(mgr -> mgr.mgr.getScenes(scenes));
	}
	
	@Override
	public ITransformPreview getTransformPreview(final IDisplayMgr<? super Object> copyMgr, final Collection<?> objs,
			boolean copyMode) {
		// The explicit throw still rejects other managers when assertions are disabled.
		assert copyMgr instanceof GlobalDisplayMgr;
		if (!(copyMgr instanceof GlobalDisplayMgr)) throw new UnsupportedOperationException();
		final GlobalDisplayMgr copyDispMgr = (GlobalDisplayMgr)copyMgr;
		
		final List<ITransformPreview> transformers = new ArrayList<>();
		
		// Managers are paired by index, so both instances must have registered the same managers
		// in the same order, feature managers included.
		assert (d_managers.size() == copyDispMgr.d_managers.size());
		for (int m = 0; m < d_managers.size(); m++) {
			final ManagerEntry<?> entry = d_managers.get(m);
			final IMerlinDispMgr<?> mgr = entry.mgr;
			final Collection fobjs = filter(mgr, objs);
			// Managers with none of the objects add no preview.
			if (!fobjs.isEmpty()) {
				final ITransformPreview xformer = mgr.getTransformPreview((IDisplayMgr)copyDispMgr.d_managers.get(m).mgr, fobjs, copyMode);
				transformers.add(xformer);
			}
		}
		
		// A single preview is returned unwrapped; zero or several are wrapped in a composite.
		if (transformers.size() == 1) return transformers.get(0);
		else return new CompositeTransformPreview(transformers);
	}
	
	/**
	 * Holds one registered manager for the lists and type map.
	 */
	public static class ManagerEntry<T> {
		public final IMerlinDispMgr<T> mgr;
		
		public ManagerEntry(final IMerlinDispMgr<T> mgr, final boolean clipByFloor) {
			this.mgr = mgr;
		}
	}
	
	/**
	 * Collects a stream into a list for the SceneRenderer constructors.
	 */
	private static <T> List<T> toList(final Stream<T> stream) {
		return stream.collect(Collectors.toList());
	}
	
	/**
	 * Draws the chosen scenes from every manager in one renderer, without passing it a camera.
	 */
	private static SceneRenderer getMultiSceneRenderer(final Collection<GlobalDisplayMgr> mgrs,
			final Function<GlobalDisplayMgr, Stream<SceneInfo>> getScenes) {
		return new SceneRenderer(toList(mgrs.stream().flatMap(getScenes).map(si -> si.scene)));
	}
	
	/**
	 * The camera comes from the first manager in iteration order: with two managers, both
	 * managers' scenes are drawn through manager one's main-scene camera. mgrs must be non-empty,
	 * or next() throws.
	 */
	private static SceneRenderer getMultiSceneRenderer(final Collection<GlobalDisplayMgr> mgrs,
			final Function<GlobalDisplayMgr, SceneInfo> cameraScene,
			final Function<GlobalDisplayMgr, Stream<SceneInfo>> getScenes) {
		return new SceneRenderer(
			cameraScene.apply(mgrs.iterator().next()).scene.getCamera(),
			toList(mgrs.stream().flatMap(getScenes).map(si -> si.scene)));
	}
	
	/**
	 * Takes one scene per manager, in iteration order.
	 */
	private static SceneRenderer getSceneRenderer(final Collection<GlobalDisplayMgr> mgrs,
			final Function<GlobalDisplayMgr, SceneInfo> getScene) {
		return new SceneRenderer(toList(
			mgrs.stream()
				.map(mgr -> getScene.apply(mgr).scene)));
	}

	/**
	 * The early return is needed because getMultiSceneRenderer reads a first manager.
	 */
	public static void initLayout3D(final OverlayLayout layout, final Collection<GlobalDisplayMgr> mgrs) {
		if (mgrs.isEmpty()) return;
		// Clear first and prepare for extra overlay render passes
		layout.add(new ClearableBackground(false, true));
		
		// Scenes are handed over per manager in this order, followed by that manager's feature
		// scenes.
		layout.add(getMultiSceneRenderer(mgrs, mgr -> mgr.mainScene, mgr -> Stream.concat(
			Stream.of(mgr.importedGeomScene, mgr.bgimageScene, mgr.elevatorScene, mgr.mainScene, mgr.handleScene, mgr.cameraScene),
			mgr.featureScenes.stream())));
		// The tool scene gets a separate pass after all model scenes.
		layout.add(getSceneRenderer(mgrs, mgr -> mgr.toolScene));
	}
	
	/**
	 * Unlike initLayout3D there is no empty check, so mgrs must be non-empty for the camera lookup
	 * below.
	 */
	public static void initLayout2D(final OverlayLayout layout, final Collection<GlobalDisplayMgr> mgrs) {
		// Clear first and prepare for extra overlay render passes
		layout.add(new ClearableBackground(false, true));
		// Render background
		layout.add(getSceneRenderer(mgrs, mgr -> mgr.bgimageScene));
		// Render grid and origin
		layout.add(getMultiSceneRenderer(mgrs, mgr -> Stream.of(mgr.gridScene, mgr.originScene)));
		// Clear again, then render the model scenes with the main scene camera
		layout.add(new ClearableBackground(false, true));
		// The background image scene is left out here because it already had its own pass before
		// the second clear.
		layout.add(getMultiSceneRenderer(mgrs, mgr -> mgr.mainScene, mgr -> Stream.concat(
			Stream.of(mgr.importedGeomScene, mgr.elevatorScene, mgr.mainScene, mgr.handleScene, mgr.cameraScene),
			mgr.featureScenes.stream())));
		// Render tooling objects on top with no clear
		layout.add(getSceneRenderer(mgrs, mgr -> mgr.toolScene));
	}
}
