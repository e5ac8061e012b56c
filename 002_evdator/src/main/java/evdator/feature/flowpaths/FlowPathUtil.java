/*
 * Geometry and topology helpers for flow paths between schematic rooms. They cover level lookup
 * and adjacency by floor index, finding the walls a segment crosses, slicing a wall with a
 * polygon, and picking the face where models overlap. Face measurement runs from getAreaInfo or
 * getLengthInfo through getFaceForLengthandAreaCalc, then extrudeModelsTowards, extrudeModel and
 * transformFace, with modelDistance setting how far each extrusion reaches. Connected-zone search
 * recurses over flow path connections, including paths held by rooms on the level above, and
 * shares one visited set across calls. Several helpers read the global application data, which
 * must be set when they run.
 */
package evdator.feature.flowpaths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.NmtUtil;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;
import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.RoomUtil;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.GeomLocator;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;

public class FlowPathUtil {

	/**
	 * Returns false when either room or its level is null, so two rooms that both lack a level do
	 * not count as sharing one.
	 */
	public static boolean shareLevel(ISchematicRoom r1, ISchematicRoom r2) {
		Floor floor1 = FlowPathUtil.getLevel(r1);
		Floor floor2 = FlowPathUtil.getLevel(r2);
		if (floor1 != null && floor2 != null) {
			return floor1.equals(floor2);
		}
		return false;
	}

	public static boolean isOnLevel(ISchematicRoom r1, Floor level) {
		Floor toCheck = FlowPathUtil.getLevel(r1);
		if (toCheck != null && level != null) {
			return toCheck.equals(level);
		}
		return false;
	}

	public static Floor getLevel(ISchematicRoom obj) {
		if (obj == null) {
			return null;
		} else {
			return obj.getLevel();
		}
	}

	/**
	 * Finds the floor whose position in md.floors equals index by scanning the flattened floors. A
	 * negative index returns null before app data is read, and an index with no matching floor
	 * also returns null.
	 */
	public static Floor getLevel(int index) {
		if (index < 0) {
			return null;
		}
		EvdatorData md = Objects.requireNonNull(EvdatorApp.getAppData());
		for (Floor floor : md.floors.flatten(Floor.class)) {
			if (md.floors.indexOf(floor) != index) {
				continue;
			}
			return floor;
		}
		return null;
	}

	/**
	 * Searches in two stages. The spatial locator finds rooms with walls near the segment, and the
	 * same box test then finds each room's hit primitives. Those are mapped to wall components and
	 * passed through the filter, and a ray-polygon test from p1 along the segment, bounded by its
	 * length, decides which walls go to the consumer.
	 */
	public static void findWallsBetweenPoints(EvdatorData vd, Point3d p1, Point3d p2, BiPredicate<ISchematicRoom, ISchematicRoom.IWallComponent> filter, BiConsumer<? super ISchematicRoom, ? super ISchematicRoom.IWallComponent> walls) {

		Vector3d lineDir = Util3D.vector(p1, p2);
		// lineDir is used below as the ray direction and lineLen as the ray length, so a zero
		// length leaves nothing to test.
		double lineLen = Util3D.safeNormalize(lineDir, 1e-9);
		if (lineLen == 0.) {
			// can't search with a zero-length line
			return;
		}

		EvdatorData md = Objects.requireNonNull(EvdatorApp.getAppData());
		// This instance is reused for every room's inner primitive search, while the outer locator
		// search gets its own instance.
		final ITest<AABox> test = new LineSegRTreeTest(p1, p2);
		md.geomLocation.getLocator().find(new LineSegRTreeTest(p1, p2), ISchematicRoom.class, r -> r.getType().hasWalls, GeomLocator.INCLUDE_INVISIBLE, room -> {
			room.getGeom().find(test, (IGeomNode.FoundPrimitive fprim, Containment ctmt) -> {

				Optional<ISchematicRoom.IWallComponent> wall = RoomUtil.getWall(fprim.elements);
				if (wall.isEmpty()) {
					return;
				}

				if (!filter.test(room, wall.get())) {
					return;
				}

				IPolygon poly = wall.get().toPoly(room);
				// Walls whose polygon has no valid plane cannot be ray-tested and are skipped.
				Plane3d plane = poly.getPlaneIfValid(true);
				if (plane == null) {
					return;
				}

				Point3d isect = PolyUtil.isectPolyRay(poly, plane, p1, lineDir, lineLen);
				if (isect != null) {
					walls.accept(room, wall.get());
				}
			});
		});
	}

