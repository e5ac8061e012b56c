/*
 * Connects the application's room data to the geometry kernel. It converts meshes, faces and
 * curves into a non-manifold Model and back. It finds the rooms under a point or along a ray,
 * first narrowing candidates with the data's spatial locator and then testing each room's pick
 * geometry. It reads and writes per-primitive material, colour and opacity by walking runs of
 * uniform display properties, where a mixed value can be read and written back unchanged. It also
 * defines circle-shaped geometry placed on a room face, whose handles keep a mutable current
 * geometry that each modify call replaces, re-snapping through findRoom where needed.
 */
package evdator.geom;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepList;
import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.IParametric2D;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RayAABoxTest;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPlanarFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.ColorPool;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.Sets;
import melvotra.util.TriFunction;
import melvotra.util.theUtil;

import evdator.EvdatorApp;
import evdator.data.ICompElement;
import evdator.data.IOpacity;
import evdator.data.Opacity;
import evdator.data.EvdatorData;
import evdator.data.material.TexMappers;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.RoomUtil;

public class GeomUtil {

	public static double dist(Tuple3d a, Tuple3d b) {
		double dx = b.x-a.x;
		double dy = b.y-a.y;
		double dz = b.z-a.z;
		return Math.sqrt(dx*dx + dy*dy + dz*dz);
	}

	/**
	 * The differences are taken in float precision and only then widened to double for the square
	 * root.
	 */
	public static double dist(Tuple3f a, Tuple3f b) {
		double dx = b.x-a.x;
		double dy = b.y-a.y;
		double dz = b.z-a.z;
		return Math.sqrt(dx*dx + dy*dy + dz*dz);
	}

	/**
	 * The tolerance test is inclusive, so a distance exactly equal to tol counts as the same
	 * point, and tol 0 demands exact coincidence.
	 */
	public static boolean samePt(Tuple3d pt1, Tuple3d pt2, double tol) {
		return dist(pt1,pt2)<=tol;
	}
	
	public static boolean samePt(Tuple3f pt1, Tuple3f pt2, double tol) {
		return dist(pt1,pt2)<=tol;
	}

	/**
	 * These are exactly the three keys that getCadGeomProp and setCadGeomProp handle; any other
	 * key gets NOT_SUPPORTED or null from them.
	 */
	public static final Set<Object> CAD_GEOM_PROPS = Sets.fromArrayHS(
			EvdatorData.MATERIAL, EvdatorData.COLOR, EvdatorData.OPACITY);

	/**
	 * Each component lies in [-0.5, 0.5). The loop retries only when both are exactly zero, so the
	 * result is never the zero vector. It is not normalised, so its length can reach about 0.707.
	 */
	public static Vector2d randomVec(Random rand) {
		double x = 0, y = 0;
		while (x == 0 && y == 0) {
			x = rand.nextDouble() - 0.5;
			y = rand.nextDouble() - 0.5;
		}
		return new Vector2d(x, y);
	}

	/**
	 * Starts from the parameter midpoint of the first boundary curve, which lies on the boundary.
	 * It casts up to 10 random lines through that point, trims each line to the polygon with
	 * Inter2D, and returns the midpoint of the first interval longer than tol. The seeded Random
	 * makes the result repeatable. It returns null for an empty polygon, and falls back to the
	 * boundary start point if every interval is degenerate.
	 */
	public static Point2d findPointInPoly(List<? extends IParametric2D> poly, double tol) {
		if (poly.isEmpty()) {
			return null;
		}
		Point2d startPoint = poly.get(0).get(0.5);
		Random rand = new Random(0);
		for (int m=0; m<10; ++m) {
			Vector2d rvec = randomVec(rand);
			List<double[]> trimmed = Inter2D.trimLineToPoly(poly, startPoint, rvec, tol);
			for (double[] seg : trimmed) {
				// Intervals shorter than tol are skipped, such as one where the line only grazes
				// the boundary at the start point.
				if (theUtil.eq(seg[0], seg[1], tol)) {
					continue;
				}
				// For example, an interval {0.0, 0.6} gives midt 0.3, the point at parameter 0.3
				// along rvec from startPoint.
				double midt = (seg[0]+seg[1])*0.5;
				return Util2D.linePoint(startPoint, rvec, midt);
			}
		}
		return startPoint;
	}
	
	/**
	 * The indices are consumed in groups whose size depends on primtype: triples and quadruples
	 * become polygon faces and pairs become edges. The index count must be a multiple of the group
	 * size, or reading past the end throws. Each face plane is computed from that face's own
	 * points. Any other primtype returns false before anything is added.
	 */
	public static boolean addToModel(Model model, int groupid, Mesh mesh) {
		boolean result = true;
		switch (mesh.primtype) {
		case 2:
			for (int m=0; m<mesh.indices.length;) {
				Point3d p1 = mesh.vertices[mesh.indices[m++]];
				Point3d p2 = mesh.vertices[mesh.indices[m++]];
				Point3d p3 = mesh.vertices[mesh.indices[m++]];
				// The non-short-circuit &= still evaluates the right side, so later faces are
				// added even after one fails, and a single failure makes the overall result false.
				result &= model.addPolygonFace(groupid, new Plane3d(true, new Point3d[] {p1,p2,p3}), new Point3d[] {p1,p2,p3});
			}
			break;
		case 3:
			for (int m=0; m<mesh.indices.length;) {
				Point3d p1 = mesh.vertices[mesh.indices[m++]];
				Point3d p2 = mesh.vertices[mesh.indices[m++]];
				Point3d p3 = mesh.vertices[mesh.indices[m++]];
				Point3d p4 = mesh.vertices[mesh.indices[m++]];
				result &= model.addPolygonFace(groupid, new Plane3d(true, new Point3d[] {p1,p2,p3,p4}), new Point3d[] {p1,p2,p3,p4});
			}
			break;
		case 1:
			for (int m=0; m<mesh.indices.length;) {
				Point3d p1 = mesh.vertices[mesh.indices[m++]];
				Point3d p2 = mesh.vertices[mesh.indices[m++]];
				// The result of addEdge is not checked, so edge groups never make the method
				// return false.
				model.addEdge(groupid, new LineSeg3D(p1,p2));
			}
			break;
		default : return false;
		}
		return result;
	}

