package evdator.data.schematics.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABoxTest;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.units.UnitDouble;
import melvotra.util.Sets;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.NamedMerlinObj;
import evdator.data.ICompElement;
import evdator.data.schematics.ISchematicObj;
import evdator.geom.GeomLocator;
import evdator.geom.Geometry;
import evdator.geom.IMerlinDispProps;
import evdator.io.inferno.InfernoGeom;
import evdator.io.inferno.InfernoType;

/**
 * A ramp: a sloped strip from a start edge (door 1) to an end edge (door 2), each end opening onto the wall of
 * a room through a door ({@link DoorInfo}) as wide as the ramp or narrower.
 */
public class SchematicCorridor extends ASchematicComp implements ISchematicRoom
{
	static final long serialVersionUID = 1L;

	/** the door at the upper end (a DoorInfo) */
	public static final Object TOP_DOOR = "SchematicCorridor.TOP_DOOR";
	/** the door at the lower end (a DoorInfo) */
	public static final Object BOTTOM_DOOR = "SchematicCorridor.BOTTOM_DOOR";
	/** rise over run (a Double); read only */
	public static final Object SLOPE = "SchematicCorridor.SLOPE";
	/** the length along the slope (a UnitDouble); read only */
	public static final Object LENGTH = "SchematicCorridor.LENGTH";
	/** the width (a UnitDouble) */
	public static final Object WIDTH = "SchematicCorridor.WIDTH";
	/** the width of a door that is as wide as its stair or ramp */
	public static final UnitDouble DOOR_STAIR_WIDTH = new UnitDouble(Double.NaN, SI.METER);

	/**
	 * Subclasses build their own sets from this one, so keys added here also apply to stairs.
	 */
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(ASchematicComp.PROP_TYPES, TOP_DOOR, BOTTOM_DOOR, SLOPE,
		LENGTH, WIDTH);

	private CorridorGeom d_geom;
	private DoorInfo d_door1, d_door2;
	/**
	 * Not serialized. getModel rebuilds it on first use, and setCorridorGeom clears it whenever
	 * the outline changes.
	 */
	private transient Model d_model;

	public SchematicCorridor(String name, ISchematicRoom room1, ISchematicRoom room2, CorridorGeom geom)
	{
		super(name);
		d_geom = geom;
		// Each door takes one end of the outline. setCorridorGeom must reassign these ends
		// whenever the outline is replaced.
		d_door1 = new DoorInfo(Intl.intl("Door 1"), geom.getStartEdge());
		d_door2 = new DoorInfo(Intl.intl("Door 2"), geom.getEndEdge());
		d_door1.d_room = room1;
		d_door2.d_room = room2;
	}

	/**
	 * The outline of a corridor: the corners of its start edge p1, p2, then of its end edge q2, q1 (a planar
	 * quad).
	 */
	public static class CorridorGeom extends GeomGroup
	{
		private static final long serialVersionUID = 1L;

		public final Point3d[] boundary;

		public CorridorGeom(Point3d[] boundary)
		{
			// The polygon is built from the caller's array before the copy below is taken.
			super(List.of(PolyUtil.newPoly(boundary)));
			// Only the array is copied. The Point3d objects stay shared with the caller.
			this.boundary = boundary.clone();
		}

		public LineSeg getStartEdge()
		{
			return new LineSeg(boundary[0], boundary[1]);
		}

		public LineSeg getEndEdge()
		{
			// Runs from q1 to q2, the same way as the start edge runs from p1 to p2. Door edges
			// and setWidth rely on this pairing of b[0] with b[3] and b[1] with b[2].
			return new LineSeg(boundary[3], boundary[2]);
		}

		/** @return the quad as a one-face model with boundary edges */
		public Model asModel()
		{
			return SchematicDoor.boundaryModel(boundary);
		}

		@Override
		public CorridorGeom transform(TransformInfo ti, int options)
		{
			// An identity transform returns this same object, not a copy.
			return ti.isIdentity() ? this : new CorridorGeom(SchematicDoor.moved(boundary, ti));
		}

		@Override
		public boolean getBakeTransform()
		{
			return true;
		}
	}

