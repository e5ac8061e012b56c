package eltabex.mv.tools;

import java.awt.Color;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.geom.Geometry;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.WallGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.PropertySet;

/**
 * The settings a drawing tool creates its objects with: where and how high they are drawn, their name, surface,
 * color, cells, particles, device, slice quantity and so on. Several tools may share one set. The base name of
 * the objects of each kind is kept under the kind's name key ({@link #getNameKey}).
 */
public class DrawProps extends PropertySet
{
	private static final long serialVersionUID = 1L;

	/**
	 * A setting, found by its key.
	 *
	 * @param <T> the type of the value.
	 */
	public static class Prop<T> extends IPropertySet.Prop<T>
	{
		public Prop(String key)
		{
			super(key, null);
		}

		public Prop(String key, T defVal)
		{
			super(key, defVal);
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof Prop<?> p && p.key.equals(key);
		}

		@Override
		public int hashCode()
		{
			return key.hashCode();
		}
	}

	/** The kinds of object the tools create. */
	public enum ObjType
	{
		MESH(Intl.intl("Mesh")),
		MESH_SPLIT(Intl.intl("Mesh")),
		OBSTRUCTION(Intl.intl("Obstruction")),
		HOLE(Intl.intl("Hole")),
		VENT(Intl.intl("Vent")),
		ZONE(Intl.intl("Zone")),
		PART_CLOUD(Intl.intl("Particle Cloud")),
		SLICE(Intl.intl("Slice")),
		SLICE3D(Intl.intl("3D Slice")),
		INIT_REGION(Intl.intl("Init Region")),
		POINT_DEVC(Intl.intl("Device")),
		HVAC_NODE(Intl.intl("HVAC Node")),
		HVAC_DUCT(Intl.intl("HVAC Duct"));

		/** The base name of new objects of the kind. */
		public final String defName;

		ObjType(String defName)
		{
			this.defName = defName;
		}
	}

	/** How the cells of a new mesh are given. */
	public enum MeshCellType
	{
		/** A cell size along each axis; the count follows from the size of the mesh. */
		FIXED_SIZE,
		/** A number of cells along each axis. */
		FIXED_COUNT
	}

	/** The dimension of what a tool draws. */
	public enum GeomSpace
	{
		S0D, S1D, S2D, S3D
	}

	/** Marks that the name of the objects is set (under the name key of their kind). */
	public static final Prop<String> NAME = new Prop<>("name");
	/** The coordinate of the drawing plane along the axis the view looks along (Z in 3D). */
	public static final Prop<UnitDouble> LOCATION = new Prop<>("location", new UnitDouble(0, SI.METER));
	/** How far objects drawn on the plane reach along the axis the view looks along. */
	public static final Prop<UnitDouble> HEIGHT = new Prop<>("height", new UnitDouble(1, SI.METER));
	public static final Prop<UnitDouble> THICKNESS = new Prop<>("thickness", new UnitDouble(0.2, SI.METER));
	public static final Prop<Vector3d> ORIENTATION = new Prop<>("orientation", new Vector3d(0, 0, -1));
	public static final Prop<Vector3d> NORMAL_SOLID = new Prop<>("normalSolid", new Vector3d(0, 0, 1));
	/** The surface of new objects; null for the model's default surface. */
	public static final Prop<Surface> SURFACE = new Prop<>("surface");
	public static final Prop<Boolean> SPECIFY_SURFACE = new Prop<>("specifySurface", true);
	public static final Prop<Boolean> REMOVE_TEX_UV = new Prop<>("removeTexUV", false);
	/** The color of new objects; null for the color of their surface. */
	public static final Prop<Color> COLOR = new Prop<>("color");
	public static final Prop<Boolean> SPECIFY_COLOR = new Prop<>("specifyColor", false);
	public static final Prop<Boolean> THICKEN = new Prop<>("thicken", false);
	public static final Prop<Boolean> PERMIT_HOLES = new Prop<>("permitHoles", true);
	/** The particles of new particle clouds; null for the first particle of the model. */
	public static final Prop<Particle> PARTICLES = new Prop<>("particles");
	public static final Prop<PartCloud.IDropletCount> DROP_COUNT = new Prop<>("dropCount");
	/** The insertion of new particle clouds (null: once, at the start) and their mass per volume (null: default). */
	public static final Prop<Pair<PartCloud.IInsertion, UnitDouble>> INSERTION = new Prop<>("insertion", new Pair<>(null, null));
	/** The init region new init regions are copies of. */
	public static final Prop<InitRegion> INIT = new Prop<>("init");
	/** The device new devices are copies of. */
	public static final Prop<IDevice> DEVC = new Prop<>("devc");
	public static final Prop<MeshCellType> CELL_TYPE = new Prop<>("cellType", MeshCellType.FIXED_SIZE);
	public static final Prop<UnitDouble[]> CELL_SIZE = new Prop<>("cellSize");
	public static final Prop<int[]> CELL_COUNT = new Prop<>("cellCount");
	/** The axis planes are drawn across; null to choose it from the view. */
	public static final Prop<Geometry.Axis> AXIS = new Prop<>("axis");
	public static final Prop<IQuantity> SLICE_QUANTITY = new Prop<>("sliceQuantity");
	public static final Prop<Boolean> SLICE_VECTOR = new Prop<>("sliceVector", false);
	public static final Prop<Boolean> SLICE_CENTERED = new Prop<>("sliceCentered", false);
	/** The dimension of what the current tool using these settings draws. */
	public static final Prop<GeomSpace> GEOM_SPACE = new Prop<>("geomSpace", GeomSpace.S3D);