	/**
	 * Clamps an elevation measured from the level's base to between 1% and 99% of the level
	 * height. For a height of 3.0, 5.0 becomes 2.97 and -1.0 becomes 0.03. With no level the
	 * elevation is returned unchanged.
	 */
	public static double clampRelativeElevation(double elevation, Floor level) {
		if (level == null) {
			// no level to clamp against
			return elevation;
		}

		// Keep the elevation just inside the level's height
		double floorHeight = level.getHeight().get(Geometry.LENGTH_UNIT);
		return Util.clampT(elevation, 0.01 * floorHeight, 0.99 * floorHeight);
	}

	/**
	 * Collects the flow paths attached to comp whose connection on comp's side refers to the given
	 * wall; props.wall is a key resolved through path.get. A missing connection trips the assert,
	 * and with assertions off that path is skipped.
	 */
	public static List<FlowPath> getFlowPaths(ISchematicRoom comp, ISchematicRoom.IWallComponent wall) {
		List<FlowPath> result = new ArrayList<>();
		for (FlowPath path : comp.getConnections(FlowPath.class)) {
			FlowPath.Connection props = path.getConnection(comp);
			assert(props != null);
			if (props == null) {
				continue;
			}

			if (!wall.equals(path.get(props.wall))) {
				continue;
			}

			result.add(path);
		}

		return result;
	}

	/**
	 * One array shared by every element reset in sliceInterWall, so changing its contents would
	 * change the groups of all those elements at once.
	 */
	public static final int[] GROUPS_0 = {0};

	/**
	 * Builds the wall as a model and marks every face, edge and vertex as group 0. The slice
	 * polygon is added as a group 1 face, and edges in both groups lie where the slice meets the
	 * wall. The longest such edge is returned as a segment, or null if the slice touches no wall
	 * edge.
	 */
	public static LineSeg sliceInterWall(IPolygon slice, ISchematicRoom room, ISchematicRoom.IWallComponent wall) {
		Pair<Model, Face> nmt = wall.toNmt(room, true);
		Model model = nmt.v1;

		// Reset all model groups to 0
		model.getFaces().forEach(f -> f.groups = GROUPS_0);
		model.getEdges().forEach(e -> e.groups = GROUPS_0);
		model.getVerts().forEach(v -> v.groups = GROUPS_0);

		model.addPolygonFace(1, slice.getPlane(true), PolyUtil.getLoop(slice, 0, false));

		return model.getEdges(e -> e.partOfGroup(0) && e.partOfGroup(1)).stream().max((e1, e2) -> Double.compare(e1.curve.length(), e2.curve.length())).map(e -> new LineSeg(e.v1.loc, e.v2.loc)).orElse(null);
	}

	/**
	 * Returns the largest absolute value, e.g. absMax(-3, 2) is 3. At least one value is needed,
	 * because vals[0] is read unconditionally.
	 */
	public static double absMax(double... vals) {
		double max = Math.abs(vals[0]);
		for (int i = 1; i < vals.length; i++) {
			if (Math.abs(vals[i]) > max) {
				max = Math.abs(vals[i]);
			}
		}
		return max;
	}

