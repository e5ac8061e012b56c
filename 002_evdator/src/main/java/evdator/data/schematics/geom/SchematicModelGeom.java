package evdator.data.schematics.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.Pair;
import melvotra.util.Predicates;

/**
 * The geometry of a room: an nmt {@link Model} shown as its faces, followed by its boundary edges as
 * curves. Moving it moves a copy of the model; its vertices can be dragged by handles.
 */
public class SchematicModelGeom extends GeomGroup
{
	private static final long serialVersionUID = 1L;

	/** option: the boundary edges are curve primitives after the faces */
	public static final int CURVES = 1;
	/** option: the vertices can be dragged by handles */
	public static final int HANDLES = 2;

	public final Model model;

	/** edges in use by doors and corridors; their vertices are not dragged */
	private final transient Predicate<? super Edge> d_inUseEdges;
	private final transient Predicate<? super Vertex> d_handleVerts;
	private final transient Predicate<? super Edge> d_boundaryEdges;
	private final int d_options;

	/** The whole model, its boundary edges (group {@link ISchematicComp#MODELID_BOUNDARY}) as curves. */
	public SchematicModelGeom(Model model)
	{
		this(model, Predicates.alwaysFalse(), Predicates.alwaysTrue(),
			e -> !e.faces.isEmpty() && e.partOfGroup(ISchematicComp.MODELID_BOUNDARY), CURVES);
	}

	/**
	 * @param inUseEdges edges that handles must not move (their vertices get none)
	 * @param handleVerts the vertices offered as handles
	 * @param boundaryEdges the edges given as curves
	 * @param options {@link #CURVES}, {@link #HANDLES}
	 */
	public SchematicModelGeom(Model model, Predicate<? super Edge> inUseEdges, Predicate<? super Vertex> handleVerts,
		Predicate<? super Edge> boundaryEdges, int options)
	{
		super(parts(model, boundaryEdges, options));
		this.model = model;
		d_inUseEdges = inUseEdges;
		d_handleVerts = handleVerts;
		d_boundaryEdges = boundaryEdges;
		d_options = options;
	}

	private static List<IGeom> parts(Model model, Predicate<? super Edge> boundaryEdges, int options)
	{
		List<IGeom> parts = new ArrayList<>();
		for (Face face : model.getFaces())
		{
			IPolygon poly = face.toGeomFace();
			if (poly != null)
				parts.add(poly);
		}
		if ((options & CURVES) != 0)
			for (Edge edge : model.getEdges(boundaryEdges::test))
				parts.add(new LineSeg(edge.curve.get(0), edge.curve.get(1)));
		return parts;
	}

	private SchematicModelGeom withModel(Model model)
	{
		return new SchematicModelGeom(model, d_inUseEdges, d_handleVerts, d_boundaryEdges, d_options);
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		Model moved = model.clone();
		moved.transform(ti.xform, ti.getMatrix());
		return withModel(moved);
	}

	/** A room's transform always goes into its model. */
	@Override
	public boolean getBakeTransform()
	{
		return true;
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		if ((d_options & HANDLES) == 0)
			return;
		for (Vertex v : model.getVerts())
			if (d_handleVerts.test(v) && v.edges.stream().noneMatch(d_inUseEdges::test))
				handles.accept(new VertexHandle(v));
	}

	/**
	 * @return a new model with the faces and lone edges of the model, the vertex at from moved to to
	 */
	static Model moveVertex(Model model, Point3d from, Point3d to)
	{
		Model result = new Model();
		for (Face face : model.getFaces())
		{
			List<Point3d[]> loops = new ArrayList<>();
			List<int[]> edgeGroups = new ArrayList<>();
			for (FaceLoop loop : face.edgeLoops)
			{
				if (loop.edges.isEmpty())
					continue;
				Point3d[] pts = new Point3d[loop.edges.size()];
				for (int m = 0; m < pts.length; ++m)
				{
					EdgeUse eu = loop.edges.get(m);
					pts[m] = eu.v1().loc.equals(from) ? new Point3d(to) : new Point3d(eu.v1().loc);
					edgeGroups.add(eu.edge.groups);
				}
				loops.add(pts);
			}
			if (loops.isEmpty())
				continue;
			Plane3d plane = new Plane3d(face.plane.getNormal(), loops.get(0)[0]);
			result.addPolygonFace(plane, loops.toArray(new Point3d[0][]), face.groups, edgeGroups, null);
		}
		for (Edge e : model.getEdges(e -> e.faces.isEmpty()))
			result.addEdge(e.groups.length > 0 ? e.groups[0] : 0, new LineSeg3D(move(e.v1.loc, from, to), move(e.v2.loc, from, to)));
		return result;
	}

	private static Point3d move(Point3d p, Point3d from, Point3d to)
	{
		return new Point3d(p.equals(from) ? to : p);
	}

	/** Drags one vertex of the model within the plane of its faces. */
	public class VertexHandle implements IHandle
	{
		private final Point3d d_loc;
		private SchematicModelGeom d_geom = SchematicModelGeom.this;

		public VertexHandle(Vertex v)
		{
			d_loc = new Point3d(v.loc);
		}

		@Override
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(new Point(d_loc));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			Face face = model.getFaces().stream().findFirst().orElse(null);
			return face == null ? null : new PlanarConstraint(new Plane3d(face.plane.getNormal(), handleLoc));
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
			d_geom = SchematicModelGeom.this;
		}

		@Override
		public SchematicModelGeom modify(Point3d newLoc)
		{
			d_geom = withModel(moveVertex(model, d_loc, newLoc));
			return d_geom;
		}

		@Override
		public SchematicModelGeom end()
		{
			return d_geom;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof VertexHandle h && h.d_loc.equals(d_loc);
		}

		@Override
		public int hashCode()
		{
			return Objects.hashCode(d_loc);
		}
	}
}
