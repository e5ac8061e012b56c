/*
 * Turns an FDS input file or a project into a PyroMod and wraps it in a DataStore. The DataStore
 * copies the meshes into name-and-bounds records and walks the obstruction tree into nodes. When
 * hole cutting is on, the enabled holes are collected once, up front. Each box obstruction that
 * permits holes is then split with the box arithmetic in subtract and subtractAll. Geometry whose
 * classes the importer does not list is rebuilt as one triangle mesh.
 */
package eltabex;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.vecmath.Point3d;

import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.io.fds.FDS;

import melvotra.cad.bim.BIMType;
import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.PropsBuilder;

import pyroloader.IPyroDataStore;
import pyroloader.PyroLoadOptions;
import pyroloader.PyroLoader;

/**
 * What the EltaBex loader jar offers the programs that import EltaBex models: an FDS input file or a
 * project read into a model, handed on as its meshes and its geometry. Holes are cut out of the block
 * obstructions they pierce (and left out as objects) when the options ask for it; geometry of a kind the
 * importer does not take is handed on as triangles.
 */
public class LoaderEntryPoint implements PyroLoader.IEntryPoint
{
	/** The display settings the geometry is handed on with: faces as modelled, not wireframe. */
	private static final IDisplayProps DISPLAY_PROPS = new IDisplayProps()
	{
		@Override
		public double getCurveError()
		{
			return 0.01;
		}

		@Override
		public double getFaceError()
		{
			return 0.01;
		}

		@Override
		public boolean isWireframe(Object obj)
		{
			return false;
		}
	};

	@Override
	public IPyroDataStore loadFDS(JFrame parent, String fn, PyroLoadOptions options) throws Exception
	{
		PyroMod mod = new PyroMod();
		FDS.newParser(6).parseFile(fn, mod).requireRecords();
		return new DataStore(mod, options);
	}

	@Override
	public IPyroDataStore loadEltaBex(JFrame parent, String fn, PyroLoadOptions options) throws Exception
	{
		return new DataStore(EltaBex.readProject(new File(fn)), options);
	}

	/** A model as the importer sees it. */
	private static final class DataStore implements IPyroDataStore
	{
		private final List<IGrid> d_grids = new ArrayList<>();
		private final List<INode> d_objects = new ArrayList<>();
		private final PyroLoadOptions d_options;
		private final List<IPyroGeomSrc> d_holes;

		DataStore(PyroMod mod, PyroLoadOptions options)
		{
			d_options = options;
			// Collected once per store from the whole obstruction tree. With cutting off, the list
			// is empty, so cutHoles returns every geometry unchanged.
			d_holes = options.isCutHoles() ? Hierarchy.flatten(mod.getObstructions().getMembers(), IPyroGeomSrc.class,
					o -> o instanceof IHole && ((IPyroObject) o).isEnabled()) : List.of();
			for (Grid grid : mod.getGridManager().flatten())
			{
				d_grids.add(new GridData(grid.getName(), grid.getBounds()));
			}
			for (IPyroObject obj : mod.getObstructions().getMembers())
			{
				INode node = toNode(obj);
				if (node != null)
				{
					d_objects.add(node);
				}
			}
		}

		/**
		 * Returns null for objects the importer should not get, and callers skip them. A composite
		 * is checked before the enabled flag, so even a disabled group becomes a node. Its node
		 * has no geometry and is kept even when every child was dropped.
		 */
		private INode toNode(IPyroObject obj)
		{
			String name = obj instanceof INamed named ? named.getName() : "";
			if (obj instanceof ModelComposite group)
			{
				List<INode> children = new ArrayList<>();
				for (IPyroObject member : group.getMembers())
				{
					INode child = toNode(member);
					if (child != null)
					{
						children.add(child);
					}
				}
				return new NodeData(name, null, children, BIMType.UNKNOWN, "");
			}
			// Because && binds tighter than ||, holes are skipped as objects only while cutting is
			// on; otherwise they are handed on like any geometry.
			if (!(obj instanceof IPyroGeomSrc src) || !obj.isEnabled() || d_options.isCutHoles() && obj instanceof IHole)
			{
				return null;
			}
			DisplayGeom geom = src.getDisplayGeom(DISPLAY_PROPS);
			if (obj instanceof IObstruction obst && obst.getOptions(IObstruction.OPTION_PERMIT_HOLE))
			{
				geom = cutHoles(geom);
			}
			// A null here means triangulation produced no triangles, and the object is dropped.
			geom = toSupported(geom);
			if (geom == null)
			{
				return null;
			}
			BIMType bim = obj instanceof IObstruction obst ? obst.getBIMType() : BIMType.UNKNOWN;
			String type = obj instanceof IObstruction obst ? obst.getObjectType() : "";
			return new NodeData(name, geom, List.of(), bim, type == null ? "" : type);
		}