	public static boolean addFaceToModel(Model model, int groupid, Plane3d plane, Collection<? extends IParametric3D> boundary) {
		return model.addFace(groupid, plane, boundary);
	}

	public static boolean addFaceToModel(IFace face, Model model, int groupid, double edgeError, double faceError) {
		return addFaceToModel(face, true, model, groupid, edgeError, faceError);
	}

	/**
	 * Triangles and other planar faces keep their exact vertices. Any other face is triangulated
	 * at faceError. Polygon loops come from toPoly(edgeError), and consecutive equal points are
	 * dropped so that no zero-length edge is added.
	 */
	public static boolean addFaceToModel(IFace face, boolean ccw, Model model, int groupid, double edgeError, double faceError) {
		if (face instanceof Triangle) {
			Triangle tri = (Triangle) face;
			Plane3d plane = new Plane3d(ccw, new Point3d[] {tri.p1,tri.p2,tri.p3});
			if (ccw) {
				return model.addPolygonFace(groupid, plane, new Point3d[] {tri.p1,tri.p2,tri.p3});
			}
			else {
				// The plane is still built from the original order with the ccw flag, while the
				// vertex order is reversed.
				return model.addPolygonFace(groupid, plane, new Point3d[] {tri.p3,tri.p2,tri.p1});
			}
		}
		else if (face instanceof IPlanarFace) {
			IPolygon poly = ((IPlanarFace) face).toPoly(edgeError);
			Plane3d plane = poly.getPlane(ccw);
			Point3d[][] loops = PolyUtil.getLoops(poly, false);
			List<LineSeg3D> curves = new ArrayList<>();
			for (Point3d[] loop : loops) {
				if (loop.length == 0) {
					continue;
				}
				if (ccw) {
					for (int m=0; m<loop.length; ++m) {
						Point3d p1 = loop[m];
						Point3d p2 = loop[(m+1)%loop.length];
						if (!p1.equals(p2)) {
							curves.add(new LineSeg3D(p1, p2));
						}
					}
				}
				else {
					// The reversed walk starts at loop[0] and goes down the array. For [A,B,C] it
					// yields A→C, C→B and B→A, while the ccw branch yields A→B, B→C and C→A.
					Point3d p1 = loop[0];
					for (int m=loop.length-1; m>=0; --m) {
						Point3d p2 = loop[m];
						if (!p1.equals(p2)) {
							curves.add(new LineSeg3D(p1, p2));
						}
						p1 = p2;
					}
				}
			}
			return model.addFace(groupid, plane, curves);
		}
		else {
			boolean result=true;
			Pair<Mesh, Boolean> triResult = face.triangulate(faceError, ccw);
			Mesh triangles = triResult.v1;
			// The triangulator reports whether its triangles came out counter-clockwise, which may
			// differ from the ccw that was asked for.
			boolean tccw = triResult.v2;
			TriFunction<Point3d, Point3d, Point3d, Boolean> addTri;
			if (tccw) {
				addTri = (p1, p2, p3) -> {
					Plane3d plane = new Plane3d(true, new Point3d[] {p1,p2,p3});
					return model.addPolygonFace(groupid, plane, new Point3d[] {p1,p2,p3});
				};
			}
			else {
				// The lambda parameters are declared in reverse, so apply(a,b,c) builds the face
				// from {c,b,a}. This flips the winding of each triangle.
				addTri = (p3, p2, p1) -> {
					Plane3d plane = new Plane3d(true, new Point3d[] {p1,p2,p3});
					return model.addPolygonFace(groupid, plane, new Point3d[] {p1,p2,p3});
				};
			}
			for (int m=0; m<triangles.indices.length;) {
				Point3d p1 = triangles.vertices[triangles.indices[m++]];
				Point3d p2 = triangles.vertices[triangles.indices[m++]];
				Point3d p3 = triangles.vertices[triangles.indices[m++]];
				result &= addTri.apply(p1, p2, p3);
			}

			return result;
		}
	}

	public static void addCurveToModel(ICurve curve, Model model, int groupid, double edgeError) {
		if (curve instanceof LineSeg) {
			LineSeg ls = (LineSeg) curve;
			model.addEdge(groupid, new LineSeg3D(ls.p1, ls.p2));
		}
		else {
			// Non-line curves are flattened to segments at edgeError, and their indices are read
			// in pairs.
			Mesh mesh = curve.getSegments(edgeError);
			for (int m=0; m<mesh.indices.length;) {
				Point3d p1 = mesh.vertices[mesh.indices[m++]];
				Point3d p2 = mesh.vertices[mesh.indices[m++]];
				model.addEdge(groupid, new LineSeg3D(p1,p2));
			}
		}
	}

