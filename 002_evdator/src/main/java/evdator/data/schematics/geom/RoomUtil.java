package evdator.data.schematics.geom;

import java.awt.geom.Area;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.AreaUtil;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.NmtUtil;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.search.ITest;
import melvotra.units.UnitDouble;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

import evdator.MerlinPrefs;
import evdator.data.INameGenerator;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;
import evdator.util.BitOptions;

public class RoomUtil {
    
    /**
     * <pre>Cleans up extraneous model elements on a copy of the model. Depending on options,
     * this method performs the following operations:<ul>
     * <li>Remove edges that don't belong to any face, and vertices that don't belong to any edge or face.
     * <li>Merge adjacent coplanar faces with identical groups.
     * <li>Remove edges that belong to only one face, and face vertices that don't belong to any edge.
     * <li>Merge collinear edges.
     * <li>Fix face orientations.</ul></pre>
     * @param original
     * @param options
     * @param inUseEdgeFilter used to identify edges that must not be removed.
     * @return the cleaned model, or original if nothing was changed.
     */
    public static Model cleanup(final Model original,
                                final int options,
                                final Predicate<Edge> inUseEdgeFilter) {
        return cleanup(original, options, inUseEdgeFilter, FORCE_CLEANUP_DEFAULT);
    }
    
    /**
     * These are single-bit flags, so they combine with | and are tested one at a time through
     * BitOptions.
     */
    public static final int CLEANUP_EXTERNAL_EXTRA = 1;
    public static final int CLEANUP_INTERNAL_EXTRA = 2;
    public static final int CLEANUP_ADJ_FACES = 4;
    public static final int CLEANUP_ADJ_EDGES = 8;
    public static final int CLEANUP_FACE_ORIENTS = 16;
    public static final int CLEANUP_ALL = CLEANUP_EXTERNAL_EXTRA | CLEANUP_INTERNAL_EXTRA | CLEANUP_ADJ_FACES | CLEANUP_ADJ_EDGES | CLEANUP_FACE_ORIENTS;
    /**
     * This flag is not part of CLEANUP_ALL and is read only by mergeEdges, where it makes equal
     * group IDs the test for merging instead of equal boundary status.
     */
    public static final int MATCH_ALL_GROUP_IDS = 32;
    
    public static final boolean FORCE_CLEANUP_DEFAULT = false;
    
    /**
     * <pre>Cleans up extraneous model elements on a copy of the model. Depending on options,
     * this method performs the following operations:<ul>
     * <li>Remove edges that don't belong to any face, and vertices that don't belong to any edge or face.
     * <li>Merge adjacent coplanar faces with identical groups.
     * <li>Remove edges that belong to only one face, and face vertices that don't belong to any edge.
     * <li>Merge collinear edges.
     * <li>Fix face orientations.</ul></pre>
     * @param original
     * @param options
     * @param inUseEdgeFilter used to identify edges that must not be removed.
     * @param forceCleanup typically, the preference mesh optimization flag will be evaluated to determine whether or not to perform
     * cleanup. If this param is true, then cleanup will be performed regardless.
     * @return the cleaned model, or original if nothing was changed or cleanup failed.
     */
    public static Model cleanup(final Model original,
                                 final int options,
                                 final Predicate<Edge> inUseEdgeFilter,
                                 final boolean forceCleanup) {
        // With no operation requested, the model is returned before the preference is read.
        if (options == 0) {
            return original;
        }
        boolean optimize = forceCleanup || MerlinPrefs.get(MerlinPrefs.MESH_OPTIMIZATION);
        
        if (!optimize) {
            return original;
        }
        
        try {
            // All work is done on a clone, so a failure partway through never leaves the caller's
            // model half-cleaned.
            final Model model = original.clone();
            
            // Verifies that face loops only reference edges and vertices consistent with the model.
            Runnable checkModel = () -> {
                for (Face face : model.getFaces()) {
                    for (FaceLoop loop : face.edgeLoops) {
                        for (EdgeUse eu : loop.edges) {
                            if (!model.getEdges().contains(eu.edge)) {
                                throw new RuntimeException();
                            }
                        }
                        
                        if (loop.vert != null && loop.vert.face != face) {
                            throw new RuntimeException();
                        }
                    }
                }
            };
            
            BitOptions opts = new BitOptions(options);
            boolean modified = false;
    
            // ========== Remove edges and vertices that aren't connected to any face. ==========
            if (opts.get(CLEANUP_EXTERNAL_EXTRA)) {
                modified |= removeExternalExtraneous(model);
            }
    
            // ==================== Merge adjacent coplanar faces. =====================
            if (opts.get(CLEANUP_ADJ_FACES)) {
                // This runs before removeInternalExtraneous, because merging faces is what can
                // leave edges used by a single face.
                modified |= mergeFaces(model);
            }
            
            // ================= Remove edges used by only one face. ==================
            if (opts.get(CLEANUP_INTERNAL_EXTRA)) {
                modified |= removeInternalExtraneous(model);
            }
            
            // ==== Merge together edges that have zero curvature with an internal node. ======
            if (opts.get(CLEANUP_ADJ_EDGES)) {
                // This runs after edge removal, because removing edges can leave vertices joined
                // to exactly two edges, which is the case mergeEdges looks for.
                modified |= mergeEdges(model, options, inUseEdgeFilter);
            }
            
            // Orientation is fixed last, so it judges the final face set and the final edge uses.
            if (opts.get(CLEANUP_FACE_ORIENTS)) {
                modified |= ensureProperFaceOrient(model);
            }
            
            // The consistency check is skipped when nothing changed, and the caller gets back the
            // same instance.
            if (!modified) {
                return original;
            }
            
            // A failed check throws. The catch below then returns the untouched original instead
            // of the inconsistent copy.
            checkModel.run();
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            return original;
        }
    }
    