		/** A block with the boxes of the holes it meets taken out: the blocks that remain, each with the block's face looks. */
		private DisplayGeom cutHoles(DisplayGeom geom)
		{
			// Only a node whose flattened local geometry is an axis-aligned box is cut, and its
			// bounding box stands for the block.
			IGeomNode flat = geom.node.flatten();
			if (!(flat.getLocalGeom() instanceof AABoxGeom) || d_holes.isEmpty())
			{
				return geom;
			}
			AABox block = flat.getBoundingBox(new AABox());
			List<AABox> pieces = List.of(block);
			boolean cut = false;
			for (IPyroGeomSrc hole : d_holes)
			{
				AABox hb = hole.getBounds();
				if (hb != null && block.intersects(hb, 0))
				{
					// Each hole is subtracted from all pieces left by earlier holes, so the pieces
					// keep fragmenting as holes accumulate.
					pieces = subtractAll(pieces, hb);
					cut = true;
				}
			}
			if (!cut)
			{
				return geom;
			}
			List<IGeom> boxes = new ArrayList<>();
			PropsBuilder props = new PropsBuilder();
			for (AABox piece : pieces)
			{
				boxes.add(new AABoxGeom(piece));
				// Every piece copies the first six face props of the original in order. Two pieces
				// give twelve props: 0..5, then 0..5 again.
				for (int face = 0; face < 6; face++)
				{
					props.add(geom.props.get(face));
				}
			}
			// A single piece is returned bare rather than wrapped in a one-member group.
			IGeom result = boxes.size() == 1 ? boxes.get(0) : new GeomGroup(boxes);
			return new DisplayGeom(GeomNodeUtil.newNode(result), props);
		}

		/** The geometry if every part is of a kind the importer takes, else its faces as triangles. */
		private DisplayGeom toSupported(DisplayGeom geom)
		{
			Set<Class<? extends IGeom>> types = d_options.getSupportedGeomTypes();
			IGeom local = geom.node.flatten().getLocalGeom();
			// A null set of supported types means every kind is accepted.
			if (types == null || isSupported(local, types))
			{
				return geom;
			}
			List<Point3d> verts = new ArrayList<>();
			PropsBuilder props = new PropsBuilder();
			int[] faceIx = { 0 };
			// faceIx advances for every IFace, polygon or not, so each face reads the prop at its
			// own index. A non-polygon face adds a prop with zero triangles. Polygons are fanned
			// from their first point, and only point loop 0 is used: a pentagon gives three
			// triangles, nine vertices.
			geom.node.getAll((prim, ti) ->
			{
				if (prim instanceof IFace face)
				{
					IPolygon poly = face instanceof IPolygon p ? p : null;
					int before = verts.size();
					if (poly != null)
					{
						Point3d first = transformed(poly.getPoint(0, 0), ti);
						for (int m = 1; m + 1 < poly.getNumPoints(0); m++)
						{
							verts.add(first);
							verts.add(transformed(poly.getPoint(0, m), ti));
							verts.add(transformed(poly.getPoint(0, m + 1), ti));
						}
					}
					props.add(geom.props.get(faceIx[0]), (verts.size() - before) / 3);
					faceIx[0]++;
				}
			});
			if (verts.isEmpty())
			{
				return null;
			}
			// Vertices are not shared, so the index list is just 0..n-1, three per triangle.
			int[] indices = new int[verts.size()];
			for (int m = 0; m < indices.length; m++)
			{
				indices[m] = m;
			}
			Mesh mesh = new Mesh(verts.toArray(new Point3d[0]), indices, Mesh.TYPE_TRIANGLES);
			return new DisplayGeom(GeomNodeUtil.newNode(mesh), props);
		}