	/**
	 * A null groupid takes faces from every group. A face whose loops all have fewer than three
	 * edges yields no IFace and is skipped.
	 */
	public static List<IFace> extractFaces(Model model, Integer groupid) {
		List<IFace> faces = new ArrayList<>();
		for (Face face : model.getFaces()) {
			if (groupid != null && !face.partOfGroup(groupid)) {
				continue;
			}
			IFace gface = toGeomFace(face);
			if (gface != null) {
				faces.add(gface);
			}
		}
		return faces;
	}

	/**
	 * Each loop becomes a ring of the start vertices of its edge uses, so only vertex positions
	 * survive and any edge curve between them is not kept. Loops with fewer than three edges are
	 * dropped, and null means no loop remained.
	 */
	public static IFace toGeomFace(Face face) {
		List<Point3d[]> loops = new ArrayList<>(face.edgeLoops.size());
		for (FaceLoop loop : face.edgeLoops) {
			if (loop.edges.size() < 3) {
				continue;
			}
			Point3d[] points = new Point3d[loop.edges.size()];
			for (int m=0; m<loop.edges.size(); ++m) {
				EdgeUse eu = loop.edges.get(m);
				points[m] = eu.v1().loc;
			}
			loops.add(points);
		}
		if (loops.isEmpty()) {
			return null;
		}
		else {
			return PolyUtil.newPoly(loops.toArray(new Point3d[loops.size()][]));
		}
	}

	public static ICurve toGeomCurve(EdgeUse eu) {
		return toGeomCurve(eu.curve());
	}
	
	/**
	 * Only linear curves convert, into a segment from parameter 0 to 1. Others trip the assertion
	 * when assertions are enabled and otherwise return null.
	 */
	public static ICurve toGeomCurve(IParametric3D curve) {
		if (curve.isLinear()) {
			return new LineSeg(curve.get(0), curve.get(1));
		}
		else {
			assert false;
			return null;
		}
	}

	/**
	 * The transform and the orientation repair both act on the clone, so the caller's model is
	 * left unchanged.
	 */
	public static Model transform(Model model, ITransform xform, Matrix4d matrix) {
		Model mclone = model.clone();
		mclone.transform(xform, matrix);
		RoomUtil.ensureProperFaceOrient(mclone);
		return mclone;
	}

	/**
	 * A polygon passes through as a one-element list, and any other face is split into triangles
	 * at the given error.
	 */
	public static List<? extends IPolygon> toPolys(IFace face, double error) {
		if (face instanceof IPolygon) {
			return Arrays.asList((IPolygon) face);
		}
		else {
			return melvotra.geometry.objs.GeomUtil.convertToTriangles(error, face);
		}
	}

	public static Area toArea(Face face) {
		return toArea(face, face.plane);
	}
	
	/**
	 * Each edge is projected into projPlane's local 2D frame, and each loop becomes one subpath.
	 * The even-odd rule turns nested loops into holes whatever their direction.
	 */
	public static Area toArea(Face face, Plane3d projPlane) {
		Matrix4d wlXform = Util.getWorldToLocalXform(projPlane);
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for (FaceLoop loop : face.edgeLoops) {
			List<IParametric2D> subPath = new ArrayList<>();
			for (EdgeUse eu : loop.edges) {
				subPath.add(eu.curve().projectToPlane(projPlane, wlXform));
			}
			ShapeUtil.appendAsSubPath(path, subPath);
		}
		return new Area(path);
	}

	/**
	 * A zero vector stays zero even when normalize is set, because scaling happens only for a
	 * positive squared length.
	 */
	public static Vector3d to3d(Vector2d v, boolean normalize) {
		Vector3d result = new Vector3d(v.x, v.y, 0);
		if (normalize) {
			double lsq = result.lengthSquared();
			if (lsq > 0) {
				result.scale(1.0/Math.sqrt(lsq));
			}
		}
		return result;
	}

	/**
	 * Drops z and normalises only the xy part, so (0,0,5) with normalize gives (0,0).
	 */
	public static Vector2d to2d(Vector3d v, boolean normalize) {
		Vector2d result = new Vector2d(v.x, v.y);
		if (normalize) {
			double lsq = result.lengthSquared();
			if (lsq > 0) {
				result.scale(1.0/Math.sqrt(lsq));
			}
		}
		return result;
	}
	
	/**
	 * Keeps the result nearest to loc by squared distance; on equal distance the first one
	 * reported wins. The one-element arrays let the lambda update the running best. Returns null
	 * when no room is found.
	 */
	public static FindResult findRoom(EvdatorData md, Point3d loc, int options, Runnable validateProgress) {
		FindResult[] closestResult = new FindResult[1];
		double[] closestDistSq = new double[] {Double.MAX_VALUE};
		findRooms(md, loc, options, validateProgress, (FindResult isect) ->  {
			double distsq = isect.p.distanceSquared(loc);
			if (distsq < closestDistSq[0]) {
				closestDistSq[0] = distsq;
				closestResult[0] = isect;
			}
		});
		return closestResult[0];
	}

