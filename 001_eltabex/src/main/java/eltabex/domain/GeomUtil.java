/*
 * Static geometry helpers built on the library's GeomUtil. They compute bounds, collapse uniform
 * per-face arrays, outline creased edges, build cap faces where a convex clip region cuts solids,
 * and build display geometry for linear point and box arrays. They also convert between flattened
 * geometry nodes and non-manifold Models to repair solids. validateGEOM first tries the geometry's
 * own makeManifold; if that path is not taken or fails, it falls back to makeManifold here, which
 * builds a Model with toModel, prunes dangling and non-manifold parts, and converts back with
 * toGeomNode. Face group ids map result faces to original indexes, while edge groups and
 * ModelAttrib values carry creases, normals and UVs through the round trip.
 */
package eltabex.domain;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.output.StatGeom;
import eltabex.geom.Geometry;
import eltabex.geom.IGeomSource;
import eltabex.geom.IPyroDisplayProps;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.ITriInterpolator3d;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.IAttribInterpolator;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.NmtSolidUtil;
import melvotra.geometry.nmt.NmtUtil;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.IProxyGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.ManifoldSolid;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.SolidGeom;
import melvotra.geometry.objs.elem.ElementMesh;
import melvotra.geometry.objs.elem.ElementPoly;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.ElementsBuilder;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeLeaf;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.Containment;
import melvotra.io.TeciLogging;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.FlattenedProps;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.geom.UniformProps;
import melvotra.units.UnitAABox;
import melvotra.util.AUndoableTask;
import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.MappedIterator;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.QuadFunction;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class GeomUtil extends melvotra.geometry.objs.GeomUtil {
  /**
   * Edge group ids that toModel attaches to every Model edge and toGeomNode reads back as crease
   * flags. They differ from Integer.MAX_VALUE, which generateClipCaps uses as the group id of
   * solid faces.
   */
  public static final int CREASEID = Integer.MAX_VALUE-2;
  public static final int NOCREASEID = Integer.MAX_VALUE-3;
  private static final Logger LOGGER = Logger.getLogger(GeomUtil.class.getSimpleName());
  
  /**
   * Allocates a fresh box on each call and lets the geometry fill it, so the caller owns the
   * result.
   */
  public static AABox getBounds(IGeom geomObj) {
    AABox bounds = new AABox();
    geomObj.getBoundingBox(bounds);
    return bounds;
  }
  
  public static AABox getBounds(IGeomSource geomObj) {
    return geomObj.getBounds();
  }

  /**
   * Unions the bounds of every source; an empty collection returns a new AABox in its default
   * state.
   */
  public static AABox getBounds(Collection<? extends IGeomSource> geomObjs) {
    AABox bounds = new AABox();
    for (IGeomSource src : geomObjs)
      bounds.add(src.getBounds());
    
    return bounds;
  }
  
  /**
   * Wraps the raw bounds together with the length unit Geometry.LU.
   */
  public static UnitAABox getUnitBounds(IGeomSource geomObj) {
    return new UnitAABox(getBounds(geomObj), Geometry.LU);
  }

  public static UnitAABox getUnitBounds(IGeom geomObj) {
    return new UnitAABox(getBounds(geomObj), Geometry.LU);
  }

  /**
   * Compares every element with the first, using == when identityEquals is set and theUtil.equal
   * otherwise. An empty array gives false and a one-element array gives true; for {a, a, b} the
   * loop stops at index 2 and returns false.
   */
  public static <T> boolean isUniform(T[] vals, boolean identityEquals) {
    if (vals.length == 0) return false;
    T base = vals[0];
    if (identityEquals) {
      for (int m = 1; m < vals.length; ++m) {
        if (vals[m] != base)
          return false;
      }
    } else {
      for (int m = 1; m < vals.length; ++m) {
        if (!theUtil.equal(base, vals[m]))
          return false;
      }
    }
    return true;
  }
  
  /**
   * Shrinks only arrays longer than one whose elements are all equal, giving a new length-1 array.
   * For example, four identical colors become one color. Otherwise the same array instance is
   * returned, not a copy.
   */
  public static <T> T[] optimizeArray(T[] vals, Class<T> clazz, boolean identityEquals) {
    if (isUniform(vals, identityEquals) && vals.length > 1) {
      @SuppressWarnings("unchecked")
      T[] newVals = (T[]) Array.newInstance(clazz, 1);
      newVals[0] = vals[0];
      return newVals;
    } else {
      return vals;
    }
  }
  
  /**
   * Surfaces count as equal only when they are the same instance, while Colors (below) are
   * compared by value.
   */
  public static boolean isUniform(Surface[] surfs) { return isUniform(surfs, true); }
  public static Surface[] optimize(Surface[] surfs) { return optimizeArray(surfs, Surface.class, true); }
  
  public static boolean isUniform(Color[] colors) { return isUniform(colors, false); }
  public static Color[] optimize(Color[] colors) { return optimizeArray(colors, Color.class, false); }
  
  /**
   * Gives one-element arrays when the first numFaces props are uniform, and otherwise per-face
   * arrays that are then shrunk if every entry matches. The props source must yield no more than
   * numFaces entries or the loop overruns the arrays. Each material is cast to Surface.
   */
  public static Pair<Surface[], Color[]> getSurfsAndColors(int numFaces, IPropsSrc props) {
    Surface[] surfs;
    Color[] colors;
    final int nUniform = props.getUniformCount(0, numFaces);
    if (nUniform == numFaces) {
      IPrimProps first = props.iterator().next();
      surfs = new Surface[] {(Surface) first.getMaterial()};
      colors = new Color[] {first.getColor()};
    } else {
      surfs = new Surface[numFaces];
      colors = new Color[numFaces];
      int ix = 0;
      // Walks the whole props source in order, so index ix lines up with face ix.
      for (IPrimProps pprops : props) {
        surfs[ix] = ((Surface) pprops.getMaterial());
        colors[ix] = pprops.getColor();
        ++ix;
      }
      
      surfs = optimize(surfs);
      colors = optimize(colors);
    }
    return new Pair<>(surfs, colors);
  }
  
  /**
   * Builds a line mesh holding only the creased edges of the flattened node's polygons, each
   * segment keeping the props of its polygon. Crease flags come one per polygon vertex, and the
   * flag at vertex o controls the edge from o to the next vertex.
   */
  public static DisplayGeom convertToOutline(DisplayGeom dispGeom) {
    IGeomNode fnode = dispGeom.node.flatten();
    List<IPrimitive> prims = melvotra.geometry.objs.GeomUtil.explodeToTypes(
        fnode.getLocalGeom(), 7);
    IElemSource<Boolean> creaseElem = fnode.getElements(Elements.CREASE);
    IElemSource<Elements.Orient> orientElem = fnode.getElements(Elements.ORIENT);
    
    List<Point3d> resultGeom = new ArrayList<>();
    PropsBuilder resultProps = new PropsBuilder();
    Elements.processPolys(prims, (ufaces,primOffset,allPolys) -> {
      // Runs that are not all polygons add nothing; since the iterators below are created per run,
      // skipping does not shift later runs.
      if (!allPolys)
        return;

      final int pcount = ufaces.size();
      // Generates one flag per vertex, loop by loop, in the same order that the nested loops below
      // consume them.
      List<Boolean> creases = creaseElem.subset(primOffset, pcount).generate(
          Boolean.class, ufaces, orientElem.subset(primOffset.intValue(), pcount), 
          dispGeom.props.subset(primOffset.intValue(), pcount));
      Iterator<Boolean> creaseit = creases.iterator();
      Iterator<IPrimProps> propit = dispGeom.props.subset(primOffset, pcount).iterator();
      for (IPrimitive prim : ufaces) {
        IPolygon poly = (IPolygon) prim;
        IPrimProps props1 = propit.next();
        int nloops = poly.getNumLoops();
        for (int n = 0; n < nloops; ++n) {
          int nverts = poly.getNumPoints(n);
          for (int o = 0; o < nverts; ++o) {
            Boolean creased = creaseit.next();
            if (creased) {
              resultGeom.add(poly.getPoint(n, o));
              // The modulo closes the loop: with 4 vertices, vertex 3 pairs with vertex 0.
              resultGeom.add(poly.getPoint(n, (o+1) % nverts));
              resultProps.add(props1);
            }
          }
        }
      }
    });
    
    // Points were added two per creased edge, with one props entry per pair, so the index list
    // simply counts 0..n-1.
    Mesh mesh = new Mesh(theUtil.toArray(resultGeom, Point3d.class), 
        theUtil.sequentialList(0, resultGeom.size()), (byte) 1);
    IPropsSrc props = resultProps.finalizeProps();
    return new DisplayGeom(GeomNodeUtil.newNode(mesh), props);
  }
  
  /**
   * True if the node's own geometry or any descendant's qualifies; the search stops at the first
   * match.
   */
  public static boolean isCullGeom(IGeomNode node) {
    if (isCullGeom(node.getLocalGeom()))
      return true;
    
    for (IGeomNode child : node.getChildren())
      if (isCullGeom(child))
        return true;
    
    return false;
  }

  /**
   * Boxes qualify, proxies are judged by their base, and a group qualifies only when all of its
   * children do (so an empty group gives true). Anything else gives false.
   */
  public static boolean isCullGeom(IGeom geom) {
    if (geom instanceof AABoxGeom)
      return true;
    
    if (geom instanceof IProxyGeom)
      return isCullGeom(((IProxyGeom) geom).getBase());
    
    if (geom instanceof GeomGroup) {
      for (IGeom child : ((GeomGroup) geom).children) {
        if (!isCullGeom(child))
          return false;
      }
      return true;
    }
    
    return false;
  }
  
  public static List<IPolygon> toPolys(IFace face, double errorTol, boolean triangulateIfHoles) {
    List<IPolygon> polys = new ArrayList<>();
    toPolys(face, errorTol, triangulateIfHoles, polys);
    return polys;
  }

  /**
   * Appends to polys. A polygon goes in unchanged when hole triangulation is off or it has at most
   * one loop. Any other face, including polygons with holes when requested, is replaced by
   * triangles at errorTol.
   */
  public static void toPolys(IFace face, double errorTol, boolean triangulateIfHoles, List<IPolygon> polys) {
    if (face instanceof IPolygon) {
      IPolygon poly = (IPolygon) face;
      if (!triangulateIfHoles || poly.getNumLoops() <= 1) {
        polys.add(poly);
        return;
      }
    }
    
    polys.addAll(melvotra.geometry.objs.GeomUtil.getTriangles(errorTol, face));
  }
  
  /**
   * If the number of elements in T[] vals matches the number of primitives in geom, 
   * then returns vals unmodified.  Otherwise, asserts that vals has only one value
   * and returns a new array containing that value the correct number of times to match
   * the number of primitives in geom.  Provided for conversion of any object associated 
   * with each primitive in a geometry.
   * @param <T>
   * @param geom
   * @param primTypes
   * @param vals
   * @param type
   * @return
   */
  public static <T> T[] matchPrimCount(IGeomNode geom, int primTypes, T[] vals, Class<T> type) {
    return matchPrimCount(geom, primTypes, vals, type, false);
  }
  
  /**
   * If the number of elements in T[] vals matches the number of primitives in geom, 
   * then clones or returns vals unmodified depending on the value of newArray.  
   * Otherwise, asserts that vals has only one value and returns a new array 
   * containing that value the correct number of times to match
   * the number of primitives in geom.  Provided for conversion of any object associated 
   * with each primitive in a geometry.
   * @param <T>
   * @param geom
   * @param primTypes
   * @param vals
   * @param type
   * @param newArray if true then return a cloned array if vals already matches the number of primitives in geom.  if false,
   * then returns vals itself in that case.
   * @return
   */
  public static <T> T[] matchPrimCount(IGeomNode geom, int primTypes, T[] vals, Class<T> type, boolean newArray) {
    return matchPrimCount(vals, type, newArray, geom.getNumPrims(primTypes));
  }
  
  /**
   * With a matching length, returns vals itself or a clone, as newArray says. Otherwise vals is
   * expected to hold one value, and vals[0] is copied into each of primCount slots. For example,
   * {red} with primCount 3 gives {red, red, red}.
   */
  public static <T> T[] matchPrimCount(T[] vals, Class<T> type, boolean newArray, int primCount) {
    if (vals.length == primCount) {
      return newArray ? vals.clone() : vals;
    }
    
    assert vals.length == 1;
    
    @SuppressWarnings("unchecked")
    T[] newVals = (T[]) Array.newInstance(type, primCount);
    for (int m = 0; m < primCount; ++m)
      newVals[m] = vals[0];
    return newVals;
  }
  
  /**
   * The task calls changedEvt both when run and when undone, so listeners refresh in both
   * directions.
   */
  public static Task taskChanged(IPyroObject obj) {
    return new ChangedTask(obj);
  }
  
  /**
   * Holds the object whose change event is fired; the task itself keeps no other state to restore.
   */
  private static class ChangedTask extends AUndoableTask {
    private final IPyroObject d_obj;

    public ChangedTask(IPyroObject obj) {
      this.d_obj = obj;
    }
    
    @Override
    public void run() {
      d_obj.changedEvt();
    }

    @Override
    public void undo() {
      d_obj.changedEvt();
    }
  };
  
  public static IPolygon toPoly(Model model, Face face) {
    // Uses no-op consumers when the caller needs neither edge groups nor vertex attributes.
    return toPoly(model, face, i -> {}, o -> {});
  }
  
  @SuppressWarnings("unchecked")
  public static <T> IPolygon toPoly(Model model, Face face, Consumer<int[]> edgeids, Consumer<T> vertAttrs) {
    T defAttrs = model.getAttributeInterpolator() != null ? 
        (T) model.getAttributeInterpolator().getDefault() : null;
    
    List<Point3d[]> verts = new ArrayList<>();
    for (int m = 0; m < face.edgeLoops.size(); ++m) {
      FaceLoop loop = face.edgeLoops.get(m);
      if (loop.edges.size() < 3)
        continue;
      
      Point3d[] loopVerts = new Point3d[loop.edges.size()];
      for (int n = 0; n < loop.edges.size(); ++n) {
        EdgeUse eu = loop.edges.get(n);
        Vertex v = eu.v1();
        loopVerts[n] = v.loc;
        
        Object attrs = v.getFaceAttrib(face);
        edgeids.accept(eu.edge.groups);
        
        vertAttrs.accept(attrs != null ? (T) attrs : defAttrs);
      }
      
      verts.add(loopVerts);
    }
    return PolyUtil.newPoly(theUtil.toArray(verts, Point3d[].class));
  }
  
  /**
   * Builds a temporary Model holding an oversized rectangle on each region plane that cuts the
   * geometry bounds, tagged with that plane's index. Solid faces are then inserted with group
   * Integer.MAX_VALUE, which splits the rectangles. Resulting pieces inside the region and inside
   * a solid become cap polygons, colored from psrc at the plane index. Any failure yields
   * DisplayGeom.EMPTY.
   */
  public static DisplayGeom generateClipCaps(IPyroDisplayProps drawProps, DisplayGeom uncappedGeom, 
      ConvexHull region, IPropsSrc psrc, boolean autoOpacity, IElemSource<Point2d> capUV)
  {
    if (drawProps == null)
      return DisplayGeom.EMPTY;
    
    try {
      if (uncappedGeom.node.getNumPrims(1) == 0)
        return DisplayGeom.EMPTY;
      
      // Flattened pieces that report isShell are dropped; if none remain there is nothing to cap.
      Collection<GeomNodeUtil.QuickFlatten> solidGeom = theUtil.filter(
          uncappedGeom.node.quickFlatten(5), pair -> !pair.geom.isShell());
      if (solidGeom.isEmpty())
        return DisplayGeom.EMPTY;
      
      AABox bounds = uncappedGeom.node.getBoundingBox(new AABox());
      // Caps are only needed when the bounds straddle the region boundary; geometry fully inside
      // or fully outside returns empty.
      if (region.test(bounds) != Containment.INTERSECTS)
        return DisplayGeom.EMPTY;

      int geomid = Integer.MAX_VALUE;
      Model model = null;
      Matrix4d wl = null, lw = null;
      Point3d tp = null;
      AABox lbounds = null;
      
      // generate -> add to tmp model
      Plane3d[] planes = region.getPlanes();
      for (int n = 0; n < planes.length; ++n) {
        Plane3d plane = planes[n];
        
        // A nonzero result places the whole box on one side of the plane (1e-6 tolerance), so only
        // planes that cut the bounds get a rectangle.
        final double side = Inter3D.testPlaneAABox(plane, bounds, 1e-6);
        if (side != 0)
          continue;

        // The model and scratch objects are allocated once, on the first cutting plane; later
        // planes reuse them and only reset the local bounds.
        if (model == null) {
          model = new Model();
          wl = new Matrix4d();
          lw = new Matrix4d();
          tp = new Point3d();
          lbounds = new AABox();
        } else {
          lbounds.reset();
        }
        
        // wl is applied to the box corners and lw to the z = 0 rectangle built from their extent,
        // so the rectangle lies in the plane and covers the projected box.
        Util.getPlaneTransforms(plane, wl, lw);
        for (int m = 0; m < 8; ++m) {
          bounds.getCorner(m, tp);
          wl.transform(tp);
          lbounds.add(tp);
        }
        
        lbounds = lbounds.scale(1.5); // use to overclip to fill areas where not covered otherwise
        Point3d[] fverts = new Point3d[] {
            new Point3d(lbounds.getMinX(), lbounds.getMinY(), 0),
            new Point3d(lbounds.getMaxX(), lbounds.getMinY(), 0),
            new Point3d(lbounds.getMaxX(), lbounds.getMaxY(), 0),
            new Point3d(lbounds.getMinX(), lbounds.getMaxY(), 0)
        };
        
        for (Point3d p : fverts)
          lw.transform(p);
        // Group id n is the plane's index; later it selects the cap's props from psrc.
        model.addPolygonFace(n, plane, fverts);
      }
      
      if (model == null || model.getFaces().isEmpty())
        return DisplayGeom.EMPTY;
      
      // convert solidgeom to iFaces, then clip them by the region
      List<IGeom> xformedSolidGeoms = new ArrayList<>(theUtil.map(solidGeom, qxform -> {
        // Moves each flattened solid piece into world space using its own transform info.
        return qxform.geom.transform(qxform.ti, 0);
      }));

      List<IFace> solidFaces = melvotra.geometry.objs.GeomUtil.explode(
          xformedSolidGeoms, IFace.class);
      List<Face> delFaces = new ArrayList<>();
      for (IFace face : solidFaces) {
        // Single-loop polygons are added directly; polygons with holes and non-polygon faces are
        // triangulated at the display face error first.
        boolean triangulate = true;
        if (face instanceof IPolygon) {
          IPolygon poly = (IPolygon) face;
          if (poly.getNumLoops() == 1) {
            model.addPolygonFace(Integer.MAX_VALUE, poly.getPlane(true), PolyUtil.getAllVerts(poly, false));
            triangulate = false;
          }
        }
        if (triangulate) {
          Mesh fmesh = face.triangulate(drawProps.getFaceError());
          // The loop reads three indices per triangle, advancing m inside the body.
          for (int m = 0; m < fmesh.indices.length;) {
            Point3d p1 = fmesh.vertices[fmesh.indices[m++]];
            Point3d p2 = fmesh.vertices[fmesh.indices[m++]];
            Point3d p3 = fmesh.vertices[fmesh.indices[m++]];
            model.addPolygonFace(Integer.MAX_VALUE, new Plane3d(true, p1, p2, p3), p1, p2, p3);
          }
        }
        
        // Cleanup runs after every solid face, so between insertions the model holds only faces
        // that carry a plane id; pieces also tagged with Integer.MAX_VALUE stay because they have
        // two groups.
        delFaces.clear();
        // delete faces that belong only to the solid, keeping those shared with a clip plane face
        delFaces.addAll(model.getFaces(Integer.MAX_VALUE));
        for (Face delFace : delFaces) {
          if (delFace.groups.length > 1)
            continue;
          
          model.deleteFace(delFace, true, true);
        }
      }
      
      // -1 means the colors from psrc are used as they are.
      int alpha = -1;
      
      // Finds the first run of face props by stepping over runs of uniform props. Without a face
      // run there is nothing to color caps with. With no psrc, that face's props are used for all
      // caps. With autoOpacity, only its alpha is taken, from the plain color or from the
      // material's diffuse and opacity.
      if (psrc == null || autoOpacity) {
        IPropsSrc cprops = null;
        final int numPrims = uncappedGeom.node.getNumPrims(7);
        for (int m = 0; m < numPrims;) {
          final int nuniform = uncappedGeom.props.getUniformCount(m, numPrims-m);
          IPrimProps pprops = uncappedGeom.props.get(m);
          if (pprops instanceof IPrimProps.Face) {
            cprops = new UniformProps(pprops);
            break;
          }
          m += nuniform;
        }
        if (cprops == null)
          return DisplayGeom.EMPTY;

        if (psrc == null)
          psrc = cprops;
        else {
          // figure out alpha to use for caps as earlier geom plus new opaque areas
          IPrimProps props0 = cprops.get(0);
          if (props0.getMaterial() == null)
            alpha = (props0.getColor()).getAlpha();
          else {
            IMatAttrs attrs = props0.getMaterial().getAttributes();
            alpha = attrs.getAlphaFromDiffuseAndOpacity();
          }
        }
      }
      
      // generate cap polys and keep inside region
      List<ManifoldSolid> solidInfos = null;
      List<IGeom> geomResult = new ArrayList<>();
      PropsBuilder pbuilder = new PropsBuilder();
      // Each face is tested at an interior point. Faces with one group, plane-only pieces that no
      // solid face touched, are kept only if that point lies in or on some solid. Faces with more
      // groups are kept directly.
      for (Face face : model.getFaces()) {
        tp = model.findPointInFace(face);
        if (tp == null || !region.contains(tp, 1e-6))
          continue;

        if (face.groups.length == 1) {
          // test if point is inside any solids
          if (solidInfos == null) {
            solidInfos = new ArrayList<>();
            for (IGeom solid : xformedSolidGeoms)
              solidInfos.add(new ManifoldSolid(solid, false));
          }
          
          boolean inSolid = false;
          for (ManifoldSolid si : solidInfos) {
            if (si.classify(tp, 1e-6) != ManifoldSolid.PointClassify.OUTSIDE) {
              inSolid = true;
              break;
            }
          }
          
          if (!inSolid)
            continue;
        }
        
        IPolygon poly = toPoly(model, face);
        geomResult.add(poly);

        int pid = -1;
        // The first group that is not Integer.MAX_VALUE is the plane index; the assert holds
        // because every face left in the model carries a plane id.
        for (int id : face.groups) {
          if (id != Integer.MAX_VALUE) {
            pid = id;
            break;
          }
        }
        assert pid != -1;
        IPrimProps fprops = psrc.get(pid);
        // For example, with alpha 128 and a props color of alpha 255, the same RGB is stored with
        // alpha 128.
        if (alpha != -1 && alpha != fprops.getColor().getAlpha()) {
          Color c = fprops.getColor();
          fprops = fprops.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));          
        }
        pbuilder.add(fprops);
      }
      
      if (geomResult.isEmpty())
        return DisplayGeom.EMPTY;
      
      // Attaches capUV as the caps' UV element source under this key.
      melvotra.util.IPropertySet elements = Elements.newElements("teciuv0x193fa", capUV);
      IGeomNode node = GeomNodeUtil.newNode(melvotra.geometry.objs.GeomUtil.group(geomResult), 
          elements);
      return new DisplayGeom(node, pbuilder.finalizeProps());
    } catch (Throwable t) {
      t.printStackTrace();
      return DisplayGeom.EMPTY;
    }
  }
  
  public static List<GeomNodeUtil.QuickFlatten> flatten(IGeomNode node) {
    return node.quickFlatten(1);
  }
  
  /**
   * Returns numPoints evenly spaced points with p1 and p2 themselves at the ends. For example,
   * (0,0,0) to (3,0,0) with 4 points gives x = 0, 1, 2, 3. With numPoints 1, the only slot ends up
   * holding p2.
   */
  private static Point3d[] calcPointArray(Point3d p1, Point3d p2, int numPoints) {
    Point3d[] r = new Point3d[numPoints];
    double dx = (p2.x - p1.x)/(numPoints - 1);
    double dy = (p2.y - p1.y)/(numPoints - 1);
    double dz = (p2.z - p1.z)/(numPoints - 1);
    r[0] = p1;
    r[numPoints -1] = p2;
    for (int i = 1; i < numPoints -1; i++)
      r[i] = new Point3d(p1.x + dx*i, p1.y + dy*i, p1.z + dz*i);

    return r;
  }

  /**
   * Builds a group with the segment first, drawn as a width-3 edge in the point color, then one
   * Point per sample. Props are added in the same order as geometries, one per entry.
   */
  public static DisplayGeom generateLinearArrayDisplayGeom(StatGeom.LinearPointArrayGeom geom,
                                                           IPrimProps pointProp)
  {
    assert(geom instanceof LineSeg);
    List<IGeom> geoms = new ArrayList<>();
    PropsBuilder gprops = new PropsBuilder();

    geoms.add(geom);
    gprops.add(new IPrimProps.Edge(pointProp.getColor(), 
        3.0, IPrimProps.DEF_STIPPLE, 0));

    Point3d[] r = calcPointArray(geom.p1, geom.p2, geom.d_numPoints);
    for (Point3d p : r) {
      geoms.add(new Point(p));
      gprops.add(pointProp);
    }

    IGeom geometry = melvotra.geometry.objs.GeomUtil.group(geoms);
    IGeomNode node = GeomNodeUtil.newNode(geometry);
    return new DisplayGeom(node, gprops.finalizeProps());
  }
  
  /**
   * Builds the segment plus one box per sample, each centered on the sample and extending delta
   * along each axis.
   */
  public static DisplayGeom generateLinearVolumeArrayDisplayGeom(
      StatGeom.LinearVolumeArrayGeom geom, IPrimProps props) 
  {
    assert (geom instanceof LineSeg);
    List<IGeom> geoms = new ArrayList<>();
    PropsBuilder gprops = new PropsBuilder();

    geoms.add(geom);
    gprops.add(new IPrimProps.Edge(props.getColor(), 3.0, IPrimProps.DEF_STIPPLE, 0));

    Point3d[] r = calcPointArray(geom.p1, geom.p2, geom.d_numPoints);
    Point3d delta = geom.getDelta();
    for (Point3d p : r) {
      geoms.add(new AABoxGeom(new AABox(p.x - delta.x, p.y - delta.y, p.z - delta.z, p.x + delta.x, p.y + delta.y, p.z + delta.z)));
      // Each box takes six props entries, while the segment above takes one.
      gprops.add(props, 6);
    }

    IGeom geometry = melvotra.geometry.objs.GeomUtil.group(geoms);
    IGeomNode node = GeomNodeUtil.newNode(geometry);
    return new DisplayGeom(node, gprops.finalizeProps());
  }
  
  // <editor-fold defaultstate="collapsed" desc="Manifold validation">
  public static final int OPT_QUICK_TEST_MANIFOLD         = 1 << 0;
  public static final int OPT_INTERSECT                   = 1 << 1;
  public static final int OPT_REMOVE_INTERNAL_FACES       = 1 << 2;
  public static final int OPT_UNION_PIECES                = 1 << 3;
  public static final int OPT_KEEP_ISECT_RESULT_IF_NONMANIFOLD = 1 << 4;
  public static final int OPT_REMOVE_VESTIGIAL_FACES      = 1 << 5;
  public static final int OPT_SPLIT_INTO_SOLIDS           = 1 << 6;
  
  public static final class GEOMValidateParams {
    public final int options;

    public GEOMValidateParams(int options) {
      this.options = options;
    }
    
    /**
     * True only when every requested bit is set: with options 0b101, test(0b100) is true but
     * test(0b110) is false.
     */
    public boolean test(int options) { return (this.options & options) == options; }
  }
  
  /**
   * Runs validation and repair tests on the given GEOM.
   * @param params
   * @param obst
   * @return null, or Pair(new IGeomNode, map of faces to orig face ids)
   */
  public static Pair<IGeomNode, IntUnaryOperator> validateGEOM(GEOMValidateParams params, IObstruction obst) {
    IGeomNode gnode = obst.getGeom();
    assert !params.test(OPT_SPLIT_INTO_SOLIDS);
    
    IGeomNode fnode = gnode.flatten();
    if (params.test(OPT_QUICK_TEST_MANIFOLD) && fnode.getLocalGeom().canBeMadeManifold()) {
      // we can avoid converting to and from Model
      Pair<IGeom, IntUnaryOperator> manifoldResult = fnode.getLocalGeom().makeManifold();
      if (manifoldResult != null) {
        if (manifoldResult.v1 == fnode.getLocalGeom()) {
          // make solid
          gnode = GeomNodeUtil.solidify(gnode);
          return new Pair<>(gnode, i -> i);
        }
        
        assert manifoldResult.v1.getNumPrims(6) == 0;
        
        // map old elements to new via map
        int numOriginalFaces = fnode.getLocalGeom().getNumPrims(1);
        int numFaces = manifoldResult.v1.getNumPrims(1);
        BitSet originalFaces = new BitSet(numOriginalFaces);
        boolean faceOrderSame = true;
        for (int m = 0; m < numFaces; ++m) {
          int origIx = manifoldResult.v2.applyAsInt(m);
          faceOrderSame &= (origIx == m);
          originalFaces.set(origIx);
        }
        
        IPropertySet elems = fnode.getLocalElements();
        // Elements are reused unchanged only when every result face keeps its index and every
        // original face survives.
        if (!faceOrderSame || originalFaces.cardinality() != numOriginalFaces) {
          ElementsBuilder newElemsBuilder = new ElementsBuilder();
          
          // Copies runs of consecutive original indexes in one step: the map 0→0, 1→1, 2→3, 3→4
          // adds ranges (0, 2) and (3, 2).
          for (int m = 0; m < numFaces;) {
            int mappedIx = manifoldResult.v2.applyAsInt(m);
            int count = 1;
            for (int n = m+1; n < numFaces; ++n) {
              int nextMappedIx = manifoldResult.v2.applyAsInt(n);
              if (nextMappedIx != mappedIx + (n - m))
                break;
              
              ++count;
            }
            
            newElemsBuilder.addRange(elems, mappedIx, count);
            
            m += count;
          }
          
          elems = newElemsBuilder.finish();
        }
        
        // make solid
        IGeom solidGeom = melvotra.geometry.objs.GeomUtil.solidify(manifoldResult.v1);
        IGeomNode newNode = GeomNodeUtil.newNode(solidGeom, elems);
        return new Pair<>(newNode, manifoldResult.v2);
      }
    }
    
    if (params.test(OPT_INTERSECT)) {
      try {
        List<Pair<IGeomNode, IntUnaryOperator>> result = makeManifold(
            params, fnode, obst.getDisplayProps());
        assert result.size() == 1;
        return result.get(0);
      } catch (NmtSolidUtil.ManifoldException e) {
        return null;
      }
    }
    
    return null;
  }
  
  /**
   * Face ids passed to toModel are original prim indexes, so each Model face's groups name the
   * original faces it came from. The list holds one entry, or one per separated solid when
   * OPT_SPLIT_INTO_SOLIDS is set and the model is a closed manifold.
   */
  public static List<Pair<IGeomNode, IntUnaryOperator>> makeManifold(
      GEOMValidateParams params,
      IGeomNode geom, IPropsSrc dprops) throws NmtSolidUtil.ManifoldException {
    IGeomNode fgeom = geom.flatten();
    
    try {
      Model model = toModel(TransformUtil.IDENTITY_INFO, fgeom.getLocalGeom(), (ix,props) -> ix, 
          dprops, 0, fgeom.getLocalElements(), 0);

      if (model.getFaces().isEmpty())
        throw new NmtSolidUtil.ManifoldException(Intl.intl("Geometry is empty."));

      // this step removes dangling edges and vertices
      List<Edge> remEdges = new ArrayList<>();
      // An edge used by a single face and internal to that face is dangling; such edges are
      // removed first, then their vertices once nothing else uses them.
      for (Edge edge : model.getEdges()) {
        if (edge.faces.size() == 1 && edge.faces.get(0).isInternalEdge(edge))
          remEdges.add(edge);
      }
      
      List<Vertex> potRemVerts = new ArrayList<>();
      for (Edge edge : remEdges) {
        potRemVerts.add(edge.v1);
        potRemVerts.add(edge.v2);
        model.removeEdgeFromFace(edge);
      }
      
      for (Vertex v : potRemVerts)
        if (v.edges.isEmpty() && v.face != null)
          model.removeVertexFromFace(v);
      
      boolean removeAllVestigial = params.test(OPT_REMOVE_VESTIGIAL_FACES);
      
      // remove faces that connect to non-manifold edges
      if (params.test(OPT_REMOVE_INTERNAL_FACES)) {
        Set<Face> remFaces = new LinkedIdentityHashSet<>();
        // Single-group faces are never removed here; a face qualifies only if it has several group
        // ids and touches an edge shared by more than two faces.
        Predicate<Face> testRemove = face -> {
          if (face.groups.length == 1)
            return false;
          
          boolean anyEdgesNonManifold = face.edgeLoops.stream()
            .flatMap(loop -> loop.edges.stream())
            .anyMatch(eu -> eu.edge.faces.size() > 2);
          return anyEdgesNonManifold;
        };
        
        // find all faces with more than one group that connect to non-manifold edges
        for (Face face : model.getFaces()) {
          if (testRemove.test(face))
            remFaces.add(face);
        }
        
        // identify edge-adjacent faces for the face to remove (other than those
        // that will also be removed) -- these will be checked for faces that only
        // had connection to the (manifold) removed face
        Set<Face> adjFaces = new LinkedIdentityHashSet<>();
        for (Face remFace : remFaces) {
          // When all vestigial faces will be removed later anyway, neighbors need not be
          // collected.
          if (!removeAllVestigial) {
            for (FaceLoop loop : remFace.edgeLoops) {
              for (EdgeUse eu : loop.edges) {
                for (Face adjFace : eu.edge.faces) {
                  if (!remFaces.contains(adjFace))
                    adjFaces.add(adjFace);
                }
              }
            }
          }
          
          model.deleteFace(remFace, true, true);
        }
        
        // Neighbors of deleted faces seed the flood that removes faces left hanging by the
        // deletion.
        removeVestigialNonManifoldFaces(model, adjFaces);
      }

      if (removeAllVestigial)
        removeVestigialNonManifoldFaces(model, model.getFaces());
      
      if (model.isEmpty())
        throw new NmtSolidUtil.ManifoldException(Intl.intl("Geometry was empty after removing non-manifold faces."));
      
      Boolean isManifold = null;
      // With this option clear, validation runs and isManifold becomes true once it returns.
      // Otherwise isManifold stays null and is computed below only if splitting is requested.
      if (!params.test(OPT_KEEP_ISECT_RESULT_IF_NONMANIFOLD)) {
        // validate manifold
        NmtSolidUtil.validateClosedManifold(model, false, Geometry.LU, UnitSystem.getSource(UnitSystem.LENGTH));
        isManifold = true;
      }
      
      List<Pair<IGeomNode, IntUnaryOperator>> result = new ArrayList<>();
      
      // Result face i maps back to its first group id, which also selects its display props from
      // dprops. The asserts require group ids within the original face count.
      BiConsumer<Model, Collection<Face>> addModel = (mod,faces) -> {
        int numOrigFaces = fgeom.getNumPrims(1);
        
        int[] faceIds = new int[faces.size()];
        IPrimProps[] resultProps = new IPrimProps[faces.size()];
        int fix = 0;
        for (Face face : faces) {
          assert face.groups.length != 0;
          assert IntStream.of(face.groups).allMatch(i -> (i >= 0 && i < numOrigFaces));
          
          int id = face.groups[0];
          faceIds[fix] = id;
          resultProps[fix] = dprops.get(id);
          ++fix;
        }
        IntUnaryOperator mapFaceIxes = i -> faceIds[i];
        
        IGeomNode finalGeom = toGeomNode(mod, faces, new FlattenedProps(resultProps), true, true);

        result.add(new Pair<>(finalGeom, mapFaceIxes));
      };
      
      // Splitting applies only to a closed manifold; otherwise one entry holds all faces.
      if (params.test(OPT_SPLIT_INTO_SOLIDS) && ((isManifold != null && isManifold) || 
          (isManifold == null && NmtSolidUtil.isClosedManifold(model, false)))) 
      {
        List<NmtSolidUtil.Solid> solids = NmtSolidUtil.separateSolids(model);
        for (NmtSolidUtil.Solid solid : solids)
          addModel.accept(model, theUtil.flatMap(solid.shells, shell -> shell.faces));
      } else {
        addModel.accept(model, model.getFaces());
      }
      return result;
    } catch (NmtSolidUtil.ManifoldException e) {
      throw e;
    } catch (Throwable t) {
      TeciLogging.log(LOGGER, t);
      throw new NmtSolidUtil.ManifoldException(t);
    }
  }
  
  /**
   * Seeds are faces with a boundary edge used by only one face. The flood spreads across edges
   * shared by exactly two faces and removes every face it reaches; edges with more than two faces
   * stop it. If the flood reaches every face, the model is cleared in one call instead.
   */
  private static void removeVestigialNonManifoldFaces(Model model, Collection<Face> seedFaces) {
    if (seedFaces.isEmpty()) return;
    
    Deque<Face> open = new ArrayDeque<>();
    for (Face face : seedFaces) {
      if (face.edgeLoops.stream().flatMap(loop -> loop.edges.stream())
          .anyMatch(eu -> eu.edge.faces.size() == 1))
        open.addLast(face);
    }
    List<Face> toRemove = new ArrayList<>();
    Set<Face> closed = new IdentityHashSet<>();
    // Marking queued faces closed ensures each face is queued at most once.
    closed.addAll(open);
    while (!open.isEmpty()) {
      Face face = open.removeFirst();
      toRemove.add(face);
      
      // check edge adjacent faces
      for (FaceLoop loop : face.edgeLoops) {
        for (EdgeUse eu : loop.edges) {
          if (eu.edge.faces.size() == 2) {
            for (Face adjFace : eu.edge.faces) {
              if (adjFace != face && closed.add(adjFace))
                open.addLast(adjFace);
            }
          }
        }
      }
    }
    
    if (toRemove.size() == model.getFaces().size()) {
      model.clear();
    } else {
      for (Face face : toRemove)
        model.deleteFace(face, true, true);
    }
  }
  
  /**
   * Per-vertex normal and texture coordinate stored on Model vertices; the sentinel instances
   * below, compared by identity, mark a missing part.
   */
  public static class ModelAttrib {
    public final Vector3d normal;
    public final Point2d texuv;
    
    public ModelAttrib(Vector3d normal, Point2d texuv) {
      this.normal = normal;
      this.texuv = texuv;
    }
    
    @Override public String toString() {
      return String.format("normal=%s, texuv=%s", 
          normal == s_invalidNormal ? "INVALID" : normal, 
          texuv == s_invalidUV ? "INVALID" : texuv);
    }
  }
  
  /**
   * Sentinels are compared by reference, so an ordinary zero vector or point still counts as
   * valid.
   */
  private static final Point2d s_invalidUV = new Point2d();
  private static final Vector3d s_invalidNormal = new Vector3d();
  public static final ModelAttrib INVALID_ATTRIB = new ModelAttrib(s_invalidNormal, s_invalidUV);
  
  /**
   * Corner attributes combine only when all three are valid; otherwise the whole result, or just
   * the affected part, becomes the sentinel.
   */
  public static class ModelAttribInterpolator implements IAttribInterpolator<ModelAttrib> {
    @Override
    public ModelAttrib getDefault() {
      return INVALID_ATTRIB;
    }

    private static <T> T interpolate(double[] params, 
        T v1, T v2, T v3, T invalid, QuadFunction<double[], T, T, T, T> interpolate) {
      return (v1 != invalid && v2 != invalid && v3 != invalid) ?
          interpolate.apply(params, v1, v2, v3) : invalid;
    }
    
    @Override
    public ModelAttrib interpolate(ITriInterpolator3d interpolator, double[] params, 
        ModelAttrib a1, ModelAttrib a2, ModelAttrib a3)
    {
      if (a1 == INVALID_ATTRIB || a2 == INVALID_ATTRIB || a3 == INVALID_ATTRIB)
        return INVALID_ATTRIB;
      
      return new ModelAttrib(
          interpolate(params, a1.normal, a2.normal, a3.normal, s_invalidNormal, interpolator::interpolateNorm),
          interpolate(params, a1.texuv, a2.texuv, a3.texuv, s_invalidUV, interpolator::interpolate));
    }

    /**
     * Only the normal is transformed; UVs and invalid values pass through unchanged.
     */
    @Override
    public ModelAttrib transform(ModelAttrib attrib, ITransform.ITransformer transform) {
      if (attrib == INVALID_ATTRIB)
        return attrib;
      
      if (attrib.normal == s_invalidNormal)
        return attrib;
      
      return new ModelAttrib(transform.transformNew(attrib.normal), attrib.texuv); 
    }
  }
  
  /**
   * Converts the given IGeom to a Model.
   * 
   * @param xform
   * @param geom
   * @param getFaceId
   * @param props
   * @param propOffset  
   * @param elements
   * @param elemOffset
   * @return 
   */
  public static Model toModel(TransformInfo xform, IGeom geom,
      BiFunction<Integer,IPrimProps,Integer> getFaceId, IPropsSrc props, int propOffset,
      melvotra.util.IPropertySet elements, int elemOffset) 
  {
    final Model model = new Model(new ModelAttribInterpolator());
    
    List<IFace> faces = explode(geom.transform(xform, 0), IFace.class);

    final int nprims = faces.size();
    final melvotra.util.IPropertySet subElems = Elements.subset(elements, 
        elemOffset, nprims);
    Elements.transformEq(subElems, xform);
    
    final IElemSource<Boolean> creases = subElems.get(Elements.CREASE);
    final IElemSource<Elements.Orient> orients = subElems.get(Elements.ORIENT);
    @SuppressWarnings({ "unchecked", "rawtypes" })
    final Map<String, IElemSource<Point2d>> texuv = (Map) subElems.get(Elements.UV);
    final IElemSource<Vector3d> normals = subElems.get(Elements.NORMAL);
    final IPropsSrc sprops = props.subset(propOffset, nprims);
    Iterator<IPrimProps> propit = sprops.iterator();
    
    // The same single-element arrays are shared by every edge marked crease or not.
    final int[] creaseid = new int[] {CREASEID};
    final int[] nocreaseid = new int[] {NOCREASEID};
    
    final List<int[]> edgeids = new ArrayList<int[]>();
    final List<ModelAttrib> attribs = new ArrayList<>();    
    // One reusable three-point loop per triangle.
    final Point3d[][] tpoints = new Point3d[1][3];
    Elements.processPolys(faces, (ufaces, primOffset, allPoly) -> {
      final int ucount = ufaces.size();
      if (allPoly) {
        // generate creases and normals
        final IElemSource<Elements.Orient> uorients = orients.subset(primOffset, ucount);
        final IPropsSrc uprops = sprops.subset(primOffset, ucount);
        List<Boolean> ucreases = creases.subset(primOffset, ucount).generate(Boolean.class, ufaces, uorients, uprops);
        Iterator<Boolean> creaseit = ucreases.iterator();
        
        // The clockwise iterator wraps the counter-clockwise one, so both share one position; each
        // face advances only one of them, chosen by its orientation.
        Iterator<Vector3d> ccwNormIt = normals != Elements.NO_NORMAL ? 
            normals.subset(primOffset.intValue(), ucount).generate(Vector3d.class, ufaces, uorients, uprops).iterator() : null;
        Iterator<Vector3d> cwNormIt = ccwNormIt != null ? 
            new MappedIterator<>(ccwNormIt, n -> Util3D.negate(n)) : null;
        
        Map<String, Iterator<Point2d>> texuvIts = new LinkedHashMap<>();
        for (Map.Entry<String, IElemSource<Point2d>> entry : texuv.entrySet()) {
          texuvIts.put(entry.getKey(), 
              entry.getValue().subset(primOffset, ucount).generate(Point2d.class, ufaces, uorients, uprops).iterator());
        }
        
        Iterator<Elements.Orient> orientIt = uorients.getPerPrimIterator();
        
        int fix = primOffset;
        for (IFace face : ufaces) {
          IPrimProps prop = propit.next();
          Integer id = getFaceId.apply(fix, prop);
          IPolygon poly = (IPolygon) face;
          Point3d[][] loops = PolyUtil.getLoops(poly, false);
          int nverts = PolyUtil.getNumVerts(poly);
          
          Elements.Orient orient = orientIt.next();
          Iterator<Vector3d> fnormIt = orient.isCCW() ? ccwNormIt : cwNormIt;
          
          Iterator<Point2d> ftexuvIt = Elements.chooseUVItem(texuvIts, prop.getMaterial());
          
          edgeids.clear();
          attribs.clear();
          Runnable addNextAttrib = getFaceAttribAdder(attribs, fnormIt, ftexuvIt);
          for (int n = 0; n < nverts; ++n) {
            boolean crease = creaseit.next();
            edgeids.add(crease ? creaseid : nocreaseid);
            addNextAttrib.run();
          }
          
          // UV sets not chosen for this face still advance nverts values, keeping every iterator
          // aligned with the next face.
          for (Iterator<Point2d> texuvIt : texuvIts.values()) { // advance iterator, but discard results
            if (texuvIt != ftexuvIt) {
              for (int n = 0; n < nverts; ++n)
                texuvIt.next();
            }
          }
          
          model.addPolygonFace(poly.getPlane(true), loops, new int[] {id}, 
              edgeids, attribs);
          
          ++fix;
        }
      } else {
        // triangulate each face.  for each triangle, construct a Plane and provide to addPolygonFace
        int fix = primOffset;
        for (IFace face : ufaces) {
          IPrimProps prop = propit.next();
          Integer id = getFaceId.apply(fix, prop);
          
          Mesh mesh = face.triangulate(0.1);
          
          Elements.Orient orient = orients.getPrimElement(fix);
          ElementMesh<Boolean> fcreases = creases.getPrimSource(fix).generate(Boolean.class, face, orient, mesh, prop);
          Iterator<Boolean> fcreaseit = fcreases.iterator();
          
          Iterator<Vector3d> fnormIt = normals != Elements.NO_NORMAL ? normals.getPrimSource(fix).generate(
              Vector3d.class, face, orient, mesh, prop).iterator() : null;
                    
          IElemSource<Point2d> fuvs = Elements.chooseUVItem(texuv, prop.getMaterial());
          Iterator<Point2d> fuvsIt = fuvs != null ? 
              fuvs.getPrimSource(fix).generate(Point2d.class, face, orient, mesh, prop).iterator() : null;

          Runnable addNextAttrib = getFaceAttribAdder(attribs, fnormIt, fuvsIt);
          for (int n = 0; n < mesh.indices.length; n += 3) {
            edgeids.clear();
            attribs.clear();
            for (int o = 0; o < 3; ++o) {
              tpoints[0][o] = mesh.vertices[mesh.indices[n + o]];
              edgeids.add(fcreaseit.next() ? creaseid : nocreaseid);
              addNextAttrib.run();
            }
            model.addPolygonFace(new Plane3d(true, tpoints[0]), tpoints, 
                new int[] {id}, edgeids, attribs);
          }
          
          ++fix;
        }
      }
    });
    
    return model;
  }
  
  /**
   * With no normal or UV source, the adder does nothing and attribs stays empty. Otherwise each
   * call appends one ModelAttrib, with a sentinel for whichever part is missing.
   */
  private static Runnable getFaceAttribAdder(List<ModelAttrib> attribs, Iterator<Vector3d> normIt, Iterator<Point2d> ftexuvIt) {
    if (ftexuvIt == null && normIt == null)
      return () -> {};
    
    return () -> {
      Vector3d normal = normIt != null ? normIt.next() : s_invalidNormal;
      Point2d uv = ftexuvIt != null ? ftexuvIt.next() : s_invalidUV;
      attribs.add(new ModelAttrib(normal, uv));
    };
  }
  
  /**
   * Creates a new GeomNodeLeaf from the given Model.
   * 
   * @param srcModel
   * @param faceProps
   * @param isSolid
   * @param orientSolidFaces
   * @return 
   */
  public static GeomNodeLeaf toGeomNode(Model srcModel, IPropsSrc faceProps, boolean isSolid, boolean orientSolidFaces) { 
    return toGeomNode(srcModel, srcModel.getFaces(), faceProps, isSolid, orientSolidFaces);
  }
  
  /**
   * Turns each face into a polygon with per-face orient, crease, normal and UV elements, taking
   * props in face order. When orienting a subset of faces, those faces are first copied into a
   * fresh Model so orientation is computed over them alone.
   */
  public static GeomNodeLeaf toGeomNode(Model srcModel, Collection<Face> faces, IPropsSrc faceProps, boolean isSolid, boolean orientSolidFaces) { 
    List<IGeom> geoms = new ArrayList<>(faces.size());
    ElementsBuilder elements = new ElementsBuilder();
    List<Boolean> creaseList = new ArrayList<>();
    List<Vector3d> normalList = new ArrayList<>();
    List<Point2d> uvList = new ArrayList<>();
    Iterator<IPrimProps> propsIt = faceProps.iterator();
    
    if (orientSolidFaces && faces.size() != srcModel.getFaces().size()) {
      // for orient
      srcModel = new Model(srcModel.getAttributeInterpolator());
      srcModel.add(faces, Collections.emptyList(), Collections.emptyList());
      faces = srcModel.getFaces();
    }
    final Model fSrcModel = srcModel;
    
    // Falls back to treating every face as positively oriented when orientation is off or cannot
    // be determined.
    Supplier<Predicate<Face>> getPosFaces = () -> {
      if (orientSolidFaces) {
        Predicate<Face> posFaces = NmtSolidUtil.getSolidFaceOrients(fSrcModel);
        if (posFaces != null)
          return posFaces;
      }
      return Predicates.alwaysTrue();
    };

    Predicate<Face> posFaces = getPosFaces.get();
    for (Face face : faces) {
      IPrimProps props = propsIt.next();
      
      creaseList.clear();
      normalList.clear();
      uvList.clear();
      boolean[] normalsValid = {true}, uvsValid = {true};
      Consumer<ModelAttrib> attrsResult = attrs -> {
        if (attrs != INVALID_ATTRIB && attrs != null) {
          if (attrs.normal != s_invalidNormal)
            normalList.add(attrs.normal);
          else
            normalsValid[0] = false;
          
          if (attrs.texuv != s_invalidUV)
            uvList.add(attrs.texuv);
          else
            uvsValid[0] = false;
        } else {
          normalsValid[0] = false;
          uvsValid[0] = false;
        }
      };
      
      IPolygon poly = toPoly(srcModel, face, eids -> {
        // An edge is creased if it carries CREASEID or lacks NOCREASEID, so edges with neither
        // group count as creased.
        boolean crease = NmtUtil.findGroup(eids, CREASEID) ||
            !NmtUtil.findGroup(eids, NOCREASEID);
        creaseList.add(crease);
      }, attrsResult);
      
      boolean isOrientPos = posFaces.test(face);
      IElemSource<Elements.Orient> orient = isOrientPos ? 
          Elements.CCW : Elements.CW;
      elements.add(Elements.ORIENT, orient, 1);

      geoms.add(poly);
      
      elements.add(Elements.CREASE, new ElementPoly<>(
          theUtil.toArray(creaseList, Boolean.class)), 1);

      IElemSource<Vector3d> normals;
      // A single invalid vertex normal drops normals for the whole face.
      if (!normalsValid[0]) {
        normals = Elements.NO_NORMAL;
      } else {
        // need to reverse the normal list if face orientation is negative
        List<Vector3d> finalNormals = isOrientPos ?
          normalList : theUtil.map(normalList, v -> Util3D.negate(v));
        normals = new ElementPoly<>(theUtil.toArray(finalNormals, Vector3d.class)); 
      }
      elements.add(Elements.NORMAL, normals, 1);
      
      String uvSet = props.getMaterial() != null ? 
          props.getMaterial().getAttributes().getUVSet() : null;
      // UVs are stored only when the material names a UV set and every vertex had a valid UV.
      if (uvsValid[0] && uvSet != null) {
        elements.addUV(uvSet, new ElementPoly<>(
            theUtil.toArray(uvList, Point2d.class)), 1);
      }
      
      elements.next(1);
    }
    
    IGeom geom = melvotra.geometry.objs.GeomUtil.group(geoms);
    if (isSolid)
      geom = new SolidGeom(geom);
    
    melvotra.util.IPropertySet elems = elements.finish();
    // In this debug mode, every edge is marked creased regardless of the computed flags.
    if (EltaBex.FDS7_DEBUG) {
      elems = Elements.copyOf(elems);
      elems.set(Elements.CREASE, Elements.ALL_CREASE);
      elems = Elements.finalizeElements(elems);
    }
    
    return GeomNodeUtil.newNode(geom, elems);
  }
  // </editor-fold>
}
