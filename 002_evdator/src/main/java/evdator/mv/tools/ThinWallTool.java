/*
 * Splits rooms along a thin wall drawn between two picked points. The first left-button release
 * stores the snapped points as the start. After that, each mouse move overwrites the end, and a
 * yellow dashed preview line is drawn between the two. The next left release runs an undoable
 * operation: RoomToolUtil.project traces the path across room faces, the segments are grouped per
 * room and added as boundaries, and any room that splits is replaced by its pieces under the same
 * parent. Releasing any other button clears both points.
 */
package evdator.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import melvotra.geometry.objs.LineSeg;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.Delete;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.RoomUtil;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.ModelView;

/**
 * Splits existing rooms with a thin wall along the line between two picked points.
 */
public class ThinWallTool extends AMerlinTool implements IConditionallyEnabledTool
  {
  /**
   * The main scene; d_actor is added to it on activate and removed on deactivate.
   */
  private final ModelScene d_scene;
  /**
   * Preview line between the two picked points, rebuilt by updateGraphics().
   */
  private final GenericActor d_actor;
  private Collection<IsectInfo> d_p0Isects = null;  // first point; null until it is picked
  /**
   * Second point. It is set only after d_p0Isects is set, and a non-null value makes the next left
   * release commit the split.
   */
  private Collection<IsectInfo> d_p1Isects = null;
  
  protected static class Func extends AToolFunction<ThinWallTool>
    {
    /**
     * Snaps are accepted only on SchematicRoom objects and on room components that are not walls.
     */
    @Override
    public ISnapConstraint getSnapConstraint(ThinWallTool tool)
      { return new RoomSnapConstraint(EvdatorApp.getAppData(), null,
        (r, c) -> r instanceof SchematicRoom && !(c instanceof ISchematicRoom.IWallComponent)); }
    @Override
    public Cursor getCursor(ThinWallTool tool)
      { return null; }
      
    @Override
    public void mouseDragged(ThinWallTool tool, MouseEvent e)
      {
      // this tool doesn't do anything with drags
      }
    
    @Override
    public void mousePressed(ThinWallTool tool, MouseEvent e)
      {
      // nothing will happen until release
      }
    
    // Stores the current snaps as the first point, or as the second once the first is set.
    private void updateIsects(ThinWallTool tool)
      {
      // An empty result means nothing snapped, so the stored points are left unchanged.
      Collection<IsectInfo> snaps = tool.getP1().getFinalSnaps();
      if (snaps.isEmpty())
        return;
      if (tool.d_p0Isects == null)
        tool.d_p0Isects = snaps;
      else
        tool.d_p1Isects = snaps;
      }

    /**
     * Before the first point exists, moves only refresh the display; afterwards each move replaces
     * the second point, so the preview follows the cursor.
     */
    @Override
    public void mouseMoved(ThinWallTool tool, MouseEvent e)
      {
      if (tool.d_p0Isects != null)
        updateIsects(tool);
      
      tool.updateGraphics();
      tool.repaintSurface();
      }
    
    @Override
    public void mouseReleased(ThinWallTool tool, MouseEvent e)
      {
      // A release that ends a drag past the tolerance is ignored, so it neither picks nor cancels.
      if (tool.dragAboveTolerance(0))
        return;
      
      // Any button other than the left one drops both points and the preview.
      if (e.getButton() != MouseEvent.BUTTON1)
        {
        tool.cancelPickPoints();
        return;
        }

      // The first release fills the first point and the next release fills the second.
      updateIsects(tool);

      // The commit and finish happen only once both points are set; after a first click the tool
      // stays active.
      if (tool.d_p1Isects != null)
        {
        tool.commitPickPoints(e);
        tool.finish();
        }
      
      tool.updateGraphics();
      tool.repaintSurface();
      }
    
    @Override
    public String getStatusMessage(ThinWallTool tool)
      {
      // Shows the coordinates of the first current snap, numbered 1 before the first point is
      // picked and 2 after.
      if (!tool.getP1().isSnapped())
        return super.getStatusMessage(tool);
      Collection<IsectInfo> isects = tool.getP1().snaps;
      int ptNum = tool.d_p0Isects == null ? 1 : 2;
      if (!isects.isEmpty())
        {
        return String.format(Intl.intl("Point %1$d: %2$s"), ptNum,
          tool.toString(isects.iterator().next().isectPoint));
        }
      return "";
      }
    }
  
  /**
   * Points and preview are cleared before the base cancel runs.
   */
  @Override
  public boolean cancel()
    {
    cancelPickPoints();
    return super.cancel();
    }

  /**
   * The preview is styled yellow, 3 wide, with stipple mask 0xFF00 (eight bits on, eight off) at
   * factor 1, and points of size 10.
   */
  public ThinWallTool(ModelView mv, EvdatorData md)
    {
    super(mv, new Func());
    this.d_scene = mv.getMainScene();
    d_actor = new GenericActor();
    d_actor.setColor(Color.YELLOW);
    d_actor.setLineWidth(3.0d);
    d_actor.setLineStipplePattern(1, (short)0xFF00);
    d_actor.setPointSize(10);
    setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
    }

  /**
   * The actor is added to the scene before the base activation; deactivate() removes it before the
   * base deactivation.
   */
  @Override
  public void activate()
    {
    d_scene.addRenderableObjects(new IRenderable[] {d_actor});
    super.activate();
    }

  @Override
  public void deactivate()
    {
    d_scene.removeRenderableObjects(new IRenderable[] {d_actor});
    super.deactivate();
    }
  
  /**
   * Commit the currently marked pick points, splitting the rooms along the line between them.
   */
  private void commitPickPoints(final MouseEvent e)
    {
    // The op uses these locals, not the fields, because resetIsects() clears the fields at the end
    // of this method.
    final Collection<IsectInfo> p0Isects = d_p0Isects;
    final Collection<IsectInfo> p1Isects = d_p1Isects;
    AMerlinOp op = new AMerlinOp()
      {
      @Override
      public void run(EvdatorApp app, EvdatorData md)
        {
        List<RoomToolUtil.Projection> projections = new ArrayList<>();
        // Only the first snap of each point is used as the path's start and end.
        RoomToolUtil.project(md, p0Isects.iterator().next().isectPoint, 
          p1Isects.iterator().next().isectPoint, projections);
        
        boolean modified = false;
        // The write lock and the undo block cover the whole edit; try-with-resources releases the
        // lock.
        try( EvdatorData.WriteLock lock = md.lockWrite())
          {
          Undo.begin(Intl.intl("Room Split"));
          // The map is keyed by identity in insertion order, so rooms are processed in the order
          // the path reaches them.
          Map<SchematicRoom, List<LineSeg>> projMap = RoomToolUtil.convertToMap(projections);
          Set<ISchematicRoom> toDelete = new HashSet<>();
          List<SchematicRoom> toClean = new ArrayList<>();  // this is as good as toAdd so only one list needed
          
          for (Map.Entry<SchematicRoom, List<LineSeg>> entry : projMap.entrySet())
            {
            SchematicRoom geom = entry.getKey();
  
            // The restore entry is recorded before addBoundary changes the room.
            Undo.insertUndoEntry_restore(md, geom);
            List<SchematicRoom> splitGeom = geom.addBoundary(entry.getValue(), 0);
            // More than one result means the boundary cut the room apart. The original is removed
            // from its parent and queued for deletion. The pieces get separated properties and
            // names from roomNameGen and join the same parent. The undo entries record the inverse
            // steps: re-add the original, delete the pieces.
            if (splitGeom.size() > 1)
              {
              // If we created new geometries, we need to split in the hierarchy
              // as well as the data tree.
              Composite<?> parent = (Composite<?>)md.hierarchy.getParent(geom);
              Undo.insertUndoEntry_add(md, geom);
              parent.remove(geom);
              toDelete.add(geom);
              Undo.insertUndoEntry_delete(md, parent, splitGeom);
              RoomUtil.assignSeparatedProps(splitGeom, md.roomNameGen);
              parent.addAll(splitGeom);
              toClean.addAll(splitGeom);
              }
            else
              toClean.add(geom);
            // Any room that receives segments marks the edit as modified, whether or not it split.
            modified = true;
            }
          
          // Replaced originals are deleted in one batch after the loop, then all new or changed
          // rooms are cleaned.
          Delete.deleteAll(md, toDelete);
          SchematicRoom.cleanup(md,  toClean);
          // With no projections, modified stays false when the undo block is closed.
          Undo.end(md, modified);
          }
        }
      };
    UIHook.run(e.getComponent(), "ThinWallTool.commitPickPoints", op, UIHook.NO_WAIT_CURSOR);
    resetIsects();
    }
  
  private void cancelPickPoints()
    {
    resetIsects();
    updateGraphics();
    }
  
  private void resetIsects()
    {
    d_p1Isects = d_p0Isects = null;
    }
  
  /**
   * The preview holds a line only while both points are set; otherwise it is left empty.
   */
  private void updateGraphics()
    {
    d_actor.resetData();
    if (d_p0Isects != null && d_p1Isects != null)
      d_actor.addLine(d_p0Isects.iterator().next().isectPoint, d_p1Isects.iterator().next().isectPoint);
    d_actor.finalizeData();
    }
  
  /**
   * The tool is enabled only when the floors contain at least one SchematicRoom.
   */
  @Override
  public boolean isEnabled(EvdatorData vd)
    {
    return !vd.floors.flatten(SchematicRoom.class).isEmpty();
    }
  
  }