	/**
	 * Works in two phases. The locator first selects rooms that pass the point test with tolerance
	 * 1e-6. Each room's pick geometry is then searched face by face. Non-polygon faces are
	 * triangulated at error 0, and loc is projected onto each polygon. The consumer gets at most
	 * one result per matching face, so one room may produce several results.
	 */
	public static void findRooms(EvdatorData md, Point3d loc, int options, Runnable validateProgress, Consumer<FindResult> result) {
		final double tol = 1.0e-6;
		PointGeomFinder<ISchematicRoom> finder = new PointGeomFinder<>(loc, tol, ISchematicRoom.class);
		md.geomLocation.getLocator().find(finder.test, finder.result, options);
		for (Map.Entry<ISchematicRoom,IsectInfo> entry : finder.getResults().entrySet()) {
			ISchematicRoom room = entry.getKey();
			DisplayGeom pickGeom = room.getPickGeom(IMerlinGeomSrc.NO_DISP_PROPS, validateProgress);
			pickGeom.node.find(finder.test, (IGeomNode.FoundPrimitive fprim, Containment ctmt) -> {
				if (!(fprim.prim instanceof IFace)) {
					return;
				}
				IFace face = (IFace) fprim.prim;
				// A cheap bounding-box check rejects faces before any projection work.
				if (!finder.test.test(face.getBoundingBox(new AABox())).positive) {
					return;
				}
				// Starting at tol squared (1e-12) means only a projection closer than 1e-6 is
				// accepted, and each accepted one tightens the bound further.
				double minDistSq = tol*tol;
				FindResult nearest = null;
				for (IPolygon poly : getPolys(face,0)) {
					Point3d nearp = poly.project(loc);
					double distsq = nearp.distanceSquared(loc);
					if (distsq < minDistSq) {
						// The projected point must classify as on or inside the polygon, which
						// rejects hits on the plane outside the face.
						if (poly.classify(nearp, 1.0e-6).positive) {
							minDistSq = distsq;
							nearest = new FindResult(room, poly.getNormal(true), nearp, fprim.elements);
						}
					}
				}
				if (nearest != null) {
					result.accept(nearest);
				}
			});
		}
	}
		
	public static FindResult findRoom(EvdatorData md, Point3d rayBegin, Point3d rayEnd, int options, BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter) {
		return findRoom(md, () -> {}, rayBegin, rayEnd, options, roomFilter);
	}
	
	/**
	 * Returns the first of the equally nearest hits, which is the first one reported among ties,
	 * or null when there is none.
	 */
	public static FindResult findRoom(EvdatorData md, Runnable validateProgress, Point3d rayBegin, Point3d rayEnd, int options, BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter) {
		Collection<FindResult> result = findRooms(md, validateProgress, rayBegin, rayEnd, options, roomFilter);
		return result.isEmpty() ? null : result.iterator().next();
	}

	/**
	 * The direction is Util3D.vector(rayBegin, rayEnd), left unnormalised, and maxT 1 limits the
	 * search to one length of it.
	 */
	public static Collection<FindResult> findRooms(EvdatorData md, Runnable validateProgress, Point3d rayBegin, Point3d rayEnd, int options, BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter) {
		Vector3d dir = Util3D.vector(rayBegin, rayEnd);
		return findRooms(md, validateProgress, rayBegin, dir, 1, options, roomFilter);
	}

	/**
	 * The tolerance argument is passed on unchanged as maxT.
	 */
	public static Collection<FindResult> findRooms(EvdatorData md, Runnable validateProgress, Point3d rayBegin, Point3d rayEnd, double tolerance, int options, BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter) {
		Vector3d dir = Util3D.vector(rayBegin, rayEnd);
		return findRooms(md, validateProgress, rayBegin, dir, tolerance, options, roomFilter);
	}

	public static Collection<FindResult> findRooms(EvdatorData md, Runnable validateProgress, Point3d rayBegin, Vector3d rayDir, double maxT, int options, BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter) {
		ITest test;
		// A zero direction or zero maxT gives no ray, so a point box test is used instead.
		if (rayDir.lengthSquared() == 0 || maxT == 0) {
			test = new AABoxTest(new AABox(rayBegin), 1.0e-6);
		}
		else {
			test = new RayAABoxTest(rayBegin, rayDir, maxT, 1.0e-6);
		}
		Collection<ISchematicRoom> rooms = md.geomLocation.getLocator().find(test, ISchematicRoom.class, Predicates.alwaysTrue(), options);
		// Returning early skips the per-room picking when the locator finds no candidate.
		if (rooms.isEmpty()) {
			return Collections.emptyList();
		}
		return findRoomIsects(rooms, validateProgress, rayBegin, rayDir, maxT, roomFilter);
	}
	
