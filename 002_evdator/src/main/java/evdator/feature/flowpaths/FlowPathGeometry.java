package evdator.feature.flowpaths;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.util.CachedValue;
import melvotra.util.Pair;
import melvotra.util.TriConsumer;
import melvotra.util.theUtil;

/**
 * An octahedron marker, mesh plus outline, at each end of a flow path. When solid, a line segment
 * joins the two ends.
 */
public class FlowPathGeometry extends GeomGroup {
	public static final long serialVersionUID = 1L;
	public final Pair<Point3d, Point3d> locations;
	public final Pair<Vector3d, Vector3d> normals;

	public final double size;
	private final boolean solid;

	public FlowPathGeometry(Pair<Vector3d, Vector3d> normals, Pair<Point3d, Point3d> locations, double size) {
		this(normals, locations, size, true);
	}

	public FlowPathGeometry(Pair<Vector3d, Vector3d> normals, Pair<Point3d, Point3d> locations, double size, boolean solid) {
		super(generateGeoms(normals, locations, size, solid));
		this.locations = locations;
		this.normals = normals;
		this.size = size;
		this.solid = solid;
	}

	private static List<IGeom> generateGeoms(Pair<Vector3d, Vector3d> normals, Pair<Point3d, Point3d> locations, double size, boolean solid) {
		List<IGeom> geoms = new ArrayList<>();
		var octahedrons = new ArrayList<Mesh>();
		// Both entries are the same cached mesh. Each is transformed into a new mesh, and the
		// cached one is not changed.
		octahedrons.add(generateOctahedron());
		octahedrons.add(generateOctahedron());

		for (int i = 0; i < octahedrons.size(); i++) {
			Point3d thisLoc = (i == 0) ? locations.v1 : locations.v2;
			Vector3d thisNorm = (i == 0) ? normals.v1 : normals.v2;
			// Composed from a translation to the end point, an orientation to the plane whose
			// normal is thisNorm, and a scale by size. The unit mesh spans ±0.5, so size 0.2 gives
			// a marker 0.2 wide, tip to tip.
			ITransform xform = TransformUtil.translate(thisLoc);
			xform = xform.concatenate(new MatrixXform(
					Util.getLocalToWorldXform(new Plane3d(thisNorm, GeomConstants.PNT3D_ORIGIN))
			));
			xform = xform.concatenate(TransformUtil.scale(size, size, size));
			Mesh xformed = octahedrons.get(i).transform(xform.getInfo(), 0);
			geoms.add(xformed);
			geoms.add(xformed.generateOutlines());
		}

		if (solid) {
			LineSeg s = new LineSeg(locations.v1, locations.v2);
			geoms.add(s);
		}

		return geoms;
	}

	/**
	 * The diamond's diagonals have length size. For example, size 0.4 puts its corners at ±0.2
	 * along the plane's local axes before the move to location.
	 */
	public static ShapeGeom generateDiamond(Vector3d normal, Point3d location, double size) {
		Plane3d plane = new Plane3d(normal, new Point3d(0.0, 0.0, 0.0));

		Path2D.Double diamond = new Path2D.Double();
		diamond.moveTo(-size * 0.5, 0.0);
		diamond.lineTo(0.0, -size * 0.5);
		diamond.lineTo(size * 0.5, 0.0);
		diamond.lineTo(0.0, size * 0.5);
		diamond.closePath();

		Matrix4d xform = Util.translateMat(location.x, location.y, location.z);
		xform.mul(Util.getLocalToWorldXform(plane));
		return new ShapeGeom(diamond, xform);
	}

	private static final CachedValue<Mesh> s_unitOctahedron = new CachedValue<>();

	/**
	 * Generates a unit octahedron mesh centered at the origin.
	 * The mesh is built once and cached.
	 * @return the shared unit octahedron mesh
	 */
	public static Mesh generateOctahedron() {
		return s_unitOctahedron.get(() -> {
			double size = 0.5;

			Point3d top = new Point3d(0.0, 0.0, size); // top
			Point3d bot = new Point3d(0.0, 0.0, -size); // bottom
			Point3d ly = new Point3d(0.0, size, 0.0); // local-y
			Point3d lx = new Point3d(size, 0.0, 0.0); // local-x;

			Point3d v1 = lx;
			Point3d v2 = ly;
			Point3d v3 = Util3D.scale(lx, -1.0);
			Point3d v4 = Util3D.scale(ly, -1.0);
			// Indices 0 to 3 form the ring +x, +y, -x, -y; index 4 is the top tip and 5 the bottom
			// tip.
			final int itop = 4;
			final int ibot = 5;
			Point3d[] verts = {v1, v2, v3, v4, null, null};

			verts[itop] = top;
			verts[ibot] = bot;

			List<Integer> ixes = new ArrayList<>();

			TriConsumer<Integer, Integer, Integer> addTri = (first, second, third) -> {
				ixes.add(first);
				ixes.add(second);
				ixes.add(third);
			};

			// Eight triangles in all. The bottom fan takes (j, i) instead of (i, j), so both fans
			// wind outward. For i = 0, the top triangle top, +x, +y has normal (0.25, 0.25, 0.25).
			for (int i = 0; i < 4; i++) {
				int j = (i + 1) % 4;

				addTri.accept(itop, i, j);
				addTri.accept(ibot, j, i);
			}

			return new Mesh(verts, theUtil.toIntArray(ixes), (byte) 2);
		});
	}

	@Override
	public IGeom transform(TransformInfo ti, int types) {
		// An identity transform returns this same object.
		if (ti.isIdentity()) return this;

		// The geometry is rebuilt from the moved end points and normals with size unchanged, so
		// markers keep their size under a scaling transform.
		var newLocations = new Pair<>(
				Util3D.xform(ti.getMatrix(), locations.v1),
				Util3D.xform(ti.getMatrix(), locations.v2)
		);

		var newNormals = new Pair<>(
				Util3D.xform(ti.getMatrix(), normals.v1),
				Util3D.xform(ti.getMatrix(), normals.v2)
		);

		return new FlowPathGeometry(newNormals, newLocations, size, solid);
	}
}
