package evdator.actions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.AbstractDlgListener;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorOptions;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.geom.GeomLocator;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.gui.NewFloorDlg;
import evdator.mv.ModelView;
import evdator.mv.tools.IPointPickListener;
import evdator.mv.tools.ZPickListener;

/** Insert a new floor in the model */
public class NewFloor extends AMerlinOp {
  public static final UIHook UI_HOOK = new UIHook(new NewFloor(), evdator.Intl.intl("New Level..."));
  public NewFloor() { }
  
  /**
   * Kept across runs because UI_HOOK holds a single NewFloor, so the dialog opens with the last
   * auto-resort choice.
   */
  private boolean d_resortComps = true;
  
  @Override
  public void run(EvdatorApp app, final EvdatorData md) {
    final ModelView mv = app.getModelView();
    
    final NewFloorDlg dlg = new NewFloorDlg(app.getMainFrame());
    dlg.setAutoResort(d_resortComps);
    
    IPointPickListener pickListener = new ZPickListener() {
      final Set<UnitDouble> pickedHeights = new HashSet<>();
      @Override
      public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p) {
        // Each point picked in the viewport overwrites the dialog's level with the picked z.
        dlg.setFloorLoc(p.zu());
      }
      @Override
      public void stopPicking() { }
    };
    dlg.addDlgListener(new AbstractDlgListener() {
      @Override
      public void okPressed() {
        d_resortComps = dlg.getAutoResort();
        NewFloor.createFloorOp(null, md, dlg.getFloorLoc(), dlg.setActive(), d_resortComps);
        mv.stopChoosingPoints();
      }
      @Override
      public void cancelPressed() {
        mv.stopChoosingPoints();
      }
      @Override
      public void closePressed() {
        mv.stopChoosingPoints();
      }
    });