	/**
	 * Collects every face hit tied for the smallest squared distance from the ray origin, with
	 * ties compared within 1e-12. For example, hits at 4.0, 4.0 and then 1.0 leave only the last
	 * one. On the ray path the direction is normalised and maxT is multiplied by the old length,
	 * so the far end stays put: a direction of length 5 with maxT 1 becomes a unit direction with
	 * maxT 5.
	 */
	public static Collection<FindResult> findRoomIsects(Collection<? extends ISchematicRoom> rooms, Runnable validateProgress, Point3d rayBegin, Vector3d rayDir, double maxT, BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter) {
		ITest test;
		if (rayDir.lengthSquared() == 0 || maxT == 0) {
			//no usable ray: probe straight down through the point over a short span
			test = new AABoxTest(new AABox(rayBegin), 1.0e-6);
			double tol = 1.0e-6;
			// Copied before the z shift so the caller's point is not changed.
			rayBegin = new Point3d(rayBegin);
			rayBegin.z += tol;
			rayDir = GeomConstants.VEC3D_ZNEG;
			maxT = 2*tol;
		}
		else {
			test = new RayAABoxTest(rayBegin, rayDir, maxT, 1.0e-6);
			// Copied before normalising so the caller's vector is not changed.
			rayDir = new Vector3d(rayDir);
			double rayLen = Util3D.safeNormalize(rayDir, 0);
			maxT *= rayLen;
		}

		List<FindResult> closestResult = new ArrayList<>();
		double[] closestDistSq = new double[] {Double.MAX_VALUE};
		
		// Holds the possibly shifted start in a variable the anonymous collector can use, since
		// rayBegin is reassigned above. Distances are measured from this point.
		Point3d rayOrigin = rayBegin;
		
		IIsectCollector isectCollector = new IIsectCollector() {
			@Override
			public void validate() throws CancellationException {
				validateProgress.run();
			}
			@Override
			public void addNonFace(Object container_obj, Point3d p, GeomType geomType, int primIx, IPrimElements loc) {
			}
			@Override
			public void addInfinite(Object container_obj, Point3d p, GeomType geomType, IPrimitive loc) {
			}
			@Override
			public void addFace(Object container_obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimElements faceElements, IPrimProps faceProps) {
				// Hits that supply no normal are ignored, because FindResult needs one.
				if (getNormal == null) {
					return;
				}
				validateProgress.run();
				// The cast relies on the DefaultFilter below, which limits hits to ISchematicRoom
				// faces.
				ISchematicRoom room = (ISchematicRoom) container_obj;
				// A face with no component element passes null to the filter.
				if (!roomFilter.test(room, faceElements.getElement(ISchematicRoom.COMPONENT_ELEMENT).orElse(null))) {
					return;
				}
				double distSq = p.distanceSquared(rayOrigin);
				int compare = theUtil.compare(distSq, closestDistSq[0], 1e-12);
				// A strictly closer hit discards the earlier ties. An equal hit also reaches the
				// add below, so it joins the list.
				if (compare < 0) {
					closestResult.clear();
					closestDistSq[0] = distSq;
				}
				if (compare <= 0) {
					closestResult.add(new FindResult(room, getNormal.get(), p, faceElements));
				}
			}
		};
		IIsectFilter isectFilter = new DefaultFilter(ISchematicRoom.class, GeomType.FACE);
		for (ISchematicRoom room : rooms) {
			// validateProgress runs before each room and each accepted face hit, so a callback
			// that throws stops the whole search.
			validateProgress.run();
			room.pickPoints(isectCollector, isectFilter, rayBegin, rayDir, maxT, test);
		}
		return closestResult;
	}

	/**
	 * Records one hit: the room, the normal of the hit face, the hit point and the primitive
	 * elements, from which the wall and the face plane are derived on demand.
	 */
	public static class FindResult {
		public final ISchematicRoom room;
		public final Vector3d faceNormal;
		public final Point3d p;
		public final IPrimElements elements;
		public FindResult(ISchematicRoom room, Vector3d faceNormal, Point3d p, IPrimElements elements) {
			this.room = room;
			this.faceNormal = faceNormal;
			this.p = p;
			this.elements = elements;
		}
		
		public Optional<ISchematicRoom.IWallComponent> getWall() {
			return RoomUtil.getWall(elements);
		}

		public Plane3d getPlane() {
			return new Plane3d(faceNormal, p);
		}
	}

	/**
	 * Polygons pass through as a singleton, and other faces are triangulated at faceError.
	 */
	private static Collection<? extends IPolygon> getPolys(IFace face, double faceError) {
		if (face instanceof IPolygon) {
			return Collections.singleton((IPolygon) face);
		}
		return melvotra.geometry.objs.GeomUtil.getTriangles(faceError, face);
	}

	/**
	 * Each branch walks the primitives one uniform-property run at a time, stepping by
	 * getUniformCount. That count must be at least 1, or the loop never advances. Material returns
	 * one entry per primitive: with 5 primitives in runs of 2 and 3, slots 0-1 and 2-4 are filled
	 * with each run's material.
	 */
	public static Object getCadGeomProp(IGeomNode geom, IPropsSrc propsSrc, Object property) {
		if (property == EvdatorData.MATERIAL) {
			int numPrims = geom.getNumPrims(7);
			IMaterial[] mats = new IMaterial[numPrims];
			int offset=0, ucount;
			while (offset<numPrims) {
				IMaterial pmat = propsSrc.get(offset).getMaterial();
				ucount = propsSrc.getUniformCount(offset, numPrims-offset);
				Arrays.fill(mats, offset, offset+ucount, pmat);
				offset += ucount;
			}
			return mats;
		}
		else if (property == EvdatorData.COLOR) {
			int numPrims = geom.getNumPrims(7);
			if (numPrims==0) {
				return Color.WHITE;
			}
			int offset=0, ucount;
			Color c = null;
			while (offset<numPrims) {
				Color pc = propsSrc.get(offset).getColor();
				// Alpha is forced to 255, so primitives that differ only in opacity still count as
				// one colour.
				pc = new Color(pc.getRed(), pc.getGreen(), pc.getBlue(), 255);
				if (c==null) {
					c = pc;
				}
				else if (!c.equals(pc)) {
					// At the first differing run it stops and returns the first colour, wrapped
					// together with the props source so that setCadGeomProp can recognise an
					// unedited mixed value.
					return new NonUniformColor(c, propsSrc);
				}
				ucount = propsSrc.getUniformCount(offset, numPrims-offset);
				offset += ucount;
			}
			return c;
		}
		else if (property == EvdatorData.OPACITY) {
			int numPrims = geom.getNumPrims(7);
			if (numPrims==0) {
				return new Opacity(0);
			}
			int offset=0, ucount;
			Float alpha = null;
			while (offset<numPrims) {
				Color c = propsSrc.get(offset).getColor();
				float pAlpha = (float) c.getAlpha()/255f;
				if (alpha==null) {
					alpha = Float.valueOf(pAlpha);
				}
				else if (!theUtil.eq(alpha.floatValue(), pAlpha, 0.0)) {
					return new NonUniformOpacity(propsSrc);
				}
				ucount = propsSrc.getUniformCount(offset, numPrims-offset);
				offset += ucount;
			}
			// alpha is non-null here, because numPrims > 0 makes the loop run at least once.
			return new Opacity(alpha.floatValue());
		}
		else {
			return ICompElement.NOT_SUPPORTED;
		}
	}
	
