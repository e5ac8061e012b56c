package evdator.data.schematics.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;
import melvotra.util.Sets;

import evdator.data.EvdatorData;
import evdator.data.schematics.ISchematicObj;
import evdator.geom.GeomLocator;
import evdator.geom.Geometry;
import evdator.geom.IMerlinDispProps;
import evdator.io.inferno.InfernoGeom;
import evdator.io.inferno.InfernoType;

/**
 * A door between two rooms, or an exit from one. It lies on an edge of the first room's boundary (edge1) and
 * of the second's (edge2): the same edge for a thin door in a shared wall, or two parallel edges facing each
 * other across a thick wall, the door filling the gap between them.
 */
public class SchematicDoor extends ASchematicComp implements ISchematicConnector
{
	static final long serialVersionUID = 1L;

	/** the width of the door (a Double, in meters) */
	public static final Object WIDTH = "SchematicDoor.WIDTH";

	public static final Set<Object> PROP_TYPES = Sets.appendLHS(ASchematicComp.PROP_TYPES, WIDTH, STATE);

	/** how far from parallel the edges on the two sides of a thick door may be */
	public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(10, NonSI.DEGREE_ANGLE);

	/** distance within which a point lies on an edge */
	static final double ON_EDGE_TOL = 1e-4;

	private DoorGeom d_geom;
	private boolean d_forceAsExit;
	private SchematicDoorDir d_state = SchematicDoorDir.OPEN;

	/** the rooms on the side of edge1 and edge2; saved as topology */
	private transient ISchematicRoom d_room1, d_room2;

	public SchematicDoor(String name, boolean forceAsExit, ISchematicRoom comp1, ISchematicRoom comp2,
		LineSeg3D attachedEdge1, LineSeg3D attachedEdge2, Point3d[] boundary)
	{
		super(name);
		d_forceAsExit = forceAsExit;
		d_room1 = comp1;
		d_room2 = comp2;
		d_geom = new DoorGeom(attachedEdge1, attachedEdge2, boundary);
	}

	public SchematicDoor(String name, ISchematicRoom comp1, ISchematicRoom comp2, DoorGeom doorGeom)
	{
		this(name, false, comp1, comp2, doorGeom.edge1, doorGeom.edge2, doorGeom.boundary);
	}

	/** A door found by {@link SchematicDoor#findDoor}. */
	public static class SearchResult
	{
		public final SchematicDoor door;

		public SearchResult(SchematicDoor door)
		{
			this.door = door;
		}
	}

	/**
	 * The geometry of a door: its edge on each side and its outline (the edge for a thin door, the quad
	 * between the edges for a thick one).
	 */
	public static class DoorGeom extends GeomGroup
	{
		private static final long serialVersionUID = 1L;

		public final LineSeg3D edge1, edge2;
		public final Point3d[] boundary;

		public DoorGeom(LineSeg3D edge1, LineSeg3D edge2, Point3d[] boundary)
		{
			super(parts(edge1, edge2, boundary));
			this.edge1 = edge1;
			this.edge2 = edge2;
			this.boundary = boundary.clone();
		}

		private static List<IGeom> parts(LineSeg3D edge1, LineSeg3D edge2, Point3d[] boundary)
		{
			List<IGeom> parts = new ArrayList<>();
			if (boundary.length > 2)
				parts.add(PolyUtil.newPoly(boundary));
			parts.add(new LineSeg(edge1.p1, edge1.p2));
			if (boundary.length > 2)
				parts.add(new LineSeg(edge2.p1, edge2.p2));
			return parts;
		}

		/** whether both sides are the same edge */
		public boolean isThin()
		{
			return boundary.length <= 2;
		}

		/** @return the outline as a one-face model with boundary edges (just the edge for a thin door) */
		public Model asModel()
		{
			if (!isThin())
				return boundaryModel(boundary);
			Model model = new Model();
			model.addEdge(ISchematicComp.MODELID_BOUNDARY, edge1);
			return model;
		}

		@Override
		public DoorGeom transform(TransformInfo ti, int options)
		{
			return ti.isIdentity() ? this
				: new DoorGeom(edge1.transform(ti.getMatrix()), edge2.transform(ti.getMatrix()), moved(boundary, ti));
		}