    private static boolean removeExternalExtraneous(Model model) {
        // Find and remove edges that dont have faces.
        List<Edge> eRemove = new ArrayList<>();
        // Edges are collected first and deleted afterwards, so the model's edge collection is not
        // changed while it is being iterated.
        for (Edge edge : model.getEdges()) {
            if (edge.faces.isEmpty()) {
                eRemove.add(edge);
            }
        }
        boolean modified = false;
        modified |= !eRemove.isEmpty();
        for (Edge edge : eRemove) {
            model.deleteEdge(edge, true);
        }
        
        // Find and remove vertices that dont have faces or edges.
        List<Vertex> vRemove = new ArrayList<>();
        // This scan runs after the edge deletions, so vertices that only lost their edges in this
        // call are also removed.
        for (Vertex vert : model.getVerts()) {
            if (vert.face == null && vert.edges.isEmpty()) {
                vRemove.add(vert);
            }
        }
        modified |= !vRemove.isEmpty();
        for (Vertex vert : vRemove) {
            model.deleteVertex(vert);
        }
        return modified;
    }
    
    /**
     * Only edges shared by exactly two faces are removed. Edges in group 1 (the boundary group,
     * see isBoundary) are never merged away.
     */
    private static boolean mergeFaces(Model model) {
        boolean modified = false;
        List<Edge> delEdges = new ArrayList<>();
        for (Edge edge : model.getEdges()) {
            if (edge.partOfGroup(1)) {
                continue;
            }
            // Find edges shared by exactly two faces.
            if (edge.faces.size() == 2) {
                Face face1 = edge.faces.get(0),
                        face2 = edge.faces.get(1);
                // Check if identical group IDs.
                if (NmtUtil.equal(face1.groups, face2.groups)) {
                    // Check if the faces are coplanar, in either orientation.
                    if (face1.plane.epsilonEquals(face2.plane, 1e-6) || face1.plane.epsilonEquals(face2.plane.negate(), 1e-6)) {
                        delEdges.add(edge);
                    }
                }
            }
        }
        modified |= !delEdges.isEmpty();
        for (Edge delEdge : delEdges) {
            model.removeEdgeFromFaces(delEdge);
        }
        return modified;
    }
    
    private static boolean removeInternalExtraneous(Model model) {
        boolean modified = false;
        List<Edge> eRemove = new ArrayList<>();
        for (Edge edge : model.getEdges()) {
            if (edge.partOfGroup(1)) {
                continue;
            }
            if (edge.faces.size() == 1) {
                eRemove.add(edge);
            }
        }
        modified |= !eRemove.isEmpty();
        for (Edge edge : eRemove) {
            model.removeEdgeFromFace(edge);
        }
        
        List<Vertex> vRemove = new ArrayList<>();
        for (Vertex vert : model.getVerts()) {
            // Only face-attached vertices are handled here. Free vertices are left to
            // removeExternalExtraneous.
            if (vert.edges.isEmpty() && vert.face != null) {
                vRemove.add(vert);
            }
        }
        modified |= !vRemove.isEmpty();
        for (Vertex vert : vRemove) {
            model.removeVertexFromFace(vert);
        }
        return modified;
    }
    