	/**
	 * Material accepts either one material for every primitive or exactly one per primitive, which
	 * the assertion checks. Props are replaced only where the value actually changes. A
	 * NonUniformColor or NonUniformOpacity value restores the original props source unchanged. Any
	 * key outside CAD_GEOM_PROPS returns null.
	 */
	public static DisplayGeom setCadGeomProp(IGeomNode geom, IPropsSrc propsSrc, Object property, Object value) {
		if (property == EvdatorData.MATERIAL) {
			IMaterial[] mats = (IMaterial[]) value;
			PropsBuilder propsBuilder = new PropsBuilder();
			int numPrims = mats.length!=1 ? mats.length : geom.getNumPrims(7);
			assert numPrims==geom.getNumPrims(7);
			int offset=0, ucount;
			while (offset<numPrims) {
				IPrimProps pprops = propsSrc.get(offset);
				ucount = propsSrc.getUniformCount(offset, numPrims-offset);
				if (mats.length == 1) {
					if (pprops.getMaterial()!=mats[0]) {
						pprops = pprops.setMaterial(mats[0]);
					}
					propsBuilder.add(pprops, ucount);
				}
				else {
					// With per-primitive materials a uniform run can no longer stay whole, so it
					// is expanded into one entry per primitive.
					int end = offset+ucount;
					for (int m=offset; m<end; ++m) {
						IPrimProps newPProps = pprops.getMaterial()!=mats[m] ? pprops.setMaterial(mats[m]) : pprops;
						propsBuilder.add(newPProps);
					}
				}
				offset += ucount;
			}
			assert propsBuilder.size() == numPrims;
			return new DisplayGeom(geom, propsBuilder.finalizeProps());
		}
		else if (property == EvdatorData.COLOR) {
			Color c = (Color) value;
			if (c instanceof NonUniformColor) {
				return new DisplayGeom(geom, ((NonUniformColor) c).originalProps);
			}
			PropsBuilder props = new PropsBuilder();
			int numPrims = geom.getNumPrims(7);
			int offset=0, uniformCount;
			while (offset<numPrims) {
				IPrimProps pprops = propsSrc.get(offset);
				uniformCount = propsSrc.getUniformCount(offset, numPrims-offset);
				final Color oldColor = pprops.getColor();
				final int alpha = oldColor.getAlpha();
				// A null colour becomes white. The existing alpha of each run is kept, so setting
				// colour never changes opacity.
				final Color newColor = c==null ? new Color(255,255,255,alpha) : new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
				if (!newColor.equals(oldColor)) {
					pprops = pprops.setColor(ColorPool.get(newColor));
				}
				props.add(pprops, uniformCount);
				offset += uniformCount;
			}
			return new DisplayGeom(geom, props.finalizeProps());
		}
		else if (property == EvdatorData.OPACITY) {
			if (value instanceof NonUniformOpacity) {
				return new DisplayGeom(geom, ((NonUniformOpacity) value).originalProps);
			}
			final float val = ((IOpacity) value).getValue();
			// The cast truncates, so 0.5 gives 127 and 1.0 gives 255.
			final int alpha = (int) (val*255f);
			PropsBuilder props = new PropsBuilder();
			int numPrims = geom.getNumPrims(7);
			int offset=0, uniformCount;
			while (offset<numPrims) {
				IPrimProps pprops = propsSrc.get(offset);
				uniformCount = propsSrc.getUniformCount(offset, numPrims-offset);
				Color c = pprops.getColor();
				if (alpha!=c.getAlpha()) {
					c = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
					pprops = pprops.setColor(ColorPool.get(c));
				}
				props.add(pprops, uniformCount);
				offset += uniformCount;
			}
			return new DisplayGeom(geom, props.finalizeProps());
		}
		else {
			return null;
		}
	}

	/**
	 * Adds the per-primitive material list, one entry per primitive so repeats are possible, to
	 * deps under DLink.WEAK.
	 */
	public static void takeDepSnapshotCadGeom(DepList deps, IGeomNode node, IPropsSrc props) {
		IMaterial[] mats = (IMaterial[]) getCadGeomProp(node, props, EvdatorData.MATERIAL);
		deps.add(DLink.WEAK, Arrays.asList(mats));
	}