	/** A door at one end of a corridor: its width, whether it is open, and the room it opens onto. */
	public static class DoorInfo extends NamedMerlinObj implements ICompElement
	{
		private static final long serialVersionUID = 1L;

		/** the width (a UnitDouble, {@link SchematicCorridor#DOOR_STAIR_WIDTH} if as wide as the corridor) */
		public static final Object WIDTH = "SchematicCorridor.DoorInfo.WIDTH";

		public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(WIDTH, ISchematicConnector.STATE);

		/** the end of the corridor */
		private LineSeg d_end;
		/**
		 * NaN means as wide as the corridor. The check is on the number, so any NaN width counts,
		 * whatever its unit.
		 */
		private UnitDouble d_width = DOOR_STAIR_WIDTH;
		private boolean d_open = true;
		/** saved as topology of the corridor */
		private transient ISchematicRoom d_room;

		DoorInfo(String name, LineSeg end)
		{
			super(name);
			d_end = end;
		}

		public ISchematicRoom getRoom()
		{
			return d_room;
		}

		/** @return the door's edge: the middle of the corridor's end, as wide as the door */
		public LineSeg getEdge()
		{
			// A door as wide as its end or wider covers the whole end. This also avoids dividing
			// by a zero-length end when the width is not negative.
			if (Double.isNaN(d_width.getValueNoUnit()) || d_width.getValue(Geometry.LENGTH_UNIT) >= d_end.length())
				return d_end;
			// The door width as a fraction of the end. For example, an end of 4 and a door of 1
			// give 0.25, so the edge runs from t = 0.375 to 0.625.
			double w = d_width.getValue(Geometry.LENGTH_UNIT) / d_end.length();
			return new LineSeg(d_end.get(0.5 - w / 2), d_end.get(0.5 + w / 2));
		}

		public UnitDouble getWidth()
		{
			return d_width;
		}

		public boolean isOpen()
		{
			return d_open;
		}

		@Override
		public Set<Object> getPropTypes(int options)
		{
			return PROP_TYPES;
		}

		@Override
		public Object getProperty(Object key)
		{
			if (key == WIDTH)
				return d_width;
			if (key == ISchematicConnector.STATE)
				return d_open;
			return NOT_SUPPORTED;
		}

		@Override
		public <T> void setProperty(Object key, T value)
		{
			if (key == WIDTH)
				d_width = Double.isNaN(((UnitDouble) value).getValueNoUnit()) ? DOOR_STAIR_WIDTH : (UnitDouble) value;
			else if (key == ISchematicConnector.STATE)
				d_open = (Boolean) value;
			// Fired for every key, including ones that changed nothing.
			changedEvt(key);
		}

		@Override
		public DoorInfo clone()
		{
			// A shallow copy: the end and the room are shared. Callers reassign both after
			// cloning.
			return (DoorInfo) super.clone();
		}
	}

	// ==== geometry ====

	public DoorInfo getDoor1()
	{
		return d_door1;
	}

	public DoorInfo getDoor2()
	{
		return d_door2;
	}

	/** @return the door at the higher end */
	public DoorInfo getTopDoor()
	{
		// Compares only the first corner of each end. On a tie, door 1 counts as the top.
		return d_geom.boundary[3].z > d_geom.boundary[0].z ? d_door2 : d_door1;
	}

	public DoorInfo getBottomDoor()
	{
		// The bottom door is always the other door, so the two differ even on a flat corridor.
		return getTopDoor() == d_door1 ? d_door2 : d_door1;
	}

	public CorridorGeom getCorridorGeom()
	{
		return d_geom;
	}

	/** Replaces the outline; the doors follow the ends. */
	protected void setCorridorGeom(CorridorGeom geom)
	{
		d_geom = geom;
		d_door1.d_end = geom.getStartEdge();
		d_door2.d_end = geom.getEndEdge();
		// Cleared before the event, so listeners that call getModel see the new outline.
		d_model = null;
		changedEvt(EvdatorData.TOPOLOGY);
	}

	public UnitDouble getWidth()
	{
		// Measured along the start edge only.
		return new UnitDouble(d_geom.boundary[0].distance(d_geom.boundary[1]), Geometry.LENGTH_UNIT);
	}