		@Override
		public boolean getBakeTransform()
		{
			return true;
		}
	}

	/** @return a model of the polygon as one face, all its edges boundary edges */
	static Model boundaryModel(Point3d[] polygon)
	{
		Model model = new Model();
		model.addPolygonFace(ISchematicComp.MODELID_NON_BOUNDARY, new Plane3d(true, polygon), polygon);
		int[] bound = {ISchematicComp.MODELID_BOUNDARY};
		for (Edge e : model.getEdges())
			e.groups = bound;
		return model;
	}

	/** @return the points moved by the transform */
	static Point3d[] moved(Point3d[] pts, TransformInfo ti)
	{
		Point3d[] moved = new Point3d[pts.length];
		for (int m = 0; m < pts.length; ++m)
			moved[m] = Util3D.xform(ti.getMatrix(), pts[m]);
		return moved;
	}

	// ==== finding doors ====

	/**
	 * Finds a door on the room wall nearest loc, centered on it: as wide as the wall allows up to maxWidth
	 * (the whole wall edge if maxWidth is negative), into the room across the wall if one lies within the
	 * depths, else an exit.
	 * @param options {@link GeomLocator} search options for the rooms
	 * @return the door, or null if there is no wall near or it is narrower than minWidth
	 */
	public static SearchResult findDoor(EvdatorData md, Point3d loc, String name, boolean forceAsExit, double minWidth,
		double maxWidth, double minDepth, double maxDepth, double maxEdgeAngle, int options)
	{
		double radius = Math.max(Math.abs(maxWidth), maxDepth);
		return findDoor(findRooms(md, new AABox(loc), radius, options), loc, name, forceAsExit, minWidth, maxWidth,
			minDepth, maxDepth, maxEdgeAngle);
	}