    private static boolean mergeEdges(Model model, int options, Predicate<Edge> inUseEdgeFilter) {
        boolean modified = false;
        
        // Determine which edges can be safely merged: either identical group IDs, or matching boundary status.
        BiPredicate<Edge, Edge> canMerge;
        // Both flag bits must be set in options, not just the flags value.
        if ((options & MATCH_ALL_GROUP_IDS) == MATCH_ALL_GROUP_IDS) {
            canMerge = (first, second) ->  { return NmtUtil.equal(first.groups, second.groups); };
        } else {
            canMerge = (first, second) -> { return isBoundary(first) == isBoundary(second); };
        }
        
        List<Vertex> delVerts = new ArrayList<>();
        // A vertex qualifies only when it joins exactly two edges whose directions continue
        // straight through it, within 1e-6 on the dot product. Neither edge may be in use
        // according to inUseEdgeFilter, and both must pass canMerge.
        for (Vertex vert : model.getVerts()) {
            if (vert.edges.size() == 2) {
                Edge e1 = vert.edges.get(0);
                Edge e2 = vert.edges.get(1);
                Vector3d tan1 = e1.curve.getTangent(0);
                tan1.normalize();
                Vector3d tan2 = e2.curve.getTangent(0);
                tan2.normalize();
                // Tangents are taken at parameter 0 and negated when the vertex is the edge's v2,
                // so that both point away from the vertex. Example: e1 runs A→vert with tangent
                // (1,0,0), which becomes (-1,0,0); e2 runs vert→B with tangent (1,0,0); the dot
                // product is -1, so the vertex is removed.
                if (vert == e1.v2) {
                    tan1.negate();
                }
                if (vert == e2.v2) {
                    tan2.negate();
                }
                double dot = tan1.dot(tan2);
                if (theUtil.eq(dot, -1, 1e-6) && canMerge.test(e1, e2) && !inUseEdgeFilter.test(e1) && !inUseEdgeFilter.test(e2)) {
                    delVerts.add(vert);
                }
            }
        }
        modified |= !delVerts.isEmpty();
        model.removeVerticesFromEdges(delVerts);
        
        return modified;
    }
    
    /**
     * Adjusts face orientations in the model. Flat faces that point downward are flipped, then faces
     * whose edge orientations are inconsistent with the flat faces they are connected to are flipped.
     * @param model
     * @return true if any faces were adjusted, false otherwise.
     */
    public static boolean ensureProperFaceOrient(Model model) {
        boolean modified = false;
        // Downward flat faces are flipped first, because the pass below treats every flat face as
        // correctly oriented and measures the other faces against them.
        Collection<Face> downFaces = findFlatFacesThatPointDown(model);
        for (Face f : downFaces) {
            f.flipOrient();
            modified = true;
        }
        Collection<Face> invalid = new LinkedHashSet<>();
        findInconsistentFaces(model, invalid, null);
        for (Face f : invalid) {
            f.flipOrient();
            modified = true;
        }
        return modified;
    }
    
    /**
     * Finds flat faces that point downward.
     * @param m
     * @return the collection of faces that may have orientation errors.
     */
    private static Collection<Face> findFlatFacesThatPointDown(Model m) {
        // The shared empty set is immutable. It is replaced with a fresh deque before the first
        // add, and is returned as is when no face points down.
        Collection<Face> downFaces = Collections.EMPTY_SET;
        Vector3d down = new Vector3d(0, 0, -1);
        final double rad89 = 0.7766715171374766;
        for (Face f : m.getFaces()) {
            // Vector3d.angle returns radians, so the comparison is against rad89 as a radian
            // value.
            if (f.plane.getNormal().angle(down) <= rad89) {
                if (downFaces.isEmpty()) {
                    downFaces = new ArrayDeque<>();
                    System.err.println("Downward facing face detected.");
                }
                downFaces.add(f);
            }
        }
        return downFaces;
    }
    
