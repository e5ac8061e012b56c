/*
 * Describes an output slice on an axis-aligned plane, stored as an axis index (X, Y or Z) and a
 * location along that axis, and converts it to and from editable geometry. getSliceGeom builds a
 * SliceGeom by clipping the plane against the bounding box of each grid in the domain, giving one
 * rectangle for each grid the plane crosses. Edited geometry comes back through setGeom, either as
 * a SliceGeom whose plane and location are taken directly or as a PlanarSurface whose plane
 * convert snaps to the nearest axis. SliceGeom carries its plane, location and grids through
 * optimize, transform and handle drags, so each result is rebuilt into quads against the same
 * grids.
 */
package eltabex.domain.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.INamed;
import eltabex.domain.quantity.IQuantity;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.APlaneHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.PlanarSurface;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.Pair;

public class PlanarSlice extends Slice implements INamed {
  static final long serialVersionUID = 1L;
  
  public static final int X = 0;
  public static final int Y = 1;
  public static final int Z = 2;

  /**
   * Axis index, one of X, Y or Z; any other value makes getQuads add no rectangles and
   * getDefaultName start with an empty label.
   */
  private int d_plane; 

  private UnitDouble d_location;

  public PlanarSlice(int plane, UnitDouble location, IQuantity measurement,
    boolean includeFlowVector, boolean cellCentered, String name)
  {
    // The super call receives a name built from plane, location and measurement, because no field
    // can be assigned before it; a non-null name then replaces that default.
    super(measurement, includeFlowVector, cellCentered, getDefaultName(plane, location, measurement));
    if (name != null) {
      setName(name);
    }
    d_plane = plane;
    d_location = location;
  }

  public PlanarSlice(int plane, UnitDouble location, IQuantity measurement,
    boolean includeFlowVector, boolean cellCentered)
  {
    this(plane, location, measurement, includeFlowVector, cellCentered, null);
  }

  public PlanarSlice(PlanarSurface geom, IQuantity quantity,
    boolean includeFlowVector, boolean cellCentered, String name)
  {
    super(quantity, includeFlowVector, cellCentered, name);
    // convert snaps the surface's plane to its closest axis, so a surface whose normal is not
    // along an axis still yields X, Y or Z.
    Pair<Integer, UnitDouble> plane = convert(geom.plane);
    d_plane = plane.v1;
    d_location = plane.v2;
  }

  /**
   * See definitions for the planes, i.e., X, Y, Z.
   **/
  public int getPlane() {
    return d_plane;
  }

  public void setPlane(int plane) {
    d_plane = plane;
    changedEvt();
  }

  public UnitDouble getLocation() {
    return d_location;
  }

  public void setLocation(UnitDouble newLoc) {
    d_location = newLoc;
    changedEvt();
  }

  public boolean equals(Object obj) {
    if (obj == this) { return true; }
    // Requires exactly the same class, so a PlanarSlice never equals a plain Slice or a subclass;
    // super.equals compares name, flags, measurement and tags.
    if (obj == null || obj.getClass() != getClass()) { return false; }
    PlanarSlice rec = (PlanarSlice)obj;
    return super.equals(rec)
      && d_plane == rec.d_plane
      && d_location.equals(rec.d_location);
  }

  public void restoreFrom(PlanarSlice base) {
    // Every editable field is copied from base; the setters, each of which calls changedEvt, run
    // between pauseUpdates and resumeUpdates.
    pauseUpdates();
    setName(base.getName());
    setPlane(base.getPlane());
    setLocation(base.getLocation());
    setCellCentered(base.isCellCentered());
    setIncludeFlowVector(base.includeFlowVector());
    setQuantity(base.getQuantity());
    resumeUpdates();
  }

