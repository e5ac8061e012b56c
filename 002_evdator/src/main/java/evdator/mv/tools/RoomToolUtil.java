package evdator.mv.tools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BiPredicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.theUtil;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.GeomUtil;

/**
 * Helpers for room picking and for tracing a path across room faces as a chain of boundary
 * segments.
 */
public class RoomToolUtil
  {
  public static class Projection
    {
    public final SchematicRoom room;
    public final LineSeg seg;
    public Projection(SchematicRoom room, LineSeg seg)
      {
      this.room = room;
      this.seg = seg;
      }
    }
    
  /**
   * One link in a candidate chain. Parent points back toward the first segment, so flatten appends
   * root first and the result is in path order from the start point.
   */
  public static class ProjectionNode
    {
    public final ProjectionNode parent;
    public final Projection projection;
    public ProjectionNode(ProjectionNode parent, Projection projection)
      {
      this.parent = parent;
      this.projection = projection;
      }
    public void flatten(List<Projection> result)
      {
      if (parent != null)
        parent.flatten(result);
      result.add(projection);
      }
    }
    
  
  /**
   * Wraps each room hit along the ray as a FACE intersection. Returns an empty list when no room
   * is hit.
   */
  public static Collection<IsectInfo> findRoomIsects(EvdatorData md, Runnable validateProgress,
    Point3d rayBegin, Vector3d rayDir, BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter)
    {
    Collection<GeomUtil.FindResult> rooms = GeomUtil.findRooms(md,
      validateProgress, rayBegin, rayDir, Double.POSITIVE_INFINITY, 0, roomFilter);
    if (rooms.isEmpty())
      return Collections.emptyList();
    List<IsectInfo> iis = new ArrayList<>(rooms.size());
    for (GeomUtil.FindResult fr : rooms)
      {
      validateProgress.run();
      // Copied into a final local so each supplier returns the normal of its own hit.
      final Vector3d normal = fr.faceNormal;
      iis.add(new IsectInfo(GeomType.FACE, fr.room, fr.p, null,
        () -> normal,
        fr.elements, null, null));
      }
    return iis;
    }
    
  // Project the path from p1 to p2 onto the room faces, following boundary edges where
  // they block the direct line between the two. p1 -> p2 is tried first, then p2 -> p1.
  // Result gives room objects and boundary lines that must be added to them in order to
  // get from one point to the other.
  public static void project(EvdatorData md, Point3d p1, Point3d p2, List<Projection> result)
    {
    final Point3d[][] attempts = {{p1, p2}, {p2, p1}};
    // Only entries added by this call are cleared between attempts. Entries the caller already had
    // are kept.
    final int start = result.size();
    for (Point3d[] attempt : attempts)
      {
      // Drops the partial chain a failed attempt left behind. If both attempts fail, the p2 -> p1
      // partial chain remains.
      result.subList(start, result.size()).clear();
      if (projectOneWay(md, attempt[0], attempt[1], result))
        return;
      }
    }
  
  /**
   * Tries to project one pick point onto another by a depth-first search over chains of
   * segments starting at p1. Returns true when a chain reaches p2. On a dead end with
   * nothing left to try, the last chain is still added to the result and false is returned.
   */
  private static boolean projectOneWay(EvdatorData md, Point3d p1, Point3d p2, List<Projection> result)
    {
    // Will need a target direction first, irrespective of the recursive state
    Vector3d dir = Util3D.vector(p1, p2);
    // Used as a stack (addLast/pollLast), so the most recently found segment is explored first,
    // giving a depth-first search.
    final Deque<ProjectionNode> open = new ArrayDeque<>();
    List<Projection> tProjections = new ArrayList<>();
    findProjections(md, null, p1, p2, dir, tProjections);
    for (Projection proj : tProjections)
      open.addLast(new ProjectionNode(null, proj));
    while(!open.isEmpty())
      {
      ProjectionNode node = open.pollLast();
      if (node.projection.seg.p2.epsilonEquals(p2, 1e-6))  // if new point is p2, we're done
        {
        node.flatten(result);
        return true;
        }
      // New point isn't p2 -- recurse again
      Point3d newP1 = node.projection.seg.p2;
      tProjections.clear();
      // The reached segment is passed as prevSeg so a vertical segment keeps going in the same
      // direction.
      findProjections(md, node.projection.seg, newP1, p2, Util3D.vector(newP1, p2), tProjections);
      // if result is empty, this branch is a dead end.
      if (tProjections.isEmpty())
        if (open.isEmpty())
          {
          node.flatten(result);
          return false;
          }
        else
          continue;
      for (Projection proj : tProjections)
        open.addLast(new ProjectionNode(node, proj));
      }
    // Reached only when no segment starts at p1 at all. In that case result is left unchanged.
    return false;
    }
  
  /**
   * Finds rooms located at p1 and collects their segments. Returns true when one room's segment
   * reaches p2. In that case result holds only that room's segments.
   */
  private static boolean findProjections(EvdatorData md, LineSeg prevSeg, Point3d p1, Point3d p2,
    Vector3d dir, List<Projection> result)
    {
    final List<LineSeg> tsegs = new ArrayList<>();
    try {
      md.geomLocation.getLocator().find(new AABoxTest(new AABox(p1, p1), 1e-6), new IResult<IDisplayableGeomSrc>() {
        @Override
        public void mark(IDisplayableGeomSrc obj, Containment ctmt)
          {
          if (!(obj instanceof SchematicRoom))
            return;
          SchematicRoom er = (SchematicRoom)obj;
          tsegs.clear();
          boolean endFound = findProjections(er.getModel(), prevSeg, p1, p2, dir, tsegs);
          // Other rooms' segments are discarded and the locator search is aborted by the
          // exception, which is caught below to return true.
          if (endFound)
            result.clear();
          for (LineSeg ls : tsegs)
            result.add(new Projection(er, ls));
          if (endFound)
            throw new CancellationException();
          }
      }, 0);
      return false;
      }
    catch (CancellationException ce)
      { return true; }
    }
  
  // Finds segments starting at p1 across the faces that contain it, heading toward endPt.
  // prevSeg is the segment that led to p1, if any.
  private static boolean findProjections(Model model, LineSeg prevSeg, Point3d p1, Point3d endPt,
    Vector3d dir, List<LineSeg> result)
    {
    List<Face> faces = findFaces(model, p1);
    if (faces.isEmpty())
      return false;
    // When no edge is crossed, the straight line is accepted only if this midpoint also lies on
    // the face.
    Point3d midPoint = Util3D.getMidPoint(p1, endPt);
    for (Face face : faces)
      {
      final Vector3d[] testDirs;
      // A plane z component near 0 means a vertical face, where projecting along z is impossible,
      // so the path is tested straight up and down.
      if (theUtil.eq0(face.plane.z, 1e-6))  // vertical face: test straight up and down
        {
        // 1.1 times the face height lets the test segment span the whole face from any start on
        // it. For example, height 3 gives 3.3.
        double zScale = face.getBounds().getHeight() * 1.1;
        // if the previous segment was vertical, only continue in its direction
        if (prevSeg != null && eq2d(prevSeg.p1, prevSeg.p2, 1e-6))
          {
          Vector3d tdir = Util3D.vectorN(prevSeg.p1, prevSeg.p2);
          tdir.scale(zScale);
          testDirs = new Vector3d[] {tdir};
          }
        else
          testDirs = new Vector3d[] {new Vector3d(0, 0, zScale), new Vector3d(0, 0, -zScale)};
        }
      else
        testDirs = new Vector3d[] {projectAlongZ(face.plane, dir)};
      // Need the nearest intersection on that plane
      for (Vector3d fdir : testDirs)
        {
        
        Point3d p2 = Util3D.add(p1, fdir);
        List<Edge> edges = model.findEdge((ITest)new LineSegRTreeTest(p1, p2));
        
        double mint = Double.MAX_VALUE;
        Point3d minIsect = null;
        for (Edge edge : edges)
          {
          // Only edges that bound this face can stop the path on it.
          if (!edge.faces.contains(face))
            continue;
          double[] isect = Inter3D.getLineSegLineSegIntersection(p1, p2, edge.curve.get(0d), edge.curve.get(1d), 1e-6, 1e-6);
          // isect[0] is the parameter along the test segment and isect[1] the parameter along the
          // edge. A hit at t near 0 is the edge p1 already sits on.
          if (isect == null || isect[0] >= mint || theUtil.eq0(isect[0], 1e-6))
            continue;
          mint = isect[0];
          minIsect = edge.curve.get(isect[1]);
          }
        if (minIsect == null)
          {
          if (pointInFace(model, face, endPt) && pointInFace(model, face, midPoint))
            {
            mint = 1;
            minIsect = endPt;
            }
          else
            continue;
          }
        
        // make sure the midpoint is in the room
        Point3d minPt = Util3D.getMidPoint(p1, minIsect);
        // A segment whose midpoint is off the face leaves the face between its ends.
        if (!pointInFace(model, face, minPt))
          continue;
        
        // OK... we have a result!
        boolean endReached = minIsect.epsilonEquals(endPt, 1e-6);
        // The end was reached, so segments found on other faces are discarded and the search
        // stops.
        if (endReached)
          result.clear();
        result.add(new LineSeg(p1, minIsect));
        if (endReached)
          return true;
        }
      }
    return false;
    }
  
  /**
   * The point must already lie on the face's plane, meaning projection leaves it unchanged, before
   * the on-face test is applied.
   */
  private static boolean pointInFace(Model model, Face face, Point3d p)
    {
    final Point3d projp = face.plane.projectOntoPlane(p);
    if (!Model.compare(projp, p))
      return false;
    return model.testPointOnFace(face, projp).on;
    }
  
  // compares only x and y
  private static boolean eq2d(Point3d p1, Point3d p2, double tol)
    {
    double maxDiff = Math.max(Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y));
    return maxDiff <= tol;
    }
  
  private static List<Face> findFaces(Model model, Point3d p)
    {
    List<Face> faces = new ArrayList<>();
    for (Face face : (List<Face>)(List)model.findFaces(new AABox(p, p)))
      {
      if (!pointInFace(model, face, p))
        continue;
      faces.add(face);
      }
    return faces;
    }
  
  // Note tolerance = 0 here.
  private static Point3d projectAlongZ(Plane3d plane, Point3d p)
    {
    if (plane.z == 0) // bail if the plane is vertical (projection undefined)
      return p;
    double newz = -(plane.w + plane.x * p.x + plane.y * p.y) / plane.z;
    if (theUtil.eq(newz, p.z, 0d))
      return p;
    return new Point3d(p.x, p.y, newz);
    }
  
  /**
   * Returns the direction with its z component adjusted so it lies on the given plane.
   * If the direction is vertical, the plane is vertical, or the direction already lies
   * on the plane, it passes through unchanged.
   */
  private static Vector3d projectAlongZ(Plane3d plane, Vector3d dir)
    {
    if ((dir.x == 0 && dir.y == 0) || 
      plane.z == 0 || plane.x * dir.x + plane.y * dir.y + plane.z * dir.z == 0)
      return dir;
    // Solves plane.x*dx + plane.y*dy + plane.z*dz = 0 for dz. For plane (-1,0,1,0) and dir
    // (1,0,0), dz = 1.
    double dirz = (-plane.x * dir.x - plane.y * dir.y) / plane.z;
    if (theUtil.eq(dirz, dir.z, 0d))
      return dir;
    return new Vector3d(dir.x, dir.y, dirz);
    }

  /**
   * Groups segments by room, keeping each room's segments in path order.
   */
  public static Map<SchematicRoom, List<LineSeg>> convertToMap(Collection<Projection> projections)
    {
    Map<SchematicRoom, List<LineSeg>> projMap = new LinkedIdentityHashMap();
    for (Projection proj : projections)
      {
      List<LineSeg> segs = projMap.get(proj.room);
      if (segs == null)
        projMap.put(proj.room, segs = new ArrayList<>());
      segs.add(proj.seg);
      }
    return projMap;
    }

  }