    /**
     * Scans through and detects faces that have outlier edge orients.
     * @param m
     * @param invalid the subset of the model's faces that are found to have a problem, may be null.
     * @param unknown the subset of the model's faces that are not connected to anything, may be null.
     */
    private static void findInconsistentFaces(Model m, Collection<Face> invalid, Collection<Face> unknown) {
        // A face left in unknownFaces at the end could not be reached from any flat seed face
        // through shared edges.
        final Collection<Face> unknownFaces = new LinkedHashSet<>(m.getFaces());
        final Deque<Face> goodFaces = new ArrayDeque<>();
        Collection<Face> invalidFaces = new LinkedHashSet<>();
        Vector3d up = new Vector3d(0, 0, 1),
                down = new Vector3d(0, 0, -1);
        final double rad89 = 0.7766715171374766;
        
        // Search for upward or downward facing faces. 
        for (Face f : unknownFaces) {
            // Flat faces, pointing either up or down, seed the search and are taken as correctly
            // oriented.
            if (f.plane.getNormal().angle(up) <= rad89 || f.plane.getNormal().angle(down) <= rad89) {
                goodFaces.add(f);
            }
        }
        unknownFaces.removeAll(goodFaces);
        Collection<Face> visited = new LinkedHashSet<>(goodFaces);
        Deque<ConnectedFace> toTest = new ArrayDeque<>();
        
        // Enqueue up the initial batch of faces to check.
        for (Face f : goodFaces) {
            visited.add(f);
            Collection<ConnectedFace> neighbors = getNeighborFaces(f, true);
            for (ConnectedFace cf : neighbors) {
                if (!visited.contains(cf.face)) {
                    toTest.add(cf);
                }
            }
        }
        while (!toTest.isEmpty()) {
            ConnectedFace connection = toTest.removeFirst();
            // A face can be queued several times through different edges. Only the first dequeued
            // connection decides its status.
            if (visited.contains(connection.face)) {
                continue;
            }
            EdgeUse fromEdgeUse = connection.fromEdgeUse;
            EdgeUse testEdgeUse = getEdgeUse(connection.face, fromEdgeUse.edge);
            boolean testFaceIsGood;
            // Two consistently oriented faces use their shared edge in opposite directions.
            // Matching directions mean the test face's status is the opposite of the source face's
            // status.
            if (fromEdgeUse.orient != testEdgeUse.orient) {
                testFaceIsGood = connection.fromFaceIsGood;
            } else {
                testFaceIsGood = !connection.fromFaceIsGood;
            }
            unknownFaces.remove(connection.face);
            if (!testFaceIsGood) {
                invalidFaces.add(connection.face);
            }
            visited.add(connection.face);
            // Invalid faces keep propagating with a false status, so their neighbours are judged
            // as if the invalid face had already been flipped.
            Collection<ConnectedFace> neighbors = getNeighborFaces(connection.face, testFaceIsGood);
            for (ConnectedFace cf : neighbors) {
                if (!visited.contains(cf.face)) {
                    toTest.add(cf);
                }
            }
        }
        if (invalid != null) {
            invalid.addAll(invalidFaces);
        }
        if (unknown != null) {
            unknown.addAll(unknownFaces);
        }
    }
    
    /**
     * Returns the set of faces that belong to an edge that also belongs to f.
     * @param f
     * @return 
     */
    private static Collection<ConnectedFace> getNeighborFaces(Face f, boolean fIsGood) {
        // ConnectedFace does not override equals, so a face adjacent across several edges appears
        // once per edge.
        Collection<ConnectedFace> neighbors = new LinkedHashSet<>();
        for (FaceLoop floop : f.edgeLoops) {
            for (EdgeUse eu : floop.edges) {
                for (Face adjFace : eu.edge.faces) {
                    if (((Object) adjFace).equals(f)) {
                        continue;
                    }
                    neighbors.add(new ConnectedFace(fIsGood, eu, adjFace));
                }
            }
        }
        return neighbors;
    }
    
    /**
     * The first use of the edge found in any loop is returned. A face that does not use the edge
     * causes an exception.
     */
    private static EdgeUse getEdgeUse(Face f, Edge e) {
        for (FaceLoop floop : f.edgeLoops) {
            for (EdgeUse eu : floop.edges) {
                if (((Object) eu.edge).equals(e)) {
                    return eu;
                }
            }
        }
        throw new IllegalArgumentException("Face isn't using that edge.");
    }
    