	/**
	 * Handles only material dependencies, compared by identity. Every primitive using old gets
	 * replacement, and the rebuilt display geometry is returned. Any other kind of dependency
	 * returns null.
	 */
	public static DisplayGeom replaceDependency(EvdatorData md, Object old, Object replacement, IGeomNode node, IPropsSrc props) {
		if (old instanceof IMaterial) {
			IMaterial[] mats = (IMaterial[]) getCadGeomProp(node, props, EvdatorData.MATERIAL);
			//clone array to avoid corrupting existing state
			mats = Arrays.copyOf(mats, mats.length);
			final IMaterial replMat = (IMaterial) replacement;
			// Arrays.asList writes through to the copied array, so replaceAll changes mats itself.
			Arrays.asList(mats).replaceAll((m) -> (m==old ? replMat : m));
			return setCadGeomProp(node, props, EvdatorData.MATERIAL, mats);
		}

		return null;
	}

	/**
	 * A planar coordinate mapper around the origin, used as the fallback UV source whenever
	 * texture coordinates are required.
	 */
	public static final IElemSource<Point2d> DEFUV = TexMappers.newPlanarCoordMapper(new Point3d(0, 0, 0));

	public static IGeomNode finalizeTexCoords(IGeomNode geom, IPropsSrc props) { 
		int numPrims = geom.getNumPrims(7);
		// Texture coordinates are needed only if some primitive's non-null material has a texture.
		final boolean needsTexCoords = IntStream.range(0, numPrims)
			.mapToObj((i) -> props.get(i).getMaterial())
			.filter((m) -> m!=null)
			.anyMatch((m) -> m.getAttributes().hasTexture());
		return finalizeTexCoords(geom, needsTexCoords);
	}
	
	public static IGeomNode finalizeTexCoords(IGeomNode geom, IMaterial mat) {
		return finalizeTexCoords(geom, mat!=null && mat.getAttributes().hasTexture());
	}

	/**
	 * When no coordinates are needed, the geometry is returned unchanged. Otherwise UV sets marked
	 * NO_UV are swapped for DEFUV before the default is applied, and existing mappings are kept.
	 */
	public static IGeomNode finalizeTexCoords(IGeomNode geom, boolean needsTexCoords) {
		if (!needsTexCoords) {
			return geom;
		}
		geom = geom.applyUVElements((String uvset, Integer ix, IElemSource oldEl) -> oldEl==Elements.NO_UV ? DEFUV : oldEl);
		geom = geom.applyDefaultUVElements(DEFUV);
		return geom;
	}

	/**
	 * A Color subclass used as a marker: it carries the first run's colour for display and the
	 * original props so a mixed colour can be written back untouched. Any plain Color loses the
	 * marker.
	 */
	private static class NonUniformColor extends Color {
		private static final long serialVersionUID = -4143879041991746149L;
		public final IPropsSrc originalProps;
		public NonUniformColor(Color subColor, IPropsSrc originalProps) {
			super(subColor.getRed(), subColor.getGreen(), subColor.getBlue(), subColor.getAlpha());
			this.originalProps = originalProps;
		}
	}

	private static class NonUniformOpacity implements IOpacity {
		public final IPropsSrc originalProps;
		public NonUniformOpacity(IPropsSrc originalProps) {
			this.originalProps = originalProps;
		}
		@Override
		public float getValue() {
			return (float) originalProps.get(0).getColor().getAlpha()/255f;
		}
	}

	/**
	 * Groups a circle outline, an optional filled area, a centre point and any extra geometry, all
	 * lying on a room face with the given normal. The fields fix the shape, so every edit goes
	 * through getConstructedTransform or constructTransformedGeom to build a new instance.
	 */
	public static abstract class ACircleGeometry extends GeomGroup {
		private static final long serialVersionUID = 6462995199370786383L;

		public final ISchematicRoom room;
		public final Vector3d normal;
		public final Point3d location;
		public final double radius;

		public ACircleGeometry(ISchematicRoom room, Vector3d normal, Point3d location, double radius, IGeom... additionalGeoms) {
			this(room, normal, location, radius, true, additionalGeoms);
		}

		public ACircleGeometry(ISchematicRoom room, Vector3d normal, Point3d location, double radius, boolean solid, IGeom... additionalGeoms) {
			super(generateGeoms(location, radius, normal, solid, additionalGeoms));
			this.room = room;
			this.location = location;
			this.normal = normal;
			this.radius = radius;
		}

		/**
		 * The order is outline, filled area when solid, centre point, then the extra geometry.
		 */
		private static List<IGeom> generateGeoms(Point3d location, double radius, Vector3d normal, boolean solid, IGeom... additionalGeom) {
			List<IGeom> geoms = new ArrayList<>();
			final ShapeGeom cgeom = generateCircle(location, radius, normal);
			geoms.add(cgeom);
			if (solid) {
				Area area = new Area(cgeom.shape);
				ShapeGeom ageom = new ShapeGeom(area, cgeom.lwXform);
				geoms.add(ageom);
			}
			Point pgeom = new Point(location);
			geoms.add(pgeom);
			geoms.addAll(Arrays.asList(additionalGeom));
			return geoms;
		}

