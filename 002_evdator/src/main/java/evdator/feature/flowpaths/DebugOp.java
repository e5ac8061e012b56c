/*
 * Debug context-menu operation on schematic rooms, enabled in debug mode with at least one room
 * selected. Event updates about room additions, removals or selection changes recompute that
 * enabled state. Running it passes the selected rooms to draw, which removes every overlay this op
 * has added to the main scene when the selection is empty. debugRenderModel turns a model's
 * face-loop edges into point and line overlays through updateDisplay, which records each
 * GeomDisplay in geoms so clearDisplay can remove it later.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.ISceneObject;
import melvotra.scene3d.tools.transform.ATransformTool;
import melvotra.util.Events;
import melvotra.util.GroupedSequence;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.comps.IContextMenuItem;
import evdator.mv.ModelView;

public class DebugOp extends AMerlinOp implements IContextMenuItem, IEventObserver {
  
  private final UIHook uiHook =
      new UIHook(this, Intl.intl("&Debug Multiplier,-,Debug Multiplier"));
  /**
   * Scene objects this op has added, tracked by identity in insertion order; clearDisplay replaces
   * the set rather than emptying it.
   */
  private LinkedIdentityHashSet<GeomDisplay> geoms = new LinkedIdentityHashSet<>();
  
  @Override
  public void addContextMenuItem(GroupedSequence root) {
    root.getNode("create").add(uiHook);
  }
  
  @Override
  public void update(Events events) {
    IEventRecord<ISchematicRoom> revents = events.getEvents(ISchematicRoom.class);
    // Only room additions, removals and selection changes can alter the enabled state, so other
    // events are ignored.
    if (revents.hasAddedObjs() ||
        revents.hasRemovedObjs() ||
        revents.containsChange(EvdatorData.SELECTION_CHANGED)) {
      EvdatorData md = EvdatorApp.getAppData();
      assert md != null;
      updateEnabled(md);
    }
  }
  
  private void updateEnabled(EvdatorData md) {
    // Needs both debug mode and a nonempty flattened room selection; with no rooms selected the
    // item stays disabled even in debug mode.
    setEnabled(EvdatorApp.isDebug() && !md.selection.flatten(ISchematicRoom.class).isEmpty());
  }
  
  private void updateDisplay(EvdatorApp app, IGeomNode geom, IPropsSrc props) {
    ModelView mv = app.getModelView();
    GeomDisplay disp = new GeomDisplay(mv.getDisplayProps(), new ATransformTool.GeomSrc());
    // The source is cast back to GeomSrc to set its geometry, and the display is refreshed after
    // that and before it is added to the main scene.
    ATransformTool.GeomSrc src = (ATransformTool.GeomSrc) disp.getSource();
    src.display = new DisplayGeom(geom.bakeIfRecommended(), props);
    disp.update();
    
    geoms.add(disp);
    mv.getMainScene().addSceneObjects(new ISceneObject[]{disp});
  }
  
  private void clearDisplay(EvdatorApp app) {
    // Takes a snapshot and swaps in a fresh set first, so the removal loop never iterates the
    // field itself.
    List<GeomDisplay> toRemove = new ArrayList<>(geoms);
    geoms = new LinkedIdentityHashSet<>();
    ModelView mv = app.getModelView();
    for (GeomDisplay geom : toRemove) {
      mv.getMainScene().removeSceneObjects(new ISceneObject[]{geom});
    }
  }
  
  public void draw(EvdatorApp app, EvdatorData md, Set<ISchematicRoom> selected) {
    // An empty selection removes every overlay recorded in geoms.
    if (selected.isEmpty()) {
      clearDisplay(app);
      return;
    }
  }
  
  @Override
  public void run(EvdatorApp app, EvdatorData md) {
    Set<ISchematicRoom> selected = md.selection.getSelected(ISchematicRoom.class);
    draw(app, md, selected);
  }
  
  private void debugRenderModel(EvdatorApp app, Model m, Color color, double offset) {
    List<IGeom> geoms = new ArrayList<>();
    PropsBuilder props = new PropsBuilder();
    for (Face face : m.getFaces()) {
      for (FaceLoop faceLoop : face.edgeLoops) {
        for (EdgeUse edgeUse : faceLoop.edges) {
          // Copies of the vertex locations, so raising z by offset leaves the model's own vertices
          // unchanged.
          Point3d p1 = new Point3d(edgeUse.v1().loc);
          Point3d p2 = new Point3d(edgeUse.v2().loc);
          p1.z += offset;
          p2.z += offset;
          // Each primitive added to geoms is matched by one props entry in the same order: vertex
          // props for both end points, then edge props for the segment between them.
          geoms.add(new Point(p1));
          props.add(new IPrimProps.Vertex(color, 5));
          geoms.add(new Point(p2));
          props.add(new IPrimProps.Vertex(color, 5));
          geoms.add(new LineSeg(p1, p2));
          props.add(new IPrimProps.Edge(color, 5, IPrimProps.DEF_STIPPLE, 0));
        }
      }
    }
    // All edges go into one group and are shown as a single display tracked in geoms.
    updateDisplay(app, GeomNodeUtil.newNode(new GeomGroup(geoms)), props.finalizeProps());
  }
}