    private final static class ConnectedFace {
        /** Whether the face this connection comes from is considered correctly oriented. */
        public final boolean fromFaceIsGood;
        public final EdgeUse fromEdgeUse;
        public final Face face;
        
        public ConnectedFace(boolean fromFaceIsGood, EdgeUse fromEdgeUse, Face face) {
            this.fromFaceIsGood = fromFaceIsGood;
            this.fromEdgeUse = fromEdgeUse;
            this.face = face;
        }
    }
    
    
    /**
     * Only edges in group 1 (boundary edges) within the test region are returned, converted to
     * geometry curves.
     */
    public static List<? extends ICurve> findBoundaries(ISchematicRoom room, ITest<AABox> test) {
        final Model model = room.getModel();
        List<ICurve> resultEdges = new ArrayList<>();
        for (Edge nearEdge : model.findEdge(test)) {
            if (nearEdge.partOfGroup(1)) {
                resultEdges.add(GeomUtil.toGeomCurve(nearEdge.curve));
            }
        }
        return resultEdges;
    }
    
    public static List<Model> separate(Model model) {
        List<Model> separatedModels = new ArrayList<>();
        // closed is shared across every findTouchingFaces call, so each face ends up in at most
        // one separated model.
        Set<Face> closed = new LinkedIdentityHashSet<>();
        for (Face face : model.getFaces()) {
            Set<Face> touching = findTouchingFaces(model, face, closed);
            // IF the set is empty, then face already belongs to someone else.
            if (touching.isEmpty()) {
                continue;
            }
            // When one connected set covers every face, the input model itself is returned rather
            // than a copy.
            if (touching.size() == model.getFaces().size()) {
                assert separatedModels.isEmpty();
                return Arrays.asList(model);
            }
            Model newModel = new Model();
            newModel.add(touching, Collections.emptyList(), Collections.emptyList());
            separatedModels.add(newModel);
        }
        return separatedModels;
    }
    
    /**
     * Faces connect only through non-boundary edges, so faces meeting only along a group-1 edge
     * land in different sets. Faces are marked closed when they are pushed, so none is pushed
     * twice.
     */
    private static Set<Face> findTouchingFaces(Model model, Face srcFace, Set<Face> closed) {
        if (!closed.add(srcFace)) {
            return Collections.EMPTY_SET;
        }
        Stack<Face> open = new Stack<>();
        open.push(srcFace);
        Set<Face> result = new LinkedIdentityHashSet<>();
        while (!open.isEmpty()) {
            final Face face = open.pop();
            result.add(face);
            for (FaceLoop loop : face.edgeLoops) {
                for (EdgeUse eu : loop.edges) {
                    // If edge is a border edge, skip it.
                    if (eu.edge.partOfGroup(1)) {
                        continue;
                    }
                    for (Face f : eu.edge.faces) {
                        // Enqueue any faces that aren't already queued or processed.
                        if (f != face && closed.add(f)) {
                            open.push(f);
                        }
                    }
                }
            }
        }
        return result;
    }
    
    public static void assignSeparatedProps(List<SchematicRoom> separatedRooms, INameGenerator roomNameGen) {
        // Index 0 is skipped, so the first room keeps its name. Each later room takes the
        // generator's current name, and the generator then advances.
        for (int m = 1; m < separatedRooms.size(); m++) {
            SchematicRoom room = separatedRooms.get(m);
            room.setName(roomNameGen.getCurrentName());
            roomNameGen.nextName();
        }
    }
    
    
    private static boolean isBoundary(Edge edge) {
        return edge.partOfGroup(1);
    }
    
