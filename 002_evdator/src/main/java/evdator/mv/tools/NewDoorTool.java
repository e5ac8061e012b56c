/*
 * Places a door on schematic rooms through the DoorBuilder props. While hovering, the door is
 * fitted from the cursor snaps with only P1. A press and drag fit P1 from the press snaps and P2
 * from the current ones. The release refits with one point if the drag was short, adds the door
 * when valid, then finishes. d_p1 caches the press snap info until resetData clears it, along with
 * P2, on finish or cancel.
 */
package evdator.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.SnapInfo;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.IsectInfo;

import evdator.builders.DoorBuilder;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.mv.ModelView;
import evdator.util.MerlinUtil;

public class NewDoorTool
    extends MerlinTool<DoorBuilder>
{
  /**
   * Set by the first two-point update after a reset, so later drags pair it with the current
   * snaps.
   */
  private SnapInfo d_p1 ;

  public NewDoorTool( ModelView mv )
  {
    super( mv, new Func() ) ;

    setSnapInfo( SnapMode.FILTERED_TWO_PASS,
                 new DefaultFilter( ISchematicRoom.class ) ) ;
  }

  @Override
  public boolean cancel()
  {
    resetData() ;
    return super.cancel() ;
  }

  public void finish()
  {
    // Clearing happens before the base finish, so a new door starts with no cached press and no
    // P2.
    resetData() ;
    
    super.finish() ;
  }

  private void resetData()
  {
    d_p1 = null ;
    props().setP2( null ) ;
  }

  @Override
  protected void toggleModifier()
  {
    // Each toggle negates the maximum width, so two toggles bring back the original value.
    props().setMaxWidth( props().getMaxWidth().negate() ) ;
  }

  private void createDoorOnePoint()
  {
    props().pause() ;
    try
    {
      props().setP2( null ) ;
      Collection<IsectInfo> isects = getP1().snaps ;
      // The first snap that yields a valid door returns at once, and finally still resumes the
      // builder. If no snap is valid, or there are none, P1 falls back to the reference snap.
      for( IsectInfo ii : isects )
      {
        props().setP1( MerlinUtil.getUPoint3D(ii.isectPoint) ) ;
        if( props().isValidDoor() ) return ;
      }

      props().setP1( MerlinUtil.getUPoint3D(getP1().referenceSnap) ) ;
    }
    finally
    {
      props().resume() ;
    }
  }

  private void createDoorTwoPoint()
  {
    props().pause() ;
    try
    {
      // mousePressed calls this method first, so d_p1 normally holds the snaps at the press
      // position.
      if( d_p1 == null ) d_p1 = getP0() ;
      
      Collection<IsectInfo> isects0 = d_p1.snaps ;
      Collection<IsectInfo> isects1 = getP1().snaps ;
      // Every start snap is paired with every current snap until one pair is valid. For example,
      // three start snaps and four current snaps give up to twelve pairs. If none is valid, P1
      // becomes the current reference snap and P2 keeps the last value tried.
      for( IsectInfo loc1 : isects0 )
      {
        props().setP1( MerlinUtil.getUPoint3D(loc1.isectPoint) ) ;

        for( IsectInfo loc2 : isects1 )
        {
          props().setP2( MerlinUtil.getUPoint3D(loc2.isectPoint) ) ;
          if( props().isValidDoor() ) return ;
        }
      }

      props().setP1( MerlinUtil.getUPoint3D(getP1().referenceSnap) ) ;
    }
    finally
    {
      props().resume() ;
    }
  }

  protected static class Func
      extends AToolFunction<NewDoorTool>
  {
    public Cursor getCursor( NewDoorTool tool )
    {
      return null ;
    }

    @Override
    public void mouseMoved( NewDoorTool tool, MouseEvent e )
    {
      // During a drag, mouseDragged does the update instead.
      if( !tool.isDragging() )
      {
        tool.createDoorOnePoint() ;
      }
    }

    @Override
    public void mouseDragged( NewDoorTool tool, MouseEvent e )
    {
      tool.createDoorTwoPoint() ;
    }

    @Override
    public void mousePressed( NewDoorTool tool, MouseEvent e )
    {
      tool.createDoorTwoPoint() ;
    }
    
    public void mouseReleased( NewDoorTool tool, MouseEvent e )
    {
      tool.props().pause() ;

      // if there was no drag, we need to recompute
      if( !tool.aboveTolerance( 0 ) )
      {
        tool.createDoorOnePoint() ;
      }

      // The door is added only when valid. finish runs either way, clearing d_p1 and P2.
      if( tool.props().isValidDoor() )
      {
        tool.props().addDoor( e.getComponent() ) ;
      }
      
      tool.props().resume() ;
      
      tool.finish() ;
    }
  }
}