		private static Point3d transformed(Point3d p, melvotra.geometry.objs.transform.TransformInfo ti)
		{
			// The point is copied so the transform does not move the source geometry's own point.
			Point3d r = new Point3d(p);
			ti.getMatrix().transform(r);
			return r;
		}

		/**
		 * The match is by exact class, so a subclass of a listed type is not accepted. Groups must
		 * also have every child accepted, checked recursively.
		 */
		private static boolean isSupported(IGeom geom, Set<Class<? extends IGeom>> types)
		{
			if (!types.contains(geom.getClass()))
			{
				return false;
			}
			return !(geom instanceof GeomGroup group) || group.children.stream().allMatch(g -> isSupported(g, types));
		}

		@Override
		public String getEltaBexRevision()
		{
			return Version.REVISION;
		}

		@Override
		public void printSummary(PrintStream out)
		{
			// The one-element array serves as a mutable counter through the recursion. Only nodes
			// carrying geometry are counted, so composites are not.
			int[] count = { 0 };
			countObjects(d_objects, count);
			out.println(String.format("EltaBex model: %d meshes, %d objects", d_grids.size(), count[0]));
		}

		private static void countObjects(List<? extends INode> nodes, int[] count)
		{
			for (INode node : nodes)
			{
				count[0] += node.getDisplayGeom() != null ? 1 : 0;
				countObjects(node.getChildren(), count);
			}
		}

		@Override
		public List<? extends IGrid> getGrids()
		{
			return d_grids;
		}

		@Override
		public List<? extends INode> getObjects()
		{
			return d_objects;
		}

		@Override
		public String getMaterialName(IMaterial mat)
		{
			// A material that is not INamed is named by its toString value.
			return mat instanceof INamed named ? named.getName() : String.valueOf(mat);
		}
	}

	/** The pieces of the boxes that lie outside the hole. */
	static List<AABox> subtractAll(List<AABox> boxes, AABox hole)
	{
		List<AABox> result = new ArrayList<>();
		for (AABox box : boxes)
		{
			result.addAll(subtract(box, hole));
		}
		return result;
	}

	/** The box less the hole, as up to six boxes: the slabs below and above the hole along x, then y, then z. */
	static List<AABox> subtract(AABox box, AABox hole)
	{
		if (!box.intersects(hole, 0))
		{
			return List.of(box);
		}
		double[] min = { box.getMinX(), box.getMinY(), box.getMinZ() };
		double[] max = { box.getMaxX(), box.getMaxY(), box.getMaxZ() };
		double[] hmin = { hole.getMinX(), hole.getMinY(), hole.getMinZ() };
		double[] hmax = { hole.getMaxX(), hole.getMaxY(), hole.getMaxZ() };
		List<AABox> result = new ArrayList<>();
		// Each slab taken off an axis narrows min or max to the hole, so the later slabs stay
		// disjoint from it. Example: box 0..10 on every axis, hole x 4..6, y and z 0..10. On x,
		// slabs x 0..4 and x 6..10 are emitted and the range shrinks to 4..6. On y and z the hole
		// spans the box, so nothing more is added. A hole covering the whole box gives an empty
		// list.
		for (int axis = 0; axis < 3; axis++)
		{
			if (hmin[axis] > min[axis])
			{
				double[] pmax = max.clone();
				pmax[axis] = hmin[axis];
				result.add(new AABox(min[0], min[1], min[2], pmax[0], pmax[1], pmax[2]));
				min[axis] = hmin[axis];
			}
			if (hmax[axis] < max[axis])
			{
				double[] pmin = min.clone();
				pmin[axis] = hmax[axis];
				result.add(new AABox(pmin[0], pmin[1], pmin[2], max[0], max[1], max[2]));
				max[axis] = hmax[axis];
			}
		}
		return result;
	}

	/**
	 * The record components are named like getters, so their accessors implement the interface
	 * methods directly.
	 */
	private record GridData(String getName, AABox getBounds) implements IPyroDataStore.IGrid
	{
	}

	private record NodeData(String getName, DisplayGeom getDisplayGeom, List<? extends IPyroDataStore.INode> getChildren,
			BIMType getBIMType, String getObjectType) implements IPyroDataStore.INode
	{
	}
}