    public static boolean overlapsSelf(Model model) {
        if (model.getFaces().size() <= 1) {
            return false;
        }
        AABox totBounds = model.getBoundingBox();
        // The scaled box gives a z range that covers every face, so each face's bounds can be
        // extruded into a full-height column.
        totBounds = totBounds.scale(1.2);
        final double minz = totBounds.getMinZ(), maxz = totBounds.getMaxZ();
        Set<Face> closed = new LinkedIdentityHashSet<>();
        Map<Face, Area> faceAreaMap = new IdentityHashMap<>();
        double totOverlap = 0;
        AABox extrudedFaceBounds = new AABox();
        for (Face face1 : model.getFaces()) {
            // Faces already handled as face1 are skipped here and again as face2, so each
            // unordered pair is measured once.
            if (!closed.add(face1)) {
                continue;
            }
            // Vertical faces project to no area on the z=0 plane, so they cannot add to the
            // overlap.
            if (isVertical(face1)) {
                continue;
            }

            AABox faceBounds = face1.getBounds();
            extrudedFaceBounds.set(faceBounds.getMinX(), faceBounds.getMinY(), minz, faceBounds.getMaxX(), faceBounds.getMaxY(), maxz);
            List<Face> nearFaces = model.findFaces(extrudedFaceBounds);
            assert nearFaces.contains(face1);
            if (nearFaces.size() <= 1) {
                continue;
            }
            for (Face face2 : nearFaces) {
                if (face1 == face2 || isVertical(face2) || closed.contains(face2)) {
                    continue;
                }
                
                Area area1 = getArea(face1, faceAreaMap);
                if (area1 == null) {
                    // Without an area for face1, no pair involving it can be measured, so its
                    // remaining neighbours are skipped.
                    break;
                }
                Area area2 = getArea(face2, faceAreaMap);
                if (area2 == null) {
                    continue;
                }
                totOverlap += getOverlap(area1, area2);
                // The overlap sums over all pairs tested so far, so several small overlaps can
                // together pass the 0.5 threshold.
                if (theUtil.gt(totOverlap, 0.5, 1e-9)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private static final Plane3d s_z0 = new Plane3d(0, 0, 1, 0);
    
    private static Area getArea(Face face, Map<Face, Area> areaMap) {
        Area area = areaMap.get(face);
        // A null result is cached too. The containsKey check stops a face whose area conversion
        // returned null from being converted again.
        if (area == null && !areaMap.containsKey(face)) {
            area = GeomUtil.toArea(face, s_z0);
            areaMap.put(face, area);
        }
        return area;
    }
    
    private static double getOverlap(Area face1, Area face2) {
        // The area is cloned because Area.intersect changes its receiver, and the cached area must
        // stay intact.
        Area intersection = (Area)face1.clone();
        intersection.intersect(face2);
        return AreaUtil.area(intersection, null, 0, 1e-9);
    }
    
    private static boolean isVertical(Face face) {
        return theUtil.eq0(face.plane.z, 1e-9);
    }
    
    
    /**
     * Construct geometry of a 2d wall based on the single edge.
     * @param wall
     * @param height
     * @return 
     */
    public static Pair<Model, Face> getWallNmtGeom(EdgeUse wall, UnitDouble height) {
        Model m = new Model();
        // Use ordinal 0 since its the only face.
        if (!addWallNmtGeom(m, wall, height, 0)) {
            // null is returned both when the face could not be added and when the model ends up
            // with no face.
            return null;
        } else {
            Collection<Face> faces = m.getFaces();
            assert faces.size() <= 1;
            return faces.isEmpty() ? null : new Pair<>(m, faces.iterator().next());
        }
    }
    
    public static boolean addWallNmtGeom(final Model m, final EdgeUse wall, final UnitDouble height, final int wallId) {
        IPolygon poly = getWallPoly(wall, height);
        Plane3d plane = poly.getPlaneIfValid(true);
        // When the polygon gives no plane, no face is added and the caller gets false.
        if (plane == null) {
            return false;
        } else {
            return m.addPolygonFace(wallId, plane, PolyUtil.getLoop(poly, 0, false));
        }
    }
    
    public static IPolygon getWallPoly(final EdgeUse wall, final UnitDouble height) {
        // Example: v1 (0,0,0), v2 (4,0,0) and h = 3 give the corners (0,0,0), (4,0,0), (4,0,3) and
        // (0,0,3). These run in loop order, up the v2 side and back down the v1 side.
        double h = height.get(Geometry.LENGTH_UNIT);
        // Extrude the wall edge upward by the given height.
        Vector3d offset = new Vector3d(0, 0, h);
        return new Quad(wall.v1().loc, wall.v2().loc, Util3D.add(wall.v2().loc, offset), Util3D.add(wall.v1().loc, offset));
    }
    
    /**
     * A convenience method. Fetches the attached wall component, so long as elements is not null.
     * @param elements
     * @return 
     */
    public static Optional<ISchematicRoom.IWallComponent> getWall(IPrimElements elements) {
        return theUtil.cast(elements.getElement(ISchematicRoom.COMPONENT_ELEMENT), ISchematicRoom.IWallComponent.class);
    }
    
}
