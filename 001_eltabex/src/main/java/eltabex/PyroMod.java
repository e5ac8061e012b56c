package eltabex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.FloorManager;
import eltabex.domain.GridList;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.HvacDuctOutput;
import eltabex.domain.output.HvacNodeOutput;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.Slice;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.tags.Tag;
import eltabex.domain.tags.TagRoot;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.geom.GeomLocator;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

/**
 * The EltaBex model: the FDS objects (meshes, species, reactions, materials, surfaces, devices, controls,
 * HVAC, outputs, geometry, ...) in their managers, the views and the model checks. It owns the events that
 * report changes, the task manager through which every change is made, the selection, the dependency
 * snapshots and the name registries of the objects.
 */
public class PyroMod implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Selection changed (fired for each selected or deselected object). */
	public static final Object EVT_SEL = "EVT_SEL";
	/** The whole model changed: views reset. */
	public static final Object EVT_MODEL_CHANGED = "EVT_MODEL_CHANGED";
	public static final Object EVT_VISIBILITY_CHANGED = "EVT_VISIBILITY_CHANGED";
	public static final Object EVT_PARENT_CHANGED = "EVT_PARENT_CHANGED";
	public static final Object EVT_PREFS_CHANGED = "EVT_PREFS_CHANGED";
	public static final Object EVT_APPEARANCE = "EVT_APPEARANCE";
	public static final Object EVT_CHILDREN_ADDED = "EVT_CHILDREN_ADDED";
	public static final Object EVT_CHILDREN_REMOVED = "EVT_CHILDREN_REMOVED";
	/** The rasterization options (hole cutting) changed. */
	public static final Object EVT_RAST_PROPS = "EVT_RAST_PROPS";

	/** Held while the model is being changed; closing it releases the model. */
	public final class Lock implements AutoCloseable
	{
		private Lock()
		{
			d_writeLock.lock();
		}

		@Override
		public void close()
		{
			d_writeLock.unlock();
		}
	}

	/** The names taken in one name group (objects whose FDS IDs must differ). */
	public final class NameSet
	{
		private final Class<?> d_group;
		private final Map<String, Integer> d_names = new HashMap<>();

		private NameSet(Class<?> group)
		{
			d_group = group;
			for (Object obj : Hierarchy.flatten(getMembers(), group))
			{
				String name = obj instanceof INamed named ? named.getName() : null;
				if (name != null)
				{
					d_names.merge(name, 1, Integer::sum);
				}
			}
		}

		public boolean isRegistered(String name)
		{
			return d_names.containsKey(name);
		}

		/** An object of the group was renamed. */
		public void updateRegisteredName(String oldName, String newName)
		{
			if (oldName != null)
			{
				d_names.computeIfPresent(oldName, (k, n) -> n > 1 ? n - 1 : null);
			}
			if (newName != null)
			{
				d_names.merge(newName, 1, Integer::sum);
			}
		}

		/** A name that is not taken: the group's base name followed by the first free number. */
		public String generateName()
		{
			return generateName(null);
		}

		/** The name if it is free, else the name (less its trailing number) followed by the first free number. */
		public String generateName(String name)
		{
			if (name != null && !isRegistered(name))
			{
				return name;
			}
			String base = name == null ? Intl.intl(d_group.getSimpleName()) : name.replaceFirst("\\d+$", "");
			for (int m = 1;; m++)
			{
				if (!isRegistered(base + m))
				{
					return base + m;
				}
			}
		}
	}

	/** The name groups of the model. */
	public final class Names
	{
		/** The name group of the object, or of objects of the class. */
		public NameSet getNames(Object objOrClass)
		{
			Class<?> type = objOrClass instanceof Class<?> c ? c : objOrClass.getClass();
			Class<?> group = getNameGroup(type);
			return d_nameSets.computeIfAbsent(group != null ? group : type, NameSet::new);
		}
	}

	/**
	 * The classes whose objects share one name space (each an FDS ID space, or a list the user names); an
	 * object's group is the first one it is an instance of.
	 */
	private static final List<Class<?>> s_nameGroups = List.of(Grid.class, Zone.class, ExSpec.class,
			eltabex.domain.reaction.Reaction.class, Particle.class, eltabex.domain.boundcond.mat.Material.class,
			Surface.class, IDevice.class, ControlBridge.class, HvacNode.class, HvacDuct.class, IHvacObject.class,
			Slice.class, Isosurface.class, IMeasurementStat.class, ProfRec.class, SmokeLinkModel.class, HeatLinkModel.class,
			SprinklerLinkModel.class, SprayModel.class, Material.class, ModelCheck.class, Tag.class, View.class,
			Floor.class, IModelObj.class);

	/** The name group of objects of the type, or null if they are not named uniquely. */
	public static Class<?> getNameGroup(Class<?> type)
	{
		for (Class<?> group : s_nameGroups)
		{
			if (group.isAssignableFrom(type))
			{
				return group;
			}
		}
		return null;
	}

	private ViewList d_views = new ViewList();
	private TagRoot d_tags = new TagRoot();
	private GridList d_grids = new GridList();
	private ZoneMgr d_zones = new ZoneMgr();
	private ExSpecList d_species = new ExSpecList();
	private ReactionList d_reactions = new ReactionList();
	private ParticleList d_particles = new ParticleList();
	private MaterialManager d_materials = new MaterialManager();
	private SurfaceManager d_surfaces = new SurfaceManager();
	private DeviceManager d_devices = new DeviceManager();
	private ControlMgr d_controls = new ControlMgr();
	private HvacList d_hvac = new HvacList();
	private ModelComposite d_obstructions = new ModelComposite(Intl.intl("Model"));
	private ModelCheckManager d_modelChecks = new ModelCheckManager();
	private StatisticMgr d_msrStats = new StatisticMgr();
	private SliceList d_slices = new SliceList();
	private Slice3dList d_slices3d = new Slice3dList();
	private IsosurfaceMgr d_isosurfaces = new IsosurfaceMgr();
	private ProfList d_profiles = new ProfList();
	private BridgeList d_bridges = new BridgeList();
	private SmokeLinkModelMgr d_smokeLinkModels = new SmokeLinkModelMgr();
	private HeatLinkModelMgr d_heatLinkModels = new HeatLinkModelMgr();
	private SprinklerLinkModelMgr d_sprinklerLinkModels = new SprinklerLinkModelMgr();
	private SprayModelMgr d_sprayModels = new SprayModelMgr();
	private FloorManager d_floors = new FloorManager();
	private MaterialDB d_appearances = new MaterialDB();
	private Plot3d d_plot3d = new Plot3d();
	private SimParams d_simParams = new SimParams();
	private Boundaries d_boundaries = new Boundaries();
	private HvacNodeOutput d_hvacNodeOutput = new HvacNodeOutput();
	private HvacDuctOutput d_hvacDuctOutput = new HvacDuctOutput();
	private boolean d_writeProtected;
	private boolean d_cutHoles = true;

	private transient Events d_events;
	private transient PyroTaskManager d_taskManager;
	private transient EltaBexSelectionModel d_selection;
	private transient ReentrantLock d_writeLock;
	private transient Map<Class<?>, NameSet> d_nameSets;
	private transient Names d_names;
	private transient GeomLocator d_geomLocator;
	private transient FDSRasterization d_rasterizations;
	/** Clears the cached name groups whenever the model's changes are delivered. */
	private transient IEventObserver d_namesObserver;

	public PyroMod()
	{
		init();
		for (IPyroObject member : getMembers())
		{
			member.setDomain(this, null);
		}
		d_geomLocator.add(Hierarchy.flatten(getMembers(), IPyroGeomSrc.class));
	}

	private void init()
	{
		d_events = new Events();
		d_writeLock = new ReentrantLock();
		d_nameSets = new HashMap<>();
		d_names = new Names();
		d_geomLocator = new GeomLocator();
		d_rasterizations = new FDSRasterization(this);
		d_namesObserver = events -> d_nameSets.clear();
		d_events.addObserver(d_namesObserver);
		d_selection = new EltaBexSelectionModel(this);
		d_taskManager = new PyroTaskManager(this);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		init();
		for (IPyroObject member : getMembers())
		{
			member.setDomain(this, null);
		}
		d_geomLocator.add(Hierarchy.flatten(getMembers(), IPyroGeomSrc.class));
	}

	/**
	 * Takes the content of another model (a file opened, a new model): its objects move into this model,
	 * whose views, tree and actions stay attached. The selection and the undo history are cleared and a
	 * {@link #EVT_MODEL_CHANGED} is reported.
	 */
	public void replaceContents(PyroMod src)
	{
		pauseUpdates();
		for (IPyroObject member : getMembers())
		{
			member.setDomain(null, null);
		}
		Hierarchy.flatten(getMembers(), IPyroGeomSrc.class).forEach(d_geomLocator::remove);
		d_views = src.d_views;
		d_tags = src.d_tags;
		d_grids = src.d_grids;
		d_zones = src.d_zones;
		d_species = src.d_species;
		d_reactions = src.d_reactions;
		d_particles = src.d_particles;
		d_materials = src.d_materials;
		d_surfaces = src.d_surfaces;
		d_devices = src.d_devices;
		d_controls = src.d_controls;
		d_hvac = src.d_hvac;
		d_obstructions = src.d_obstructions;
		d_modelChecks = src.d_modelChecks;
		d_msrStats = src.d_msrStats;
		d_slices = src.d_slices;
		d_slices3d = src.d_slices3d;
		d_isosurfaces = src.d_isosurfaces;
		d_profiles = src.d_profiles;
		d_bridges = src.d_bridges;
		d_smokeLinkModels = src.d_smokeLinkModels;
		d_heatLinkModels = src.d_heatLinkModels;
		d_sprinklerLinkModels = src.d_sprinklerLinkModels;
		d_sprayModels = src.d_sprayModels;
		d_floors = src.d_floors;
		d_appearances = src.d_appearances;
		d_plot3d = src.d_plot3d;
		d_simParams = src.d_simParams;
		d_boundaries = src.d_boundaries;
		d_hvacNodeOutput = src.d_hvacNodeOutput;
		d_hvacDuctOutput = src.d_hvacDuctOutput;
		d_writeProtected = src.d_writeProtected;
		d_cutHoles = src.d_cutHoles;
		for (IPyroObject member : getMembers())
		{
			member.setDomain(this, null);
		}
		d_selection.clearSelection();
		d_nameSets.clear();
		d_geomLocator.add(Hierarchy.flatten(getMembers(), IPyroGeomSrc.class));
		d_rasterizations.clear();
		d_taskManager = new PyroTaskManager(this);
		d_events.changed(this, EVT_MODEL_CHANGED);
		resumeUpdates();
	}

	/** The top-level objects of the model: the managers and the output settings. */
	public List<IPyroObject> getMembers()
	{
		return List.<IPyroObject>of(d_views, d_tags, d_grids, d_zones, d_species, d_reactions, d_particles, d_materials, d_surfaces,
				d_devices, d_controls, d_hvac, d_obstructions, d_modelChecks, d_msrStats, d_slices, d_slices3d,
				d_isosurfaces, d_profiles, d_bridges, d_smokeLinkModels, d_heatLinkModels, d_sprinklerLinkModels,
				d_sprayModels, d_floors, d_appearances, d_plot3d, d_simParams, d_boundaries, d_hvacNodeOutput,
				d_hvacDuctOutput);
	}

	public Events getEvents()
	{
		return d_events;
	}

	public PyroTaskManager getTaskManager()
	{
		return d_taskManager;
	}

	public EltaBexSelectionModel getSelectionModel()
	{
		return d_selection;
	}

	/** Holds back the notifications of changes until the matching {@link #resumeUpdates()}. */
	public void pauseUpdates()
	{
		d_events.pause();
	}

	public void resumeUpdates()
	{
		d_events.resume();
	}

	/** Takes the write lock of the model, released when the lock is closed. */
	public Lock beginWrite()
	{
		return new Lock();
	}

	public boolean isWriteProtected()
	{
		return d_writeProtected;
	}

	public void setWriteProtected(boolean writeProtected)
	{
		d_writeProtected = writeProtected;
	}

	/** The dependencies among all objects of the model. */
	public DepSnapshot getDependencies()
	{
		return getDependencies(Collections.emptyList());
	}

	/** The dependencies on the object. */
	public DepSnapshot getDependencies(Object obj)
	{
		return getDependencies(List.of(obj));
	}

	/** The dependencies on the objects (on any object if the collection is empty). */
	public DepSnapshot getDependencies(Collection<?> objs)
	{
		DepSnapshot snapshot = new DepSnapshot(objs);
		snapshot.takeSnapshot(getMembers());
		return snapshot;
	}

	public Names getNames()
	{
		return d_names;
	}

	/** The name group of the object, or of objects of the class. */
	public NameSet getNames(Object objOrClass)
	{
		return d_names.getNames(objOrClass);
	}

	/**
	 * Brings what depends on the geometry of the objects up to date after a change: the geometry search and
	 * the rasterizations of the objects added, changed or removed.
	 */
	public void updateGeom()
	{
		IEventRecord<IPyroGeomSrc> evts = d_events.getEvents(IPyroGeomSrc.class);
		Set<IPyroGeomSrc> changed = evts.getChangedNotOfType(EVT_SEL);
		Collection<IPyroGeomSrc> added = Hierarchy.flatten(evts.getAddedObjs(), IPyroGeomSrc.class);
		Collection<IPyroGeomSrc> removed = Hierarchy.flatten(evts.getRemovedObjs(), IPyroGeomSrc.class);
		for (IPyroGeomSrc obj : removed)
		{
			d_geomLocator.remove(obj);
			d_rasterizations.remove(obj);
		}
		for (IPyroGeomSrc obj : changed)
		{
			d_geomLocator.remove(obj);
			d_rasterizations.remove(obj);
			if (((IPyroObject) obj).getDomain() == this)
			{
				d_geomLocator.add(obj);
			}
		}
		for (IPyroGeomSrc obj : added)
		{
			if (((IPyroObject) obj).getDomain() == this)
			{
				d_geomLocator.update(obj);
			}
		}
	}

	/** Whether holes are cut from the obstructions they cross, in the geometry searches and rasterizations. */
	public void updateGeomSearchesEnabled(boolean cutHoles)
	{
		if (d_cutHoles != cutHoles)
		{
			d_cutHoles = cutHoles;
			d_rasterizations.clear();
			d_events.changed(this, EVT_RAST_PROPS);
		}
	}

	public boolean isCutHoles()
	{
		return d_cutHoles;
	}

	public GeomLocator getGeomLocator()
	{
		return d_geomLocator;
	}

	public FDSRasterization getRasterizations()
	{
		return d_rasterizations;
	}

	public ViewList getViews()
	{
		return d_views;
	}

	public TagRoot getTags()
	{
		return d_tags;
	}

	public GridList getGridManager()
	{
		return d_grids;
	}

	public ZoneMgr getZoneMgr()
	{
		return d_zones;
	}

	public ExSpecList getExSpecList()
	{
		return d_species;
	}

	public ReactionList getReactions()
	{
		return d_reactions;
	}

	public ParticleList getPartList()
	{
		return d_particles;
	}

	public MaterialManager getMaterialMgr()
	{
		return d_materials;
	}

	public SurfaceManager getSurfaceMgr()
	{
		return d_surfaces;
	}

	/** The surface of the obstructions that have none. */
	public Surface getDefaultSurface()
	{
		return d_surfaces.getDefaultSurface();
	}

	public DeviceManager getDevices()
	{
		return d_devices;
	}

	public ControlMgr getControls()
	{
		return d_controls;
	}

	public HvacList getHvacList()
	{
		return d_hvac;
	}

	/** The root group of the geometry: obstructions, holes, vents and the other model objects. */
	public ModelComposite getObstructions()
	{
		return d_obstructions;
	}

	public ModelCheckManager getModelCheckMgr()
	{
		return d_modelChecks;
	}

	public StatisticMgr getMsrStatMgr()
	{
		return d_msrStats;
	}

	public SliceList getSlcfList()
	{
		return d_slices;
	}

	public Slice3dList getSlcf3dList()
	{
		return d_slices3d;
	}

	public IsosurfaceMgr getIsofList()
	{
		return d_isosurfaces;
	}

	public ProfList getProfList()
	{
		return d_profiles;
	}

	public BridgeList getBridges()
	{
		return d_bridges;
	}

	public SmokeLinkModelMgr getSmokeLinkModels()
	{
		return d_smokeLinkModels;
	}

	public HeatLinkModelMgr getHeatLinkModels()
	{
		return d_heatLinkModels;
	}

	public SprinklerLinkModelMgr getSprinklerLinkModels()
	{
		return d_sprinklerLinkModels;
	}

	public SprayModelMgr getSprayModels()
	{
		return d_sprayModels;
	}

	public FloorManager getFloorManager()
	{
		return d_floors;
	}

	/** The appearances (textures and colors) of the model. */
	public MaterialDB getAppearances()
	{
		return d_appearances;
	}

	/** The appearances that the surfaces of the model use. */
	public Set<Material> getInUseAppearances()
	{
		Set<Material> used = new melvotra.util.LinkedIdentityHashSet<>();
		for (Surface surf : Hierarchy.flatten(getMembers(), Surface.class))
		{
			if (surf.getAppearance() != null)
			{
				used.add(surf.getAppearance());
			}
		}
		return used;
	}

	public Plot3d getPlot3d()
	{
		return d_plot3d;
	}

	/** Replaces the Plot3D output settings. */
	public void setPL3DRecord(Plot3d plot3d)
	{
		d_plot3d = replaceSingleton(d_plot3d, plot3d);
	}

	public SimParams getSimParams()
	{
		return d_simParams;
	}

	public void setSimParams(SimParams simParams)
	{
		d_simParams = replaceSingleton(d_simParams, simParams);
	}

	public Boundaries getBoundaryOutput()
	{
		return d_boundaries;
	}

	public void setBoundaries(Boundaries boundaries)
	{
		d_boundaries = replaceSingleton(d_boundaries, boundaries);
	}

	public HvacNodeOutput getHvacNodeOutput()
	{
		return d_hvacNodeOutput;
	}

	public HvacDuctOutput getHvacDuctOutput()
	{
		return d_hvacDuctOutput;
	}

	private <T extends IPyroObject> T replaceSingleton(T old, T replacement)
	{
		if (old != replacement)
		{
			old.setDomain(null, null);
			d_events.removed(old);
			replacement.setDomain(this, null);
			d_events.added(replacement);
		}
		return replacement;
	}
}