	private final PyroMod d_mediator;

	public DrawProps(PyroMod mediator)
	{
		d_mediator = mediator;
		for (ObjType type : ObjType.values())
		{
			set(new Prop<String>(getNameKey(type)), type.defName);
		}
		UnitDouble cell = new UnitDouble(0.2, SI.METER);
		set(CELL_SIZE, new UnitDouble[] { cell, cell, cell });
		set(CELL_COUNT, new int[] { 10, 10, 10 });
		set(DROP_COUNT, new PartCloud.ConstDropletCount(10));
		set(SLICE_QUANTITY, Quantity.TEMPERATURE);
		set(INIT, new InitRegion(ObjType.INIT_REGION.defName,
				GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1)))));
	}

	public PyroMod getMediator()
	{
		return d_mediator;
	}

	/** The key the base name of new objects of the kind is kept under. */
	public static String getNameKey(ObjType type)
	{
		return type == null ? null : "name." + type.name();
	}

	/** The base name of new objects of the kind. */
	public String getName(ObjType type)
	{
		return get(new Prop<String>(getNameKey(type), type.defName));
	}

	/** The settings that apply to objects of the kind drawn as geometry of the type. */
	public Set<Prop<?>> getPropTypes(ObjType type, Class<? extends IGeom> geomType)
	{
		Set<Prop<?>> props = new LinkedHashSet<>();
		if (type == null)
		{
			return props;
		}
		switch (type)
		{
			case MESH:
				addAll(props, NAME, LOCATION, HEIGHT, CELL_TYPE, CELL_SIZE, CELL_COUNT);
				break;
			case MESH_SPLIT:
				addAll(props, AXIS);
				break;
			case OBSTRUCTION:
				addAll(props, NAME, LOCATION, SURFACE, COLOR, THICKEN, PERMIT_HOLES);
				addExtent(props, geomType);
				break;
			case HOLE:
				addAll(props, NAME, LOCATION, COLOR);
				addExtent(props, geomType);
				break;
			case VENT:
				addAll(props, NAME, LOCATION, SURFACE, COLOR);
				break;
			case ZONE:
			case HVAC_NODE:
				addAll(props, NAME, LOCATION);
				break;
			case PART_CLOUD:
				addAll(props, NAME, LOCATION, PARTICLES, DROP_COUNT, INSERTION);
				addExtent(props, geomType);
				break;
			case SLICE:
				addAll(props, AXIS, SLICE_QUANTITY, SLICE_VECTOR, SLICE_CENTERED);
				break;
			case SLICE3D:
				addAll(props, NAME, LOCATION, HEIGHT, SLICE_QUANTITY, SLICE_VECTOR, SLICE_CENTERED);
				break;
			case INIT_REGION:
				addAll(props, NAME, LOCATION, HEIGHT, INIT);
				break;
			case POINT_DEVC:
				addAll(props, LOCATION, ORIENTATION, NORMAL_SOLID, DEVC);
				break;
			case HVAC_DUCT:
				addAll(props, NAME);
				break;
		}
		return props;
	}

	private static void addAll(Set<Prop<?>> set, Prop<?>... props)
	{
		for (Prop<?> p : props)
		{
			set.add(p);
		}
	}

	/** Solids reach over a height, walls and slabs over a thickness too. */
	private static void addExtent(Set<Prop<?>> props, Class<? extends IGeom> geomType)
	{
		if (geomType == null)
		{
			return;
		}
		if (AABoxGeom.class.isAssignableFrom(geomType))
		{
			props.add(HEIGHT);
		}
		else if (WallGeom.class.isAssignableFrom(geomType))
		{
			props.add(HEIGHT);
			props.add(THICKNESS);
		}
		else if (ExtrudedPoly.class.isAssignableFrom(geomType))
		{
			props.add(THICKNESS);
		}
	}

	/** The label of the thickness of objects of the kind drawn as geometry of the type. */
	public String getThicknessDesc(ObjType type, Class<? extends IGeom> geomType)
	{
		if (geomType != null && ExtrudedPoly.class.isAssignableFrom(geomType))
		{
			return Intl.intl("Slab Thickness");
		}
		if (geomType != null && WallGeom.class.isAssignableFrom(geomType))
		{
			return Intl.intl("Wall Thickness");
		}
		return Intl.intl("Thickness");
	}

	/** The surfaces objects of the kind may take. */
	public Predicate<Surface> getSurfFilter(ObjType type, Class<? extends IGeom> geomType)
	{
		if (type == ObjType.OBSTRUCTION)
		{
			return Obstruction.getSurfaceFilter();
		}
		if (type == ObjType.VENT)
		{
			return Vent.getSurfaceFilter();
		}
		return s -> true;
	}

	/** Drops the settings that refer to objects taken out of the model. */
	public void update(Events events)
	{
		if (!events.getEvents(Object.class).hasRemovedObjs())
		{
			return;
		}
		Surface surf = get(SURFACE);
		if (surf != null && surf.getDomain() != d_mediator)
		{
			set(SURFACE, null);
		}
		Particle part = get(PARTICLES);
		if (part != null && part.getDomain() != d_mediator)
		{
			set(PARTICLES, null);
		}
	}
}