    // Use a modeless dialog and allow the user to pick the z-value
    // off the viewport.
    dlg.doModeless();
    // Picking starts only after the modeless dialog is shown. Every dialog exit (OK, cancel or
    // close) stops it again.
    md.ui(() -> 
        mv.startChoosingPoints(pickListener)
        );
  }
  
  static private void createFloorOp(Component c, final EvdatorData md, 
    final UnitDouble loc, final boolean setActive, final boolean resortComps) 
  {
    AMerlinOp op = new AMerlinOp() {
      @Override
      public void run(EvdatorApp app, EvdatorData md) {
        // The write lock spans the whole Undo.begin/end pair, so insertion, reordering, height
        // changes and component moves form one undo step.
        try (EvdatorData.WriteLock lock = md.lockWrite()) {
          Undo.begin(Intl.intl("New Level"));
          createFloor(md, loc, setActive, resortComps);
          Undo.end(md);
        }
      }
    };
    UIHook.run(c, "NewFloor.createFloorOp", op, 0);
  }

  /**
   * Adds a level at loc, keeps md.floors ordered by working z, and fixes the heights of the new
   * floor and the one below it.
   */
  static public Floor createFloor(final EvdatorData md, final UnitDouble loc, boolean setActive, boolean resortComponents) {
    final Floor newFloor = new Floor(loc);
    // The restore entry is recorded before the add, so undo brings md.floors back to its earlier
    // membership.
    Undo.insertUndoEntry_restore(md, md.floors);
    md.floors.add(newFloor);
    // The new floor was appended last; this reorders members from that order to ascending working
    // z.
    ReorderGroupOp reorderOp = new ReorderGroupOp(md.floors,
        new ArrayList<>(md.floors.getMembers(Floor.class)), sortFloors(md));
    Undo.insertEntry(md, reorderOp.perform());
    
    // After sorting, i-1 is the floor below and i+1 the floor above. Example: floors at 0 and 6,
    // new at 3: the floor at 0 gets height 3, the new floor height 3.
    ArrayList<Floor> floors = new ArrayList<>(md.floors.getMembers(Floor.class));
    for (int i = 0; i < floors.size(); i++) {
      if (floors.get(i) == newFloor) {
        if (i > 0) {
          UnitDouble newHeight = newFloor.getWorkingZ().sub(floors.get(i-1).getWorkingZ());
          floors.get(i-1).setHeight(newHeight);
        }
        if (i + 1 < floors.size()) {
          UnitDouble newHeight = floors.get(i+1).getWorkingZ().sub(newFloor.getWorkingZ());
          newFloor.setHeight(newHeight);
        } else {
          // A floor that is the only level (i == 0 with nothing above) keeps the height it was
          // constructed with.
          if (i > 0) {
            // The new floor is the highest floor, so give it the minimum
            // automatic floor distance as its height.
            newFloor.setHeight(
                md.floorOptions.get(FloorOptions.MIN_AUTO_FLOOR_DIST));
          }
        }
      }
    }
    
    if (resortComponents) {
      resortSchematicComponents(md, newFloor);
    }
    if (setActive) {
      // Make the new floor the working floor.
      SetActiveFloor.setActiveFloor2(md, newFloor);
    }
    return newFloor;
  }
  
  static private List<Floor> sortFloors(EvdatorData md) {
    List<Floor> sorted = new ArrayList<>(md.floors.getMembers(Floor.class));
    // Collections.sort is stable, so floors with equal working z keep their current relative
    // order.
    Collections.sort(sorted, new Comparator<Floor>() {
      @Override
      public int compare(Floor o1, Floor o2) {
        return (o1.getWorkingZ().compareTo(o2.getWorkingZ()));
      }
    });
    return(sorted);
  }
  
  /** While a new floor is being created, this method is invoked to move schematic components to the new floor
   * if they are bounded by the floor.
   * @param md
   * @param newFloor
   */
  static private void resortSchematicComponents(EvdatorData md, Floor newFloor) {
    // Get the two surrounding floors.
    Floor[] surrFloors = md.floors.getSurroundingFloors(newFloor.getWorkingZ(), 0);
    // Only checked with assertions enabled; later steps treat element 0 as the new floor and
    // element 1 as the next floor up, or null.
    assert surrFloors[0] == newFloor;
    Floor nextFloor = surrFloors[1];
    
    // Generate the planes.
    Plane3d plane1 = getWorkingPlane(newFloor, -1);
    // For the top floor there is no upper plane, so the region is bounded by plane1 alone.
    Plane3d plane2 = nextFloor != null ? getWorkingPlane(nextFloor, +1) : null;
    
    // Generate a region that is bounded by the floors.
    ConvexHull ch = nextFloor != null
        ? new ConvexHull(new Plane3d[] {plane1, plane2 })
        : new ConvexHull(new Plane3d[] {plane1 });
    
    // Find all schematic components in the region bounded by the two floors.
    List<ISchematicComp> components = new ArrayList<>();
    // Invisible and disabled components are included so they are moved along with visible ones.
    md.geomLocation.getLocator().find((ITest) ch, new CollResult(components, ISchematicComp.class), GeomLocator.INCLUDE_INVISIBLE | GeomLocator.INCLUDE_DISABLED);

    // Keep only components that are under the floors.
    components = components.stream().filter((comp) -> {
      return md.hierarchy.isDescendent(md.floors, comp);
    }).collect(Collectors.toList());
    
    // Only the new floor is offered as a target for the found components.
    FloorSortActions.resortComponents(md, components, Arrays.asList(new Floor[] {newFloor}));
  }

  /**
   * zHint is -1 for the lower bound and +1 for the upper. Example: a floor at z = 3 with zHint -1
   * gives coefficients (0, 0, -1, 3 - 1e-6). The offset is in Geometry.LENGTH_UNIT and takes
   * zHint's sign.
   */
  static private Plane3d getWorkingPlane(Floor floor, double zHint) {
    // Shift the plane slightly to handle items that are coplanar with the floor.
    double offset = zHint * 1.0E-6;
    return(new Plane3d(0.0, 0.0, zHint, -zHint * floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT) + offset));
  }  
}