  public AABox getBounds() {
    // The slice reports itself as unbounded on all three axes, whatever grids it crosses.
    return new AABox(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
      Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
  }

  /**
   * Maps a plane to an axis index and a signed location: the normal's closest axis selects X, Y or
   * Z (any other result falls to Z), and the location is the plane's w term, with its sign set by
   * the direction of the normal.
   */
  private static Pair<Integer, UnitDouble> convert(Plane3d plane) {
    /**
     * @todo:  need to correct it when plane3d is not axis-aligned.
     **/
    Vector3d normal = plane.getNormal();
    int axis = Util3D.getClosestAxis(normal);
    Vector3d adir;
    int saxis;
    switch (axis) {
      case X:
        adir = GeomConstants.VEC3D_XPOS;
        saxis = X;
        break;
      case Y:
        adir = GeomConstants.VEC3D_YPOS;
        saxis = Y;
        break;
      default:
        adir = GeomConstants.VEC3D_ZPOS;
        saxis = Z;
        break;
    }
    // With the convention used in transform, x = 3 is (1,0,0,-3): the dot with +X is positive, so
    // val = -w = 3; written as (-1,0,0,3), the dot is negative, so val = w = 3 again.
    double val = adir.dot(normal) < 0 ? plane.w : -plane.w;
    return new Pair<Integer, UnitDouble>(saxis, new UnitDouble(val, Geometry.LU));
  }

  /**
   * A group of rectangles, one per grid whose box the plane touches, that also keeps plane, loc
   * and grids so optimize, transform and the handle can build a new SliceGeom from them.
   */
  public static class SliceGeom extends GeomGroup {
    private static final long serialVersionUID = -4738852155242983374L;
    
    public final Collection<? extends Grid> grids; 
    public final int plane;
    public final double loc;
    public SliceGeom(int plane, double loc, Collection<? extends Grid> grids) {
      this(getQuads(plane, loc, grids), plane, loc, grids);
    }

    private SliceGeom(List<? extends IGeom> quads, int plane, double loc, Collection<? extends Grid> grids) {
      super(quads);
      this.plane = plane;
      this.loc = loc;
      this.grids = grids;
    }

    /**
     * Each grid adds at most one rectangle. When loc lies within the grid box along the slice
     * axis, ends included, the box's extent in the two other axes becomes a rectangle at loc. For
     * example, Z at 1.5 against a box from (0,0,0) to (2,4,3) gives X 0..2 by Y 0..4, while Z at 5
     * adds nothing. No grids, or no crossing, yields an empty list.
     */
    private static List<AARectangle> getQuads(int plane, double loc, Collection<? extends Grid> grids) {
      List<AARectangle> quads = new ArrayList<AARectangle>();
      for (Grid g : grids) {
        AABox bounds = g.getGeom().getBoundingBox(new AABox());
        switch (plane) {
          case X:
            if (bounds.getMinX() <= loc && loc <= bounds.getMaxX()) {
              quads.add(new AARectangle((byte) 0, loc, bounds.getMinY(),  bounds.getMinZ(),  bounds.getMaxY(), bounds.getMaxZ(), false));
            }
            break;
          case Y:
            if (bounds.getMinY() <= loc && loc <= bounds.getMaxY()) {
              quads.add(new AARectangle((byte) 1, loc, bounds.getMinX(),  bounds.getMinZ(),  bounds.getMaxX(), bounds.getMaxZ(), false));
            }
            break;
          case Z:
            if (bounds.getMinZ() <= loc && loc <= bounds.getMaxZ()) {
              quads.add(new AARectangle((byte) 2, loc, bounds.getMinX(),  bounds.getMinY(),  bounds.getMaxX(), bounds.getMaxY(), false));
            }
            break;
        }
      }
      return quads;
    }

    @Override
    public GeomGroup optimize(IPointOptimizer pool) {
      GeomGroup optimized = super.optimize(pool);
      // Re-wraps the optimized children in a SliceGeom so plane, location and grids survive; a
      // plain GeomGroup would lose the transform and handle behaviour.
      return optimized == this ? this : new SliceGeom(optimized.children, this.plane, this.loc, this.grids);
    }

    @Override
    public IDOF getDOF() {
      return IDOF.ALIGNED;
    }

    @Override
    public IGeom transform(TransformInfo ti, int options) {
      // The slice's plane is transformed instead of its rectangles, and quads for the new plane
      // are rebuilt from the same grids.
      if (ti.isIdentity()) { return this; }

      // transform the poitn and vector and see where we end up
      Matrix4d xform = ti.getMatrix();
      Plane3d plane;
      switch (this.plane) {
        case X:
          // Each plane is built as (normal, w) with w = -loc, so every point p on it satisfies n·p
          // + w = 0.
          plane = new Plane3d(1, 0, 0, -loc);
          break;
        case Y:
          plane = new Plane3d(0, 1, 0, -loc);
          break;
        case Z:
          plane = new Plane3d(0, 0, 1, -loc);
          break;
        default:
          assert false;
          plane = null;
      }
      plane = plane.transformBy(xform);
      // For a unit normal, -w times the normal is the point of the plane nearest the origin; for x
      // = 3 this is (3,0,0).
      Point3d pOnPlane = new Point3d(-plane.x*plane.w, -plane.y*plane.w, -plane.z*plane.w);
      Vector3d newNorm = plane.getNormal();
      // A rotated plane is snapped to its closest axis, and the new location is pOnPlane's
      // coordinate on that axis; translating Z at 1 by (0,0,2) gives (0,0,1,-3) and so Z at 3.
      int newAxis = Util.getClosestAxis(newNorm);

      switch (newAxis) {
        case 0:
          return new SliceGeom(X, pOnPlane.x, grids);
        case 1:
          return new SliceGeom(Y, pOnPlane.y, grids);
        case 2:
          return new SliceGeom(Z, pOnPlane.z, grids);
        default:
          // An axis index outside 0..2 leaves the geometry as it is.
          return this;
      }
    }

    @Override
    public void generateManipHandles(Consumer<? super IHandle> handles) {
      handles.accept(new Handle(this));
    }

    /**
     * Plane-drag handle whose hooks supply the normal for the slice axis and build a new SliceGeom
     * shifted by the drag offset.
     */
    private static class Handle extends APlaneHandle<SliceGeom> {
      public Handle(SliceGeom geom) {
        super(geom);
      }

      @Override
      public boolean equals(Object obj) {
        // Also requires the other object to be a Handle, so a base-class match alone is not
        // enough.
        return super.equals(obj) && obj instanceof Handle;
      }

      @Override
      public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getManipGeom());
      }

      @Override
      protected Vector3d getPlaneNormal(SliceGeom geom) {
        // Positive axis direction for each of X, Y and Z; any other plane value gives null.
        switch (geom.plane) {
          case X:
            return GeomConstants.VEC3D_XPOS;
          case Y:
            return GeomConstants.VEC3D_YPOS;
          case Z:
            return GeomConstants.VEC3D_ZPOS;
          default:
            return null;
        }
      }

      @Override
      protected SliceGeom modify(SliceGeom origGeom, double offset) {
        // Shifts loc by offset and keeps the grids, so the new quads are clipped against the same
        // grids; Y at 2 with offset -0.5 gives Y at 1.5.
        return new SliceGeom(origGeom.plane, origGeom.loc + offset, origGeom.grids);
      }
    }
  }

  public IGeom getSliceGeom() {
    PyroMod domain = getDomain();
    // Falls back to the application's mediator while the slice has no domain; if that is null too,
    // no grids are used and the result has no rectangles.
    if (domain == null) {
      domain = EltaBex.getApp().getMediator();
    }
    Collection<? extends Grid> grids = domain != null ? domain.getGridManager().flatten() : Collections.<Grid>emptyList();
    return new SliceGeom(d_plane, d_location.getValue(Geometry.LU), grids);
  }

  public void setGeom(IGeom geom) {
    // A SliceGeom gives plane and location directly and a PlanarSurface is snapped by convert; any
    // other geometry is ignored and fires no change event.
    if (geom instanceof SliceGeom) {
      SliceGeom sg = (SliceGeom)geom;
      d_plane = sg.plane;
      d_location = new UnitDouble(sg.loc, Geometry.LU);
      changedEvt();
      return;
    }
    if (!(geom instanceof PlanarSurface)) { return; }
    PlanarSurface ps = (PlanarSurface)geom;
    Pair<Integer, UnitDouble> plane = convert(ps.plane);
    d_plane = plane.v1;
    d_location = plane.v2;
    changedEvt();
  }

  /**
   * Value key over plane, location, measurement and name: equals compares all four and hashCode
   * sums their hashes, so equal keys hash alike. All four must be non-null, since both methods
   * call methods on each.
   */
  public static class PlanarSliceHash {
    private final Integer d_plane;
    private final UnitDouble d_loc;
    private final IQuantity d_measurement;
    private final String d_name;

    public PlanarSliceHash(int plane, UnitDouble loc, IQuantity measurement, String name) {
      d_plane = plane;
      d_loc = loc;
      d_measurement = measurement;
      d_name = name;
    }

    public int hashCode() {
      return d_plane.hashCode() + d_loc.hashCode() + d_measurement.hashCode() + d_name.hashCode();
    }

    public boolean equals(Object obj) {
      if (!(obj instanceof PlanarSliceHash)) { return false; }
      PlanarSliceHash hash2 = (PlanarSliceHash)obj;
      return hash2.d_plane.equals(d_plane) && hash2.d_loc.equals(d_loc)
          && hash2.d_measurement.equals(d_measurement) && hash2.d_name.equals(d_name);
    }
  }
  
  @Override
  public String toString() {
    return getName();
  }

  @Override
  public boolean isSetNameSupported() {
    return true;
  }

  public String getDefaultName() {
    // Built from the current fields, so it can differ from the stored name once a setter or
    // setName has changed either.
    return getDefaultName(getPlane(), getLocation(), getQuantity());
  }

  /**
   * Starts with the axis label from Intl.intl, then appends " = " and the formatted location, and
   * ": " and the quantity description, each only when non-null; an unknown plane leaves the label
   * empty.
   */
  public static String getDefaultName(int plane, UnitDouble location, IQuantity quantity) {
    String defaultName = "";
    switch (plane) {
      case X:
        defaultName = Intl.intl("X");
        break;
      case Y:
        defaultName = Intl.intl("Y");
        break;
      case Z:
        defaultName = Intl.intl("Z");
        break;
    }
    
    if (location != null) {
      defaultName = defaultName + " = " + Global.format(location);
    }
    
    if (quantity != null) {
      defaultName = defaultName + ": " + quantity.getDescription();
    }
    return defaultName;
  }
}