	/**
	 * Builds a new face from the transformed plane and edge curves of the original face.
	 * Vertex-only loops are skipped.
	 */
	public static Face transformFace(Face original, Matrix4d xform) {

		// Only the curves of edge loops are collected, and a set keyed by identity adds each edge
		// once even when several loops use it. The result is the first face of a fresh model built
		// on the transformed plane, or null if that model has no face.
		List<IParametric3D> boundary = new ArrayList<>();
		Set<Edge> closedEdges = new IdentityHashSet<>();
		for (FaceLoop loop : original.edgeLoops) {
			if (loop.vert == null) {
				for (EdgeUse eu : loop.edges) {
					if (!closedEdges.add(eu.edge)) {
						continue;
					}

					boundary.add(eu.edge.curve.transform(xform));
				}
			}
		}

		Model m = new Model();
		m.addFace(original.plane.transformBy(xform), boundary, new int[] {0});

		return m.getFaces().stream().findFirst().orElse(null);
	}

	/**
	 * Component-wise product of two vectors.
	 */
	public static Vector3d multiply(Vector3d first, Vector3d second) {
		return new Vector3d(first.x * second.x, first.y * second.y, first.z * second.z);
	}

	/**
	 * Extrudes each face of the model in both directions by its extrusion vector, giving one model per face:
	 * <br>
	 * - the top and bottom are copies of the face moved forward and back by the vector.
	 * <br>
	 * - side faces are added along the face's internal edges and along edges that belong to only one face.
	 */
	public static List<Model> extrudeModel(Model m0, Function<Face, Vector3d> getExtrudeVec) {

		List<Model> result = new ArrayList<>(m0.getFaces().size());

		for (Face face : m0.getFaces()) {

			Model m = new Model();

			Vector3d ext_V = getExtrudeVec.apply(face);
			// The bottom copy is moved by -ext_V and the top by +ext_V, so each solid is centred
			// on its face and twice the vector thick.
			TransformInfo bottomInfo = TransformUtil.translate(-ext_V.x, -ext_V.y, -ext_V.z).getInfo();
			TransformInfo topInfo = TransformUtil.translate(ext_V.x, ext_V.y, ext_V.z).getInfo();

			Face bottomFace = FlowPathUtil.transformFace(face, bottomInfo.getMatrix());
			Face topFace = FlowPathUtil.transformFace(face, topInfo.getMatrix());
			// A null face from transformFace drops this face entirely, so the result can hold
			// fewer models than m0 has faces.
			if (bottomFace == null || topFace == null) {
				// skip faces that couldn't be transformed
				continue;
			}

			m.addFace(bottomFace, new int[] {0});
			m.addFace(topFace, new int[] {0});

			for (FaceLoop edgeLoop : face.edgeLoops) {
				for (EdgeUse edgeUse : edgeLoop.edges) {
					// Side walls are built only for edges internal to the face or used by exactly
					// one face; edges shared with other faces are skipped.
					if (!face.isInternalEdge(edgeUse.edge) && edgeUse.edge.faces.size() != 1) {
						continue;
					}

					// Each side is a quad from the edge moved back to the edge moved forward. For
					// edge (0,0,0)-(1,0,0) and ext_V (0,0,1) it is (0,0,-1), (1,0,-1), (1,0,1),
					// (0,0,1).
					Point3d p1 = Util3D.sub(edgeUse.v1().loc, ext_V);
					Point3d p2 = Util3D.sub(edgeUse.v2().loc, ext_V);
					Point3d p3 = Util3D.add(edgeUse.v2().loc, ext_V);
					Point3d p4 = Util3D.add(edgeUse.v1().loc, ext_V);

					LineSeg3D ls1 = new LineSeg3D(p1, p2);
					LineSeg3D ls2 = new LineSeg3D(p2, p3);
					LineSeg3D ls3 = new LineSeg3D(p3, p4);
					LineSeg3D ls4 = new LineSeg3D(p4, p1);

					m.addFace(0, new Plane3d(true, p1, p2, p3, p4), Arrays.asList(ls1, ls2, ls3, ls4));
				}
			}

			result.add(m);
		}

		return result;
	}

