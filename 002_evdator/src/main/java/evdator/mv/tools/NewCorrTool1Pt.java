/*
 * Creates a corridor from one click, or from a press and drag, over schematic room geometry. The
 * mouse handlers in Func write snapped points 0 and 1 into the CorridorBuilder props, pausing it
 * around each batch of edits. The resulting prop changes come back through propsChanged, which
 * either finishes the tool on completion or rebuilds a preview of the built corridor in tool scene
 * 0. d_lastDisplay records that preview so the next update or deactivate can remove it.
 */
package evdator.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import melvotra.scene3d.nativebuffered.ISceneObject;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;

import evdator.builders.CorridorBuilder;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicCorridor;
import evdator.mv.ModelView;
import evdator.mv.displays.GeomDispMgr;

public class NewCorrTool1Pt<T extends CorridorBuilder>
  extends MerlinTool<T>
{
  /**
   * The preview now in tool scene 0, or null when there is none. removeLastDisplay and
   * updateDisplay keep at most one preview there.
   */
  private GeomDispMgr.Display d_lastDisplay = null ;

  public NewCorrTool1Pt( ModelView mv )
  {
    super( mv, new Func()) ;

    // Two-pass snapping through SnapFilter, so only room faces, face edges and face vertices are
    // candidates.
    setSnapInfo( SnapMode.FILTERED_TWO_PASS, new SnapFilter() ) ;
  }

  private static class SnapFilter extends DefaultFilter
  {
    public SnapFilter()
    {
      super( new Class[] {ISchematicRoom.class},
	     new GeomType[] {GeomType.FACE_EDGE,GeomType.FACE_VERTEX,GeomType.FACE} ) ;
    }

    @Override
    public boolean acceptPickObjType( Class type )
    {
      // Any SchematicCorridor type is rejected even when the base filter accepts it, so a new
      // corridor never snaps onto an existing one.
      return
	super.acceptPickObjType(type) &&
	!SchematicCorridor.class.isAssignableFrom( type ) ;
    }
  }

  @Override
  public void activate() { super.activate() ;}

  public void deactivate()
  {
    // The repaint that removeLastDisplay requests is held until resumeRepaint, after the base tool
    // has also deactivated.
    pauseRepaint() ;
    removeLastDisplay() ;
    super.deactivate() ;
    resumeRepaint() ;
  }

  @SuppressWarnings({"unchecked"})
  @Override
  protected void propsChanged( T props, Object arg )
  {
    // On COMPLETED the tool finishes and no preview is rebuilt. Any other change rebuilds the
    // preview.
    if( props().aPropChanged( CorridorBuilder.COMPLETED ) )
    {
      finish() ;
    }
    else
    {
      updateDisplay() ;
    }
  }

  @Override
  public boolean cancel()
  {
    props().cancel() ;
    return super.cancel() ;
  }

  private void updateP1( Iterable<IsectInfo> isects )
  {
    props().pause() ;

    // Clear both points, then take the first snap location that
    // gives a valid corridor.

    props().setPoint( 0, null, true ) ;
    props().setPoint( 1, null, true ) ;
    
    // Each snap is tried as point 0 in order, and the loop stops at the first one that makes the
    // builder valid. For snaps [vertex, edge, face] with only the edge valid, the edge is kept. If
    // none is valid, the last one tried stays. If there are no snaps, both points stay null.
    for( IsectInfo ii : isects )
    {
      props().setPoint( 0, ii.isectPoint, true ) ;
      if( props().isValid() ) break ;
    }
    props().resume() ;
    repaintSurface() ;
  }

  @SuppressWarnings({"UnusedDeclaration"})
  private boolean isOnePoint() { return !isDragging() ; }

  @SuppressWarnings({"UnusedDeclaration"})
  private boolean isTwoPoint() { return isDragging() ; }

  private void removeLastDisplay()
  {
    if( d_lastDisplay != null )
    {
      getModelView().getToolScenes()[0].removeSceneObjects( d_lastDisplay ) ;
      d_lastDisplay = null ;
      repaintSurface() ;
    }
  }

  private void updateDisplay()
  {
    pauseRepaint() ;
    removeLastDisplay() ;

    // build() is called once for this check and again for the display, so the two calls can return
    // different objects.
    if( props().build() != null )
    {
      GeomDispMgr.Display disp =
	new GeomDispMgr.Display( getModelView().getDisplayProps(),
				 props().build() ) ;
      
      getModelView().getToolScenes()[0].addSceneObjects( disp ) ;
      d_lastDisplay = disp ;
      repaintSurface() ;
    }

    resumeRepaint() ;
  }

  protected static class Func<PropT extends CorridorBuilder>
    extends AToolFunction<NewCorrTool1Pt<PropT>>
  {
    public Cursor getCursor( NewCorrTool1Pt<PropT> tool )
    {
      return null ;  // for default cursor
    }

    public void mouseMoved( NewCorrTool1Pt<PropT> tool, MouseEvent e )
    {
      // While hovering, point 0 follows the snaps at the current cursor position, so the preview
      // tracks the mouse before any press.
      tool.updateP1( tool.getP1().snaps ) ;
    }

    public void mousePressed( NewCorrTool1Pt<PropT> tool, MouseEvent e )
    {
      if( e.getButton() != 1 ) return ;

      // A left press fixes point 0 from the snaps at the press position rather than the current
      // one.
      tool.updateP1( tool.getP0().snaps ) ;
    }

    public void mouseDragged( NewCorrTool1Pt<PropT> tool, MouseEvent e )
    {
      // Point 1 is placed only during a button-1 drag, and point 0 is left as the press set it.
      if( !tool.isDragging( 1 ) ) return ;

      tool.props().pause() ;
      for( IsectInfo ii : tool.getP1().snaps )
      {
	tool.props().setPoint( 1, ii.isectPoint, true ) ;
	if( tool.props().isValid() ) break ;
      }
      tool.props().resume() ;
    }

    public void mouseReleased( NewCorrTool1Pt<PropT> tool, MouseEvent e )
    {
      if( e.getButton() != 1 ) return ;

      tool.props().pause() ;

      // if the drag stayed within tolerance, drop the second point
      if( !CursorTool.aboveTolerance( 0,
				      tool.getP1().referenceSnapSc,
				      tool.getP0().referenceSnapSc ) )
      {
	tool.props().setPoint( 1, null, true ) ;
      }

      // finish runs while the builder is still paused, so the cleared point 1 and the finish are
      // seen together on resume.
      tool.props().finish( e.getComponent() ) ;
      tool.props().resume() ;
    }
  }
}