	/** Makes both ends as wide as the width, about their middles. */
	public void setWidth(UnitDouble width)
	{
		double w = width.getValue(Geometry.LENGTH_UNIT);
		Point3d[] b = d_geom.boundary;
		// Both ends are rebuilt about their middles. e[0] lies on the q1 side, so {s0, s1, e1, e0}
		// keeps the p1, p2, q2, q1 order. For example, a start edge from x=0 to x=4 made 2 wide
		// becomes x=1 to x=3.
		Point3d[] s = widen(b[0], b[1], w), e = widen(b[3], b[2], w);
		setCorridorGeom(new CorridorGeom(new Point3d[] {s[0], s[1], e[1], e[0]}));
	}

	private static Point3d[] widen(Point3d p1, Point3d p2, double width)
	{
		Point3d mid = Util3D.getMidPoint(p1, p2);
		Vector3d dir = Util3D.vectorN(p1, p2);
		return new Point3d[] {Util3D.linePoint(mid, dir, -width / 2), Util3D.linePoint(mid, dir, width / 2)};
	}

	/** @return rise over run from the start to the end */
	public double getSlope()
	{
		Point3d p = d_geom.boundary[0], q = d_geom.boundary[3];
		double run = Math.hypot(q.x - p.x, q.y - p.y);
		// Positive when door 2 is higher. A vertical outline (run 0) gives an infinite slope, or
		// NaN if there is no rise either.
		return (q.z - p.z) / run;
	}

	/** @return the length along the slope */
	public UnitDouble getLength()
	{
		// Measured along the p1 to q1 side.
		return new UnitDouble(d_geom.boundary[0].distance(d_geom.boundary[3]), Geometry.LENGTH_UNIT);
	}

	/** @return null: a stair or ramp shows in its color, with no material */
	public IMaterial getMaterial()
	{
		return null;
	}

	@Override
	public Model getModel()
	{
		if (d_model == null)
			d_model = d_geom.asModel();
		return d_model;
	}

	@Override
	public boolean isModelCached()
	{
		return true;
	}

	@Override
	public UnitDouble getArea()
	{
		double area = 0;
		for (Face face : getModel().getFaces())
			area += face.getArea();
		return new UnitDouble(area, Geometry.AREA_UNIT);
	}

	@Override
	public ISchematicRoom.Type getType()
	{
		return ISchematicRoom.Type.ZONE;
	}