		/**
		 * The circle is built in the local frame of a plane through the origin with the given
		 * normal and then translated. Matrix4d.mul right-multiplies, so the local-to-world
		 * rotation is applied to points before the translation.
		 */
		public static ShapeGeom generateCircle(Point3d location, double arriveRadius, Vector3d normal) {
			Plane3d plane = new Plane3d(normal, new Point3d(0, 0, 0));
			Ellipse2D.Double circle = ShapeUtil.newCircle(arriveRadius);
			Matrix4d xform = Util.translateMat(location.x, location.y, location.z);
			xform.mul(Util.getLocalToWorldXform(plane));
			return new ShapeGeom(circle, xform);
		}

		/**
		 * Same placement as generateCircle, but produces a full circular arc shape instead of an
		 * ellipse.
		 */
		public static ShapeGeom generateOutline(Point3d location, double arriveRadius, Vector3d normal) {
			Plane3d plane = new Plane3d(normal, new Point3d(0, 0, 0));
			Arc2D.Double circle =  ShapeUtil.newCircularArc(0, 0, arriveRadius, 0, 2*Math.PI, true);
			Matrix4d xform = Util.translateMat(location.x, location.y, location.z);
			xform.mul(Util.getLocalToWorldXform(plane));
			return new ShapeGeom(circle, xform);
		}

		/**
		 * The new radius is the length of the transformed (radius,0,0) vector, so a uniform scale
		 * of 2 turns radius 3 into 6. The room is then looked up again at the moved centre, and
		 * the result, possibly null, is passed to the subclass.
		 */
		@Override
		public IGeom transform(TransformInfo ti, int options) {
			if (ti.isIdentity()) {
				return this;
			}
			Matrix4d xform = ti.getMatrix();
			Vector3d scaleVec = Util3D.xform(xform, new Vector3d(radius, 0, 0));
			double newRadius = scaleVec.length();
			Point3d newLoc = Util3D.xform(xform, location);
			FindResult result = findRoom(EvdatorApp.getApp().getData(), newLoc, 1, () -> {});
			return constructTransformedGeom(result, newLoc, newRadius);
		}

		protected abstract IGeom constructTransformedGeom(FindResult result, Point3d loc, double radius);

		public abstract void generateManipHandles(Consumer<? super IHandle> handles);

		public abstract ACircleGeometry getConstructedTransform(ISchematicRoom room, Vector3d normal, Point3d location, double radius);
	}

	/**
	 * Drags the circle's radius within its own plane. equals treats every RadiusHandle as equal,
	 * whatever its geometry.
	 */
	public static class RadiusHandle implements IHandle {
		private ACircleGeometry d_geom;
		public RadiusHandle(ACircleGeometry geom) {
			d_geom = geom;
		}
		@Override
		public boolean equals(Object obj) {
			return obj instanceof RadiusHandle;
		}

		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(ACircleGeometry.generateCircle(d_geom.location, d_geom.radius, d_geom.normal));
		}

		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		/**
		 * The drag is constrained to the circle's plane through its centre.
		 */
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return new PlanarConstraint(new Plane3d(d_geom.normal, d_geom.location));
		}

		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
		}

		/**
		 * The radius becomes the distance from the centre: dragging to (3,4,0) with centre (0,0,0)
		 * gives 5. The handle then holds the new geometry, which end returns.
		 */
		@Override
		public ACircleGeometry modify(Point3d newLoc) {
			double newRadius = newLoc.distance(d_geom.location);
			d_geom = d_geom.getConstructedTransform(d_geom.room, d_geom.normal, d_geom.location, newRadius);
			return d_geom;
		}

		@Override
		public ACircleGeometry end() {
			return d_geom;
		}
	}

	/**
	 * Moves the circle to a picked room face. It draws either just the centre point or the whole
	 * geometry. equals treats every LocationHandle as equal.
	 */
	public static class LocationHandle implements IHandle {

		public static enum GEOM_TYPE {POINT, AREA}
		private ACircleGeometry d_geom;
		private final GEOM_TYPE d_geomType;

		public LocationHandle(ACircleGeometry geom) {
			this(geom, GEOM_TYPE.POINT);
		}

		public LocationHandle(ACircleGeometry geom, GEOM_TYPE type) {
			d_geom = geom;
			d_geomType = type;
		}
		@Override
		public boolean equals(Object obj) {
			return obj instanceof LocationHandle;
		}

		public IGeomNode getGeom() {
			if(d_geomType.equals(GEOM_TYPE.POINT)) {
				return GeomNodeUtil.newNode(new Point(d_geom.location));
			}else if(d_geomType.equals(GEOM_TYPE.AREA)){
				return GeomNodeUtil.newNode(d_geom);
			}else {
				assert(false);
				return null;
			}
		}

		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			// Picking is limited to room faces, using two-pass filtered snapping.
			return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(ISchematicRoom.class, GeomType.FACE));
		}

		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return null;
		}

		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
		}

		@Override
		public ACircleGeometry modify(Point3d newLoc) throws ManipException {
			// If no room lies under the point, ManipException is thrown and the current geometry
			// stays as it was. Otherwise the circle moves to the hit point and takes the face
			// normal, keeping its radius.
			final FindResult result = findRoom(EvdatorApp.getApp().getData(), newLoc, 0, () -> {});
			if (result==null) {
				throw new ManipException();
			}
			d_geom = d_geom.getConstructedTransform(result.room, result.faceNormal, result.p, d_geom.radius);
			return d_geom;
		}

		@Override
		public ACircleGeometry end() {
			return d_geom;
		}
	}
}