	/**
	 * Euclidean distance between the two points.
	 */
	public static double pointDistance(Point3d p1, Point3d p2) {
		return Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2) + Math.pow(p2.z - p1.z, 2));
	}

	/**
	 * Approximates the distance between two models as the largest distance between the min/max corners of their bounding boxes.
	 */
	public static double modelDistance(Model m1, Model m2) {
		// All four distances are non-negative, so absMax simply picks the largest. For boxes
		// (0,0,0)-(1,1,1) and (2,0,0)-(3,1,1) the values are 2, 3.317, 1.732 and 2, giving 3.317.
		AABox b1 = m1.getBoundingBox();
		AABox b2 = m2.getBoundingBox();

		double mmDist = pointDistance(b1.getMin(), b2.getMin());
		double mMDist = pointDistance(b1.getMin(), b2.getMax());
		double MmDist = pointDistance(b1.getMax(), b2.getMin());
		double MMDist = pointDistance(b1.getMax(), b2.getMax());

		return absMax(mmDist, MMDist, mMDist, MmDist);
	}

	/**
	 * Extrudes each model by its modelDistance to toward, so the extrusion spans at least the gap
	 * between the boxes. With extrudeDir, every face uses extrudeDir scaled by that distance;
	 * without it, each face uses its own plane normal. The result holds one model per extruded
	 * face across all inputs, and is empty when toward is null or there are no models.
	 */
	public static List<Model> extrudeModelsTowards(Model toward, List<Model> models, Vector3d extrudeDir) {

		if (toward == null || models.isEmpty()) {
			return Collections.emptyList();
		}

		List<Model> extrudedModels = new ArrayList<>();
		for (Model m : models) {

			double dist = Math.abs(FlowPathUtil.modelDistance(toward, m));
			Function<Face, Vector3d> getExtrusion = null;
			if (extrudeDir != null) {
				// Computed once per model and shared by every face of that model.
				Vector3d vec = Util3D.scale(extrudeDir, dist);
				getExtrusion = f -> vec;
			} else {
				getExtrusion = f -> Util3D.scale(f.plane.getNormal(), dist);
			}

			extrudedModels.addAll(FlowPathUtil.extrudeModel(m, getExtrusion));
		}

		return extrudedModels;
	}

	/**
	 * Finds the face of {@code m0} that best overlaps the given models when they are extruded towards it.
	 * <br>
	 * <b>Note:</b> when models are given, the returned geometry comes from a clone of the input model
	 * 
	 * @param loc optional point; when given, only faces at this point are considered
	 * @return The area of the found face and the face as geometry, or zero and empty geometry if none is found.
	 */
	public static Pair<Double, IGeom> getAreaInfo(Model m0, List<Model> models, Point3d loc, Vector3d projectionDir) {
		Face resultFace = getFaceForLengthandAreaCalc(m0, models, loc, projectionDir);
		if (resultFace == null) {
			return new Pair<>(0., EmptyGeom.INSTANCE);
		}
		return new Pair<>(resultFace.getArea(), resultFace.toGeomFace());
	}

	/**
	 * Finds the same face as {@link #getAreaInfo} and measures it by the diagonal of its xy bounds.
	 * 
	 * @return The length of the face's xy bounds diagonal and a line along that diagonal at the face's mid height, or zero and empty geometry if no face is found.
	 */
	public static Pair<Double, IGeom> getLengthInfo(Model m0, List<Model> models, Point3d loc, Vector3d projectionDir) {
		Face resultFace = getFaceForLengthandAreaCalc(m0, models, loc, projectionDir);
		if (resultFace == null) {
			return new Pair<>(0., EmptyGeom.INSTANCE);
		}
		AABox bounds = resultFace.getBounds();
		double midZ = (bounds.getMinZ() + bounds.getMaxZ()) * .5;

		LineSeg ls = new LineSeg(new Point3d(bounds.getMinX(), bounds.getMinY(), midZ), new Point3d(bounds.getMaxX(), bounds.getMaxY(), midZ));
		return new Pair<>(ls.length(), ls);
	}

	/**
	 * With no models, returns the face at loc, or else the largest face of m0. Otherwise it
	 * extrudes the models towards m0 and merges the extrusions into a clone of m0. Only faces from
	 * m0 (group 1) are candidates, either all of them or those at loc. The result belongs to the
	 * clone, not to m0.
	 */
	private static Face getFaceForLengthandAreaCalc(Model m0, List<Model> models, Point3d loc, Vector3d projectionDir) {
		if (models.isEmpty()) {
			return loc != null ? m0.findFace(loc) : m0.getFaces().stream().max((f1, f2) -> Double.compare(f1.getArea(), f2.getArea())).orElse(null);
		}

		List<Model> extModels = extrudeModelsTowards(m0, models, projectionDir);
		// Working on a clone keeps m0 unchanged. Its faces take group 1 so they can be told apart
		// from the extruded faces added as group 0.
		Model collModel = m0.clone();
		int[] id = new int[] {1};
		collModel.getFaces().forEach(f -> f.groups = id);

		AABox m0Bounds = m0.getBoundingBox();
		for (Model extModel : extModels) {
			AABox extBounds = extModel.getBoundingBox();
			// Only extrusions whose boxes touch m0's box within 1e-6 are merged in, but the
			// containment test below still checks all of extModels.
			if (!m0Bounds.intersects(extBounds, 1e-6)) {
				continue;
			}

			for (Face face : extModel.getFaces()) {
				collModel.addFace(face, new int[] {0});
			}
		}

		Collection<Face> touchingFaces;
		if (loc == null) {
			touchingFaces = collModel.getFaces(1);
		} else {
			touchingFaces = new ArrayList<>();
			collModel.findFaces(loc, NmtUtil.acceptPointsOnFace(), (face, fc) -> {
				if (face.partOfGroup(1)) {
					touchingFaces.add(face);
				}
			});
		}

		if (touchingFaces.isEmpty()) {
			return null;
		}

		// The comparator may visit a face many times, so each face's point-in-extrusion result is
		// cached by identity and computed once.
		Map<Face, Boolean> faceInExtrusion = new IdentityHashMap<>();
		Function<Face, Boolean> testFaceInExtrusion = face -> {
			Point3d testPoint = collModel.findPointInFace(face);
			if (testPoint == null) {
				return false;
			}
			return extModels.stream().anyMatch(m -> m.contains(testPoint));
		};
		// Faces whose interior point lies inside some extrusion rank above faces outside; ties are
		// broken by larger area. get() cannot fail because touchingFaces was checked to be
		// non-empty.
		Face resultFace = touchingFaces.stream().max((f1, f2) -> {
			boolean inExtrusion1 = faceInExtrusion.computeIfAbsent(f1, testFaceInExtrusion);
			boolean inExtrusion2 = faceInExtrusion.computeIfAbsent(f2, testFaceInExtrusion);
			if (inExtrusion1 != inExtrusion2) {
				return inExtrusion1 ? 1 : -1;
			}

			double area1 = f1.getArea();
			double area2 = f2.getArea();
			return Double.compare(area1, area2);
		}).get();
		return resultFace;
	}

	/**
	 * True only when room2's floor index is exactly one less than room1's, e.g. 3 and 2. Unknown
	 * floors or a missing level give false. Floors are looked up through room1's domain rather
	 * than the global app data.
	 */
	public static boolean isDirectlyBelow(ISchematicRoom room1, ISchematicRoom room2) {
		Floor floor1 = FlowPathUtil.getLevel(room1);
		if (floor1 == null) {
			return false;
		}
		Floor floor2 = FlowPathUtil.getLevel(room2);
		if (floor2 == null) {
			return false;
		}

		EvdatorData md = Objects.requireNonNull((EvdatorData) room1.getDomain());
		int i1 = md.floors.indexOf(floor1);
		int i2 = md.floors.indexOf(floor2);
		return i1 >= 0 && i2 >= 0 && i2 == i1 - 1;
	}

	/**
	 * Casts downward from point1 with unbounded distance, ignoring room1, wall components and
	 * rooms not one floor index below. The first result is returned only if it is a ZONE;
	 * otherwise the result is null.
	 */
	public static ISchematicRoom getRoomBelow(ISchematicRoom room1, Point3d point1) {

		EvdatorData md = Objects.requireNonNull(EvdatorApp.getAppData());
		Collection<GeomUtil.FindResult> rooms = GeomUtil.findRooms(md, () -> {}, point1, Util3D.VEC3D_ZNEG, Double.MAX_VALUE, 1, (r, c) -> r != room1 && !(c instanceof ISchematicRoom.IWallComponent) && isDirectlyBelow(room1, r));

		if (rooms.isEmpty()) {
			return null;
		}

		ISchematicRoom first = rooms.iterator().next().room;
		return first.getType() == ISchematicRoom.Type.ZONE ? first : null;
	}

	/**
	 * The search box is room1's bounds with its lower z dropped to the working z of the floor one
	 * index down. It returns zone SchematicRooms on that floor, or an empty list when room1 has no
	 * level or no floor exists below.
	 */
	public static List<ISchematicRoom> getRoomsBelow(ISchematicRoom room1) {

		EvdatorData md = Objects.requireNonNull(EvdatorApp.getAppData());
		Point3d pMin = room1.getBounds().getMin();
		Point3d pMax = room1.getBounds().getMax();

		Floor floor1 = getLevel(room1);
		if (floor1 == null) {
			return Collections.emptyList();
		}
		int i1 = md.floors.indexOf(floor1);
		Floor floor2 = FlowPathUtil.getLevel(i1 - 1);
		if (floor2 == null) {
			return Collections.emptyList();
		}

		pMin.z = floor2.getWorkingZ().get(Geometry.LENGTH_UNIT);
		return new ArrayList<>(md.geomLocation.getLocator().find(new AABox(pMin, pMax), SchematicRoom.class, r -> room1 != r && r.getType() == ISchematicRoom.Type.ZONE && isOnLevel(r, floor2), GeomLocator.INCLUDE_INVISIBLE));
	}

	/**
	 * Mirrors getRoomsBelow, but the box's upper z is raised to the top of the floor one index up
	 * (working z plus height, e.g. 6 + 3 = 9).
	 */
	public static List<ISchematicRoom> getRoomsAbove(ISchematicRoom room1) {

		EvdatorData md = Objects.requireNonNull(EvdatorApp.getAppData());
		Point3d pMin = room1.getBounds().getMin();
		Point3d pMax = room1.getBounds().getMax();

		Floor floor1 = getLevel(room1);
		if (floor1 == null) {
			return Collections.emptyList();
		}
		int i1 = md.floors.indexOf(floor1);
		Floor floor2 = FlowPathUtil.getLevel(i1 + 1);
		if (floor2 == null) {
			return Collections.emptyList();
		}

		pMax.z = floor2.getWorkingZ().get(Geometry.LENGTH_UNIT) + floor2.getHeight().get(Geometry.LENGTH_UNIT);
		return new ArrayList<>(md.geomLocation.getLocator().find(new AABox(pMin, pMax), SchematicRoom.class, r -> room1 != r && r.getType() == ISchematicRoom.Type.ZONE && isOnLevel(r, floor2), GeomLocator.INCLUDE_INVISIBLE));
	}

	public static <T> Pair<T, T> reverse(Pair<T, T> pair) {
		return new Pair<>(pair.v2, pair.v1);
	}

	/**
	 * Gives the wall normal's angle in degrees from -Y about +Z, so a normal of -Y gives 0. The
	 * normal is negated when direction is false, and a null wall or zero normal returns 0.
	 */
	public static double getWallAzimuth(ISchematicRoom room, ISchematicRoom.IWallComponent wall, boolean direction) {
		if (wall == null) {
			return 0.;
		}

		Vector3d normal = wall.getNormal();
		if (normal.lengthSquared() == 0.) {
			return 0.;
		}

		if (!direction) {
			normal = Util3D.negate(normal);
		}

		// angle of the normal from -Y about +Z, in degrees
		return Math.toDegrees(Util3D.angle0To2PI(normal, Util3D.VEC3D_YNEG, Util3D.VEC3D_ZPOS));
	}

	/**
	 * Starts the recursive search with an empty set; the result includes root itself.
	 */
	public static Set<ISchematicRoom> findConnectedZones(ISchematicRoom root, Set<FlowElement> connectionTypes) {
		Set<ISchematicRoom> linkedZones = new HashSet<>();
		findConnectedZones(root, linkedZones, connectionTypes);
		return linkedZones;
	}

	/**
	 * A set is used so that a path attached to two of the zones appears once.
	 */
	public static Set<FlowPath> findConnectedFlowPathsOfTypes(Set<ISchematicRoom> zones, Set<FlowElement> validTypes) {
		Set<FlowPath> connectedPaths = new HashSet<>();
		for (ISchematicRoom zone : zones) {
			connectedPaths.addAll(zone.getConnections(FlowPath.class).stream().filter(path -> validTypes.contains(path.getFlowElement())).collect(Collectors.toSet()));
		}

		return connectedPaths;
	}

	/**
	 * Depth-first search. A room already in linkedRooms ends the call at once, and root is added
	 * before its neighbours are explored, so cycles terminate. Neighbours are the other zone of
	 * each matching path on root, leaving out AMBIENT_ZONE, plus the other end of matching paths
	 * on rooms one level up that include root.
	 */
	public static void findConnectedZones(ISchematicRoom root, Set<ISchematicRoom> linkedRooms, Set<FlowElement> connectionTypes) {
		if (linkedRooms.contains(root)) {
			return;
		}
		Collection<? extends FlowPath> paths = root.getConnections(FlowPath.class).stream().filter(path -> connectionTypes.contains(path.getFlowElement())).toList();
		Set<ISchematicRoom> nextExplore = new HashSet<>();
		for (FlowPath path : paths) {
			Pair<ISchematicRoom, ISchematicRoom> pathZones = path.getZones();
			if (pathZones.v1 != root && pathZones.v1 != FlowPath.AMBIENT_ZONE) {
				nextExplore.add(pathZones.v1);
			}
			if (pathZones.v2 != root && pathZones.v2 != FlowPath.AMBIENT_ZONE) {
				nextExplore.add(pathZones.v2);
			}
		}

		// A path between root and a room above may be held only by the upper room, so root's own
		// connections would not list it.
		for (ISchematicRoom potentialAboveRoom : FlowPathUtil.getRoomsAbove(root)) {
			Collection<? extends FlowPath> potentialVertPaths = potentialAboveRoom.getConnections(FlowPath.class).stream().filter(path -> connectionTypes.contains(path.getFlowElement())).toList();
			for (FlowPath potVert : potentialVertPaths) {
				Pair<ISchematicRoom, ISchematicRoom> pathZones = potVert.getZones();

				if (pathZones.v1 == root) {
					nextExplore.add(pathZones.v2);
				}
				if (pathZones.v2 == root) {
					nextExplore.add(pathZones.v1);
				}
			}
		}

		linkedRooms.add(root);

		for (ISchematicRoom deepZone : nextExplore) {
			findConnectedZones(deepZone, linkedRooms, connectionTypes);
		}
	}

}
