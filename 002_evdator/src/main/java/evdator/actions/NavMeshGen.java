package evdator.actions;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.JniTaskProgress;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;

import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;

/**
 * Generates a nav mesh in native code.
 *
 */
public class NavMeshGen extends ANativeObject
{
	private static final long serialVersionUID = -66259366304775219L;

	/**
	 * Ordinals are passed as native method ids, so reordering changes which method is called.
	 */
	private enum Methods
	{
		addTri,
		buildNavMesh
	}

	public NavMeshGen()
	{
		Native.manager.flush();
    }

	@Override
	public Class<?> resolveNativeClass()
	{
		return NavMeshGen.class;
	}

	private native void setTaskProgress(int key, ByteBuffer buffer);

	private native Result getResult(int key);

	/**
	 * Must match enum in cpp
	 */
	public enum TriType
	{
		FLOOR,
		OBSTRUCTION,
		BOTH
	}

    public void addTri(TriType type, Point3d p1, Point3d p2, Point3d p3)
    {
    	// Arguments are the type ordinal followed by the x, y, z of p1, p2 and p3 in that order.
    	Native.manager.execMethod(NavMeshGen.class, this, Methods.addTri.ordinal(), new Object[]
		{
    		type.ordinal(),
			p1.x, p1.y, p1.z,
			p2.x, p2.y, p2.z,
			p3.x, p3.y, p3.z
    	});
    }

	/**
	 * Wraps the given progress in a native equivalent and passes that to the native client
	 */
    public Result buildNavMesh(TaskProgress progress, double headHeight)
    {
		try (JniTaskProgress jniProgress = new JniTaskProgress(progress))
		{
			// TODO: this association is never cleaned up
			Native.invokeAndWait(() -> setTaskProgress(this.getKey(), jniProgress.getBuffer()));

			Native.manager.execMethod(NavMeshGen.class, this, Methods.buildNavMesh.ordinal(), new Object[]
			{
				headHeight
			});
			// Flushes so the queued addTri and buildNavMesh calls have run before the result is
			// fetched.
			Native.manager.flush();

			return this.getResult(this.getKey());
		}
    }

	/**
	 * Helper data class for managing the results of a navmesh generation
	 */
	public static class Result
	{
		/**
		 * Each entry pairs a grouped mesh with one boundary flag per polygon edge, in polygon and
		 * vertex order.
		 */
		public final List<Pair<IGeom, List<Boolean>>> result = new ArrayList<>();

		/**
		 * Shared across all meshes of this result, so identical coordinates map to one Point3d
		 * instance.
		 */
		private final Map<Point3d, Point3d> d_uniqueVerts = new HashMap<>();

		private ArrayList<IPolygon> d_currPolyList;
		private ArrayList<Boolean> d_currBoundaryEdges;

		/**
		 * Called when a new navmesh starts
		 */
		public void beginMesh(int polyCount)
		{
			d_currPolyList = new ArrayList<>(polyCount);
			// Sized by polygon count but holds one flag per vertex, so it grows past this.
			d_currBoundaryEdges = new ArrayList<>(polyCount);
		}

		/**
		 * Ends and finalizes the current navmesh
		 */
		public void endMesh()
		{
			// if the mesh didn't generate, just return and don't add an empty group
			if (d_currPolyList.isEmpty())
			{
				return;
			}

			d_currPolyList.trimToSize();
			d_currBoundaryEdges.trimToSize();
			this.result.add(new Pair<>(GeomUtil.group(d_currPolyList), d_currBoundaryEdges));

			// The lists now belong to result, so beginMesh must run before the next addPoly.
			d_currPolyList = null;
			d_currBoundaryEdges = null;
		}

		/**
		 * Called by the native client, since that can't directly access complex Java types
		 * such as List<T>
		 *
		 * @param coords coordinates of the poly
		 * @param count The total number of coordinates in the array (so 3*npoints)
		 * @param boundaryEdges Each edge that lies on an obstruction or the bounds of the mesh
		 */
		public void addPoly(double[] coords, int count, boolean[] boundaryEdges)
		{
			// Count 9 gives 3 points; any remainder below 3 is ignored.
			Point3d[] points = new Point3d[count / 3];

			// check for existing points
			Point3d key = new Point3d();
			for (int m = 0; m < points.length; m++)
			{
				int offset = m * 3;
				key.set(coords[offset + 0], coords[offset + 1], coords[offset + 2]);

				Point3d p = d_uniqueVerts.get(key);
				if (p == null)
				{
					// A copy is stored because key is reused for the next lookup.
					p = new Point3d(key);
					d_uniqueVerts.put(p, p);
				}
				points[m] = p;
			}

			for (int m = 0; m < points.length; m++)
			{
				// boundaryEdges needs at least one entry per point. Flag m is the edge from point
				// m to point m+1, wrapping to point 0.
				d_currBoundaryEdges.add(boundaryEdges[m]);
			}

			d_currPolyList.add(PolyUtil.newPoly(points));
		}

		@SuppressWarnings("unchecked")
		public Composite<ICompElement> getDebugObjects(EvdatorData md)
		{
			String name = "NavMesh";
			IPrimProps.Face fprops = new IPrimProps.Face(Color.GREEN, null, (byte)0);
			IPropsSrc oprops = new UniformProps(fprops);
			IPropsSrc lprops = new UniformProps(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, (byte)0));

			Composite<ICompElement> group = (Composite<ICompElement>) md.sceneGeom.newGroup("NavMesh");

			for (Pair<IGeom, List<Boolean>> geom : this.result)
			{
				// add creases first
				List<IGeom> lineGeom = new ArrayList<>();

				// boffset walks the flags in step with the exploded polygons. This relies on
				// explode returning them in insertion order.
				int boffset = 0;
				for (IPolygon poly : (List<IPolygon>) (List) GeomUtil.explode(geom.v1, IPolygon.class))
				{
					int nverts = poly.getNumVerts();
					List<Boolean> polyCreaseList = geom.v2.subList(boffset, boffset + nverts);

					for (int m = 0; m < nverts; m++)
					{
						if (polyCreaseList.get(m))
						{
							Point3d p1 = poly.getPoint(0, m);
							// Wraps the last edge, e.g. nverts 4, m 3 gives the edge from point 3
							// to point 0.
							Point3d p2 = poly.getPoint(0, (m + 1) % nverts);
							lineGeom.add(new LineSeg(p1, p2));
						}
					}
					boffset += nverts;
				}

				PropsBuilder propsBuilder = new PropsBuilder();

				List<IGeom> allGeoms = new ArrayList<>();
				allGeoms.add(geom.v1);
				// primitive type mask selecting the face primitives
				propsBuilder.add(oprops, geom.v1.getNumPrims((byte) 7));
				allGeoms.addAll(lineGeom);
				// Prop counts are added in the same order as allGeoms, faces first and then lines.
				propsBuilder.add(lprops, lineGeom.size());

				group.add(new ImportedGeom(name,
					GeomNodeUtil.newNode(GeomUtil.group(allGeoms)),
					propsBuilder.finalizeProps()));
			}

			return group;
		}
	}
}