	/** {@link #findDoor(EvdatorData, Point3d, String, boolean, double, double, double, double, double, int)} among the rooms */
	static SearchResult findDoor(Collection<SchematicRoom> rooms, Point3d loc, String name, boolean forceAsExit,
		double minWidth, double maxWidth, double minDepth, double maxDepth, double maxEdgeAngle)
	{
		SchematicRoom room1 = null;
		Edge edge = null;
		double best = Math.max(Math.abs(maxWidth), maxDepth);
		for (SchematicRoom room : rooms)
			for (Edge e : wallEdges(room))
			{
				double d = Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(e.v1.loc, e.v2.loc, loc));
				if (d <= best)
				{
					best = d;
					room1 = room;
					edge = e;
				}
			}
		if (edge == null)
			return null;
		Vector3d dir = Util3D.vector(edge.v1.loc, edge.v2.loc);
		double len = Util3D.safeNormalize(dir, 0);
		double width = maxWidth < 0 ? len : Math.min(maxWidth, len);
		if (len == 0 || width < minWidth)
			return null;
		double t = Math.max(width / 2, Math.min(len - width / 2, Util3D.vector(edge.v1.loc, loc).dot(dir)));
		Point3d a = Util3D.linePoint(edge.v1.loc, dir, t - width / 2), b = Util3D.linePoint(edge.v1.loc, dir, t + width / 2);
		return findDoor(rooms, room1, edge, a, b, name, forceAsExit, minDepth, maxDepth, maxEdgeAngle);
	}

	/**
	 * Finds a door from p1 to p2 along a room wall that runs within maxEdgeAngle of their direction, into the
	 * room across the wall if one lies within maxDepth, else an exit.
	 * @param options {@link GeomLocator} search options for the rooms
	 * @return the door, or null if no wall holds both points
	 */
	public static SearchResult findDoor(EvdatorData md, Point3d p1, Point3d p2, String name, double maxEdgeAngle,
		double maxDepth, int options)
	{
		Vector3d dir = Util3D.vector(p1, p2);
		if (Util3D.safeNormalize(dir, 1e-9) == 0)
			return null;
		Collection<SchematicRoom> rooms = findRooms(md, new AABox(p1, p2), maxDepth, options);
		for (SchematicRoom room : rooms)
			for (Edge e : wallEdges(room))
				if (isParallel(e, dir, maxEdgeAngle) && onSeg(p1, e.v1.loc, e.v2.loc) && onSeg(p2, e.v1.loc, e.v2.loc))
					return findDoor(rooms, room, e, project(p1, e), project(p2, e), name, false, 0, maxDepth,
						maxEdgeAngle);
		return null;
	}

	/** The door a-b on edge of room1, reaching the nearest facing wall edge of a room within the depths. */
	private static SearchResult findDoor(Collection<SchematicRoom> rooms, SchematicRoom room1, Edge edge, Point3d a,
		Point3d b, String name, boolean forceAsExit, double minDepth, double maxDepth, double maxEdgeAngle)
	{
		Vector3d out = inward(edge);
		out.negate();
		Point3d mid = Util3D.getMidPoint(a, b);
		Vector3d dir = Util3D.vectorN(a, b);
		SchematicRoom room2 = null;
		Edge edge2 = null;
		double best = Double.MAX_VALUE;
		for (SchematicRoom room : rooms)
			for (Edge e : wallEdges(room))
			{
				if (e == edge || !isParallel(e, dir, maxEdgeAngle))
					continue;
				Point3d q = project(mid, e);
				double depth = Util3D.vector(mid, q).dot(out);
				boolean thin = mid.distance(q) < 1e-6;
				if ((thin && room == room1) || (!thin && (depth < minDepth - 1e-9 || mid.distance(q) > maxDepth || depth <= 0)))
					continue;
				if (!onSeg(project(a, e), e.v1.loc, e.v2.loc) || !onSeg(project(b, e), e.v1.loc, e.v2.loc))
					continue;
				if (depth < best)
				{
					best = depth;
					room2 = room;
					edge2 = e;
				}
			}
		LineSeg3D e1 = new LineSeg3D(a, b);
		if (edge2 == null || best < 1e-6)
			return new SearchResult(new SchematicDoor(name, forceAsExit, room1, room2, e1, e1, new Point3d[] {a, b}));
		Point3d a2 = project(a, edge2), b2 = project(b, edge2);
		return new SearchResult(new SchematicDoor(name, forceAsExit, room1, room2, e1, new LineSeg3D(a2, b2),
			new Point3d[] {a, b, b2, a2}));
	}

	private static Collection<SchematicRoom> findRooms(EvdatorData md, AABox box, double tol, int options)
	{
		return md.geomLocation.getLocator().find(new AABoxTest(box, tol), SchematicRoom.class, options);
	}

	/** @return the edges of the room's floor that bound it: its walls */
	public static List<Edge> wallEdges(ISchematicRoom room)
	{
		return room.getModel().getEdges(e -> e.faces.size() == 1 && !e.faces.get(0).isInternalEdge(e));
	}

	/** @return the unit vector in the plane of the edge's face pointing from the edge into the face */
	public static Vector3d inward(Edge edge)
	{
		Face face = edge.faces.get(0);
		for (FaceLoop loop : face.edgeLoops)
			for (EdgeUse eu : loop.edges)
				if (eu.edge == edge)
					return Util3D.normalize(Util3D.cross(face.plane.getNormal(), Util3D.vector(eu.v1().loc, eu.v2().loc)));
		return new Vector3d();
	}

	static boolean isParallel(Edge e, Vector3d dirN, double maxAngle)
	{
		Vector3d d = Util3D.vectorN(e.v1.loc, e.v2.loc);
		return Math.abs(d.dot(dirN)) >= Math.cos(maxAngle) - 1e-12;
	}

	/** @return the point of the edge's line nearest p */
	static Point3d project(Point3d p, Edge e)
	{
		Vector3d d = Util3D.vectorN(e.v1.loc, e.v2.loc);
		return Util3D.linePoint(e.v1.loc, d, Util3D.vector(e.v1.loc, p).dot(d));
	}

	static boolean onSeg(Point3d p, Point3d s1, Point3d s2)
	{
		return Inter3D.distSqToNearestPtOnLineSeg(s1, s2, p) <= ON_EDGE_TOL * ON_EDGE_TOL;
	}

	/** whether the segment lies along a wall of the room */
	public static boolean isOnWall(ISchematicRoom room, LineSeg3D seg)
	{
		Point3d mid = Util3D.getMidPoint(seg.p1, seg.p2);
		Vector3d dir = Util3D.vectorN(seg.p1, seg.p2);
		for (Edge e : wallEdges(room))
			if (isParallel(e, dir, 1e-3) && onSeg(mid, e.v1.loc, e.v2.loc))
				return true;
		return false;
	}

	// ==== geometry ====

	public LineSeg3D getEdge1()
	{
		return d_geom.edge1;
	}

	public LineSeg3D getEdge2()
	{
		return d_geom.edge2;
	}

	public Point3d[] getBoundary()
	{
		return d_geom.boundary.clone();
	}

	public DoorGeom getDoorGeom()
	{
		return d_geom;
	}

	public boolean isThin()
	{
		return d_geom.isThin();
	}

	/** Resizes the door to the width (in meters) about its middle. */
	public void setWidth(double width)
	{
		LineSeg3D e1 = resize(d_geom.edge1, width), e2 = resize(d_geom.edge2, width);
		Point3d[] b = isThin() ? new Point3d[] {e1.p1, e1.p2} : new Point3d[] {e1.p1, e1.p2, e2.p2, e2.p1};
		d_geom = new DoorGeom(e1, isThin() ? e1 : e2, b);
		changedEvt(WIDTH, EvdatorData.TOPOLOGY);
	}

	private static LineSeg3D resize(LineSeg3D seg, double width)
	{
		Point3d mid = Util3D.getMidPoint(seg.p1, seg.p2);
		Vector3d dir = Util3D.vectorN(seg.p1, seg.p2);
		return new LineSeg3D(Util3D.linePoint(mid, dir, -width / 2), Util3D.linePoint(mid, dir, width / 2));
	}

	@Override
	public UnitDouble getUDWidth()
	{
		return new UnitDouble(d_geom.edge1.length(), Geometry.LENGTH_UNIT);
	}

	public boolean getModificationsAllowed()
	{
		return true;
	}

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(d_geom);
	}

	@Override
	public void setGeom(IGeomNode node)
	{
		if (node.flatten().getLocalGeom() instanceof DoorGeom geom)
		{
			d_geom = geom;
			changedEvt(EvdatorData.TOPOLOGY);
		}
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		if (!(props instanceof IMerlinDispProps mprops))
			return DisplayGeom.EMPTY;
		IMerlinDispProps.SchematicType type = isExit() ? IMerlinDispProps.SchematicType.EXIT_DOOR
			: isThin() ? IMerlinDispProps.SchematicType.THIN_DOOR : IMerlinDispProps.SchematicType.THICK_DOOR;
		IPrimProps edgeProps = mprops.getEdgeProps(this, type, getColor(), getOpacity());
		PropsBuilder pb = new PropsBuilder();
		if (!isThin())
			pb.add(mprops.getFaceProps(this, type, null, getColor(), getOpacity()), 1);
		pb.add(edgeProps, isThin() ? 1 : 2);
		IGeomNode node = getGeom();
		if ((mprops.getDoorDrawOptions() & IMerlinDispProps.DDO_ONEWAY) != 0 && d_state.isOneWay() && d_room1 != null)
		{
			Mesh arrow = arrow();
			pb.add(edgeProps, arrow.getNumPrims(7));
			node = GeomNodeUtil.newNode(List.of(node, GeomNodeUtil.newNode(arrow)));
		}
		return new DisplayGeom(node, pb);
	}

	/** @return an arrow across the middle of the door, the way it may be passed */
	private Mesh arrow()
	{
		LineSeg3D e1 = d_geom.edge1;
		double len = e1.length() / 2;
		Point3d mid1 = Util3D.getMidPoint(e1.p1, e1.p2);
		Point3d mid = Util3D.getMidPoint(mid1, Util3D.getMidPoint(d_geom.edge2.p1, d_geom.edge2.p2));
		Vector3d dir = Util3D.vectorN(e1.p1, e1.p2);
		Vector3d across = Util3D.normalize(Util3D.cross(dir, new Vector3d(0, 0, 1)));
		// across points into room 1 if the point just beside the door that way lies in it
		boolean intoRoom1 = isInRoom(d_room1, Util3D.linePoint(mid1, across, ON_EDGE_TOL * 10));
		if (intoRoom1 == (d_state == SchematicDoorDir.ONE_WAY_1_TO_2))
			across.negate();
		Point3d tail = Util3D.linePoint(mid, across, -len / 2), tip = Util3D.linePoint(mid, across, len / 2);
		Point3d back = Util3D.linePoint(tip, across, -len / 4);
		Point3d h1 = Util3D.linePoint(back, dir, len / 4), h2 = Util3D.linePoint(back, dir, -len / 4);
		return new Mesh(new Point3d[] {tail, tip, h1, h2}, new int[] {0, 1, 1, 2, 1, 3}, Mesh.TYPE_LINES);
	}

	private static boolean isInRoom(ISchematicRoom room, Point3d p)
	{
		return room.getModel().findFace(p) != null;
	}

	@Override
	public void getInfernoGeom(List<InfernoGeom> results, IMerlinDispProps dispProps)
	{
		if (!isEnabled() || d_state == SchematicDoorDir.CLOSED)
			return;
		IGeom geom = isThin() ? new LineSeg(d_geom.edge1.p1, d_geom.edge1.p2) : d_geom;
		InfernoType type = isExit() ? InfernoType.EXIT_DOOR : InfernoType.INTERNAL_DOOR;
		results.add(new InfernoGeom(this, type, geom, dispProps.getEdgeProps(this,
			isExit() ? IMerlinDispProps.SchematicType.EXIT_DOOR : IMerlinDispProps.SchematicType.THIN_DOOR, getColor(),
			getOpacity())));
	}

	// ==== topology ====

	public ISchematicRoom getRoom1()
	{
		return d_room1;
	}

	public ISchematicRoom getRoom2()
	{
		return d_room2;
	}

	@Override
	public ISchematicRoom[] getConnectedComps()
	{
		return getConnections().toArray(new ISchematicRoom[0]);
	}

	@Override
	public Collection<? extends ISchematicRoom> getConnections()
	{
		List<ISchematicRoom> rooms = new ArrayList<>(2);
		if (d_room1 != null)
			rooms.add(d_room1);
		if (d_room2 != null && d_room2 != d_room1)
			rooms.add(d_room2);
		return rooms;
	}

	/** An exit if forced to be one or if it leads from a single room. */
	@Override
	public boolean isExit()
	{
		return d_forceAsExit || getConnections().size() == 1;
	}

	/** Rooms (not stairs or ramps) may join a door on a side that has none. */
	@Override
	public boolean hasOpenSpots(Class<? extends ISchematicObj> type)
	{
		return ISchematicRoom.class.isAssignableFrom(type) && !SchematicCorridor.class.isAssignableFrom(type)
			&& (d_room1 == null || d_room2 == null);
	}

	/** Joins the room to the side of the door that lies on its wall, if that side is free. */
	@Override
	public void connectTo(ISchematicObj obj)
	{
		if (!(obj instanceof ISchematicRoom room) || obj instanceof SchematicCorridor || room == d_room1
			|| room == d_room2)
			return;
		if (d_room1 == null && isOnWall(room, d_geom.edge1))
			d_room1 = room;
		else if (d_room2 == null && isOnWall(room, d_geom.edge2))
			d_room2 = room;
		else
			return;
		changedEvt(EvdatorData.CONNECTION);
	}

	@Override
	public void disconnectFrom(ISchematicObj obj)
	{
		boolean changed = false;
		if (obj == d_room1)
		{
			d_room1 = null;
			changed = true;
		}
		if (obj == d_room2)
		{
			d_room2 = null;
			changed = true;
		}
		if (changed)
			changedEvt(EvdatorData.CONNECTION);
	}

	/** Joins the rooms whose walls hold the door's edges. */
	@Override
	public boolean updateTopo()
	{
		EvdatorData md = getDomain();
		if (md == null)
			return true;
		int options = GeomLocator.INCLUDE_INVISIBLE | GeomLocator.INCLUDE_DISABLED;
		for (SchematicRoom room : findRooms(md, getBounds(), ON_EDGE_TOL, options))
			connectTo(room);
		return true;
	}

	@Override
	public void writeTopology(ObjectOutputStream out) throws IOException
	{
		out.writeObject(d_room1);
		out.writeObject(d_room2);
	}

	@Override
	public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		d_room1 = (ISchematicRoom) in.readObject();
		d_room2 = (ISchematicRoom) in.readObject();
	}

	@Override
	public void getConnectors(Collection<? super ISchematicConnector> conns)
	{
		conns.add(this);
	}

	@Override
	public SchematicRoom getExtraGeom(ISchematicRoom room)
	{
		return !isThin() && room == d_room1 ? new SchematicRoom("", d_geom.asModel()) : null;
	}

	@Override
	public Collection<? extends IParametric3D> getSharedEdges(ISchematicRoom room)
	{
		List<LineSeg3D> edges = new ArrayList<>(2);
		if (room == d_room1)
			edges.add(d_geom.edge1);
		if (room == d_room2 && (room != d_room1 || !isThin()))
			edges.add(d_geom.edge2);
		return edges;
	}

	/**
	 * A door joined to no room does not form a valid connection ({@link ConflictType#NON_MANIFOLD}); one
	 * overlapping another door on the same wall conflicts with it ({@link ConflictType#EDGE}).
	 */
	@Override
	public Collection<Pair<ISchematicComp, ConflictType>> getConflicts()
	{
		if (getConnections().isEmpty())
			return Collections.singletonList(new Pair<>(this, ConflictType.NON_MANIFOLD));
		List<Pair<ISchematicComp, ConflictType>> conflicts = new ArrayList<>();
		for (ISchematicRoom room : getConnections())
			for (SchematicDoor other : room.getConnections(SchematicDoor.class))
				if (other != this && overlaps(other) && conflicts.stream().noneMatch(p -> p.v1 == other))
					conflicts.add(new Pair<>(other, ConflictType.EDGE));
		return conflicts;
	}

	/** whether the door's first edge runs along an edge of the other door for more than a point */
	private boolean overlaps(SchematicDoor other)
	{
		LineSeg3D e = d_geom.edge1;
		Vector3d dir = Util3D.vectorN(e.p1, e.p2);
		for (LineSeg3D o : List.of(other.d_geom.edge1, other.d_geom.edge2))
		{
			if (Util3D.cross(Util3D.vector(e.p1, o.p1), dir).length() > ON_EDGE_TOL
				|| Util3D.cross(Util3D.vector(e.p1, o.p2), dir).length() > ON_EDGE_TOL)
				continue;
			double t1 = Util3D.vector(e.p1, o.p1).dot(dir), t2 = Util3D.vector(e.p1, o.p2).dot(dir);
			if (Math.min(Math.max(t1, t2), e.length()) - Math.max(Math.min(t1, t2), 0) > ON_EDGE_TOL)
				return true;
		}
		return false;
	}

	// ==== properties ====

	public SchematicDoorDir getState()
	{
		return d_state;
	}

	public void setState(SchematicDoorDir state)
	{
		d_state = state;
		changedEvt(STATE);
	}

	@Override
	public Set<Object> getPropTypes(int options)
	{
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property)
	{
		if (property == WIDTH)
			return d_geom.edge1.length();
		if (property == STATE)
			return d_state;
		return super.getProperty(property);
	}

	@Override
	public <T> void setProperty(Object property, T value)
	{
		if (property == WIDTH)
			setWidth(((Number) value).doubleValue());
		else if (property == STATE)
			setState((SchematicDoorDir) value);
		else
			super.setProperty(property, value);
	}

	// ==== copy and restore ====

	@Override
	public SchematicDoor clone()
	{
		return (SchematicDoor) super.clone();
	}

	@Override
	public void restoreFrom(Object obj)
	{
		SchematicDoor door = (SchematicDoor) obj;
		pauseUpdates();
		super.restoreFrom(obj);
		d_geom = door.d_geom;
		d_forceAsExit = door.d_forceAsExit;
		d_state = door.d_state;
		changedEvt(EvdatorData.TOPOLOGY);
		resumeUpdates();
	}

	@Override
	protected boolean surrogateEqualsHelper(Object obj)
	{
		return super.surrogateEqualsHelper(obj) && obj instanceof SchematicDoor door
			&& door.d_geom.edge1.equals(d_geom.edge1) && door.d_geom.edge2.equals(d_geom.edge2);
	}
}