	/** A corridor has no walls: the height of its level does not change it. */
	@Override
	public void floorHeightChanged()
	{
	}

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(d_geom);
	}

	@Override
	public void setGeom(IGeomNode node)
	{
		// Geometry that is not a CorridorGeom is ignored without notice.
		if (node.flatten().getLocalGeom() instanceof CorridorGeom geom)
			setCorridorGeom(geom);
	}

	/** @return extra lines drawn across the corridor (the edges of steps) */
	protected List<LineSeg> getCrossLines()
	{
		return List.of();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		if (!(props instanceof IMerlinDispProps mprops))
			return DisplayGeom.EMPTY;
		PropsBuilder pb = new PropsBuilder();
		pb.add(mprops.getFaceProps(this, IMerlinDispProps.SchematicType.CORRIDOR, null, getColor(), getOpacity()), 1);
		List<Point3d> pts = new ArrayList<>();
		Point3d[] b = d_geom.boundary;
		int opts = mprops.getCorridorDrawOptions();
		if ((opts & IMerlinDispProps.CDO_EDGES) != 0)
		{
			for (int m = 0; m < b.length; ++m)
			{
				pts.add(b[m]);
				pts.add(b[(m + 1) % b.length]);
			}
			for (LineSeg line : getCrossLines())
			{
				pts.add(line.p1);
				pts.add(line.p2);
			}
		}
		if ((opts & IMerlinDispProps.CDO_DIR_ARROW) != 0)
		{
			// up the slope, along the middle
			boolean up = b[3].z >= b[0].z;
			Point3d tail = Util3D.getMidPoint(up ? b[0] : b[3], up ? b[1] : b[2]);
			Point3d tip = Util3D.getMidPoint(up ? b[3] : b[0], up ? b[2] : b[1]);
			Vector3d back = Util3D.vector(tip, tail);
			// The barbs sit a fifth of the way back from the tip. Each spreads a fifth of the
			// start edge to its side; for a corridor 10 long and 2 wide, that is 2 back and 0.4
			// each way.
			back.scale(0.2);
			Vector3d side = Util3D.vector(b[0], b[1]);
			side.scale(0.2);
			Point3d head = Util3D.add(tip, back);
			// Three lines: the shaft, then one line to each barb.
			pts.addAll(List.of(tail, tip, tip, Util3D.add(head, side), tip, Util3D.sub(head, side)));
		}
		IGeomNode node = getGeom();
		if (!pts.isEmpty())
		{
			// Indices 0 to n-1, so each consecutive pair of points is one line in the TYPE_LINES
			// mesh.
			int[] ix = new int[pts.size()];
			for (int m = 0; m < ix.length; ++m)
				ix[m] = m;
			Mesh lines = new Mesh(pts.toArray(new Point3d[0]), ix, Mesh.TYPE_LINES);
			pb.add(mprops.getEdgeProps(this, IMerlinDispProps.SchematicType.CORRIDOR, getColor(), getOpacity()),
				lines.getNumPrims(7));
			// The line mesh is added beside the face only when there is something to draw.
			node = GeomNodeUtil.newNode(List.of(node, GeomNodeUtil.newNode(lines)));
		}
		return new DisplayGeom(node, pb);
	}

	protected InfernoType getInfernoType()
	{
		return InfernoType.RAMP;
	}

	@Override
	public void getInfernoGeom(List<InfernoGeom> results, IMerlinDispProps dispProps)
	{
		results.add(new InfernoGeom(this, getInfernoType(), d_geom, dispProps.getFaceProps(this,
			IMerlinDispProps.SchematicType.CORRIDOR, null, getColor(), getOpacity())));
	}

	// ==== topology ====

	@Override
	public Collection<? extends ISchematicRoom> getConnections()
	{
		List<ISchematicRoom> rooms = new ArrayList<>(2);
		if (d_door1.d_room != null)
			rooms.add(d_door1.d_room);
		// A room joined at both ends is listed once.
		if (d_door2.d_room != null && d_door2.d_room != d_door1.d_room)
			rooms.add(d_door2.d_room);
		return rooms;
	}

	/** Rooms (not other stairs or ramps) may join an end that has none. */
	@Override
	public boolean hasOpenSpots(Class<? extends ISchematicObj> type)
	{
		// The class checks also exclude stairs, since they are corridors.
		return ISchematicRoom.class.isAssignableFrom(type) && !SchematicCorridor.class.isAssignableFrom(type)
			&& (d_door1.d_room == null || d_door2.d_room == null);
	}

	/** Joins the room to the free end whose door lies on its wall. */
	@Override
	public void connectTo(ISchematicObj obj)
	{
		// A room already joined at one end is not joined again, so connectTo never gives both ends
		// to the same room.
		if (!(obj instanceof ISchematicRoom room) || obj instanceof SchematicCorridor || room == d_door1.d_room
			|| room == d_door2.d_room)
			return;
		// Only the first free end that lies on the room's wall is joined.
		for (DoorInfo door : List.of(d_door1, d_door2))
			if (door.d_room == null && SchematicDoor.isOnWall(room, new LineSeg3D(door.d_end.p1, door.d_end.p2)))
			{
				door.d_room = room;
				changedEvt(EvdatorData.CONNECTION);
				return;
			}
	}

	@Override
	public void disconnectFrom(ISchematicObj obj)
	{
		// Clears every end joined to obj and fires one event per end.
		for (DoorInfo door : List.of(d_door1, d_door2))
			if (door.d_room == obj)
			{
				door.d_room = null;
				changedEvt(EvdatorData.CONNECTION);
			}
	}

	/** Joins the rooms whose walls hold the ends. */
	@Override
	public boolean updateTopo()
	{
		EvdatorData md = getDomain();
		// Hidden and disabled rooms are joined too.
		int options = GeomLocator.INCLUDE_INVISIBLE | GeomLocator.INCLUDE_DISABLED;
		if (md != null)
			for (SchematicRoom room : md.geomLocation.getLocator().find(new AABoxTest(getBounds(), SchematicDoor.ON_EDGE_TOL),
				SchematicRoom.class, options))
				connectTo(room);
		return true;
	}

	@Override
	public void writeTopology(ObjectOutputStream out) throws IOException
	{
		// The order, door 1 then door 2, must match readTopology.
		out.writeObject(d_door1.d_room);
		out.writeObject(d_door2.d_room);
	}

	@Override
	public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		d_door1.d_room = (ISchematicRoom) in.readObject();
		d_door2.d_room = (ISchematicRoom) in.readObject();
	}

	/** A corridor's ends are not connectors of their own. */
	@Override
	public void getConnectors(Collection<? super ISchematicConnector> conns)
	{
	}

	/** @return the door edges at the ends joined to the room */
	public Collection<? extends IParametric3D> getSharedEdges(ISchematicRoom room)
	{
		List<LineSeg3D> edges = new ArrayList<>(2);
		for (DoorInfo door : List.of(d_door1, d_door2))
			if (door.d_room == room && room != null)
			{
				LineSeg e = door.getEdge();
				edges.add(new LineSeg3D(e.p1, e.p2));
			}
		return edges;
	}

	// ==== properties ====

	@Override
	public Set<Object> getPropTypes(int options)
	{
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property)
	{
		if (property == TOP_DOOR)
			return getTopDoor();
		if (property == BOTTOM_DOOR)
			return getBottomDoor();
		if (property == SLOPE)
			return getSlope();
		if (property == LENGTH)
			return getLength();
		if (property == WIDTH)
			return getWidth();
		return super.getProperty(property);
	}

	@Override
	public <T> void setProperty(Object property, T value)
	{
		// Which door counts as top or bottom depends on the heights at the time of the call.
		if (property == TOP_DOOR || property == BOTTOM_DOOR)
			setDoor(property, (DoorInfo) value);
		else if (property == WIDTH)
			setWidth((UnitDouble) value);
		else
			super.setProperty(property, value);
	}

	/** Gives the top or bottom door the width and state of the other (a copy edited by the user, or an undo copy). */
	private void setDoor(Object which, DoorInfo settings)
	{
		DoorInfo door = which == TOP_DOOR ? getTopDoor() : getBottomDoor();
		// Width and state come from the settings. The end and the room stay those of the door
		// being replaced.
		DoorInfo copy = settings.clone();
		copy.d_end = door.d_end;
		copy.d_room = door.d_room;
		// The door object is replaced, not edited, so anyone holding the old DoorInfo still sees
		// its old values.
		if (door == d_door1)
			d_door1 = copy;
		else
			d_door2 = copy;
		changedEvt(which, EvdatorData.TOPOLOGY);
	}

	// ==== copy and restore ====

	/** A copy with its own doors. */
	@Override
	public SchematicCorridor clone()
	{
		// The outline is shared with the copy. setCorridorGeom replaces it rather than changing it
		// in place.
		SchematicCorridor clone = (SchematicCorridor) super.clone();
		clone.d_door1 = d_door1.clone();
		clone.d_door2 = d_door2.clone();
		return clone;
	}

	@Override
	public Object getRestoreObj()
	{
		return clone();
	}

	@Override
	public void restoreFrom(Object obj)
	{
		SchematicCorridor src = (SchematicCorridor) obj;
		// Updates stay paused so the whole restore reaches listeners as one change.
		pauseUpdates();
		super.restoreFrom(obj);
		// The doors are restored before the outline, so setCorridorGeom gives them the restored
		// ends. Room links keep their current state.
		d_door1 = restoredDoor(d_door1, src.d_door1);
		d_door2 = restoredDoor(d_door2, src.d_door2);
		setCorridorGeom(src.d_geom);
		resumeUpdates();
	}

	/** @return a copy of the saved door, joined to the room the door is joined to now */
	private static DoorInfo restoredDoor(DoorInfo now, DoorInfo saved)
	{
		DoorInfo door = saved.clone();
		door.d_room = now.d_room;
		return door;
	}

	@Override
	protected boolean surrogateEqualsHelper(Object obj)
	{
		// The corners must match exactly, coordinate for coordinate.
		return super.surrogateEqualsHelper(obj) && obj instanceof SchematicCorridor corr
			&& Arrays.equals(corr.d_geom.boundary, d_geom.boundary);
	}
}
