/*
 * Creates a corridor in three steps, chosen by the builder's current step. At step 0, hovering and
 * pressing set point 0. At step 1, dragging sets point 1 and the release commits it. At step 2,
 * hovering places point 2 and the release finishes the corridor at the first valid snap.
 * propsChanged rebuilds the preview on cancel, width or point changes and finishes on completion.
 * The preview is the built corridor when build() returns one, and otherwise a thick line through
 * the start points.
 */
package evdator.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ISceneObject;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;

import evdator.builders.CorridorBuilder;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicCorridor;
import evdator.mv.ModelView;
import evdator.mv.displays.MerlinDispProps;

public class NewCorrTool2Pt<T extends CorridorBuilder>
  extends MerlinTool<T>
{
  /**
   * Holds either a GenericActor line or a GeomDisplay. Both kinds are removed through
   * removeObjects.
   */
  private IDisplayable d_lastDisplay ;
  
  public NewCorrTool2Pt( ModelView mv )
  {
    super( mv, new Func() ) ;

    setSnapInfo( SnapMode.FILTERED_TWO_PASS, new SnapFilter() ) ;
  }

  @SuppressWarnings({"unchecked"})
  @Override
  protected void propsChanged( T props, Object arg )
  {
    // Both checks run, so a notification carrying POINT_SET and COMPLETED rebuilds the preview and
    // then finishes.
    if( props().aPropChanged( CorridorBuilder.CANCELLED,
			      CorridorBuilder.WIDTH_CHANGED,
			      CorridorBuilder.POINT_SET ) )
    {
      regenDisplay() ;
      repaintSurface() ;
    }

    if( props().aPropChanged( CorridorBuilder.COMPLETED ) )
    {
      finish() ;
    }
  }

  @Override
  public void deactivate()
  {
    removeLastDisplay() ;
    super.deactivate() ;
    repaintSurface() ;
  }

  @Override
  public boolean cancel()
  {
    props().cancel() ;
    return super.cancel() ;
  }

  private static class SnapFilter extends DefaultFilter
  {
    @Override
    public boolean acceptGeomType( Object source, GeomType type )
    {
      // Every geometry type except whole faces is accepted, so snaps land on edges and vertices.
      return type != GeomType.FACE ;
    }

    @Override
    public boolean acceptPickObjType( Class type )
    {
      // Decides here without consulting the base filter: room types pass unless they are
      // corridors.
      return ISchematicRoom.class.isAssignableFrom( type ) &&
	     !(SchematicCorridor.class.isAssignableFrom( type )) ;
    }
  }

  @Override
  protected void toggleModifier()
  {
    // Each toggle negates the current width, so two toggles bring back the original sign.
    props().setWidth( props().getWidth().negate() ) ;
  }

  private void removeLastDisplay()
  {
    if( d_lastDisplay != null )
    {
      getModelView().getToolScenes()[0].removeObjects( d_lastDisplay ) ;
      d_lastDisplay = null ;
    }
  }

  private void regenDisplay()
  {
    removeLastDisplay() ;

    // Without point 0 there is no preview, and the old one has already been removed.
    if( props().getPoint( 0 ) == null ) return ;

    SchematicCorridor corr = props().build() ;
    if( corr == null )
    {
      Point3d[] points ;
      // When no corridor can be built yet, a line is drawn instead. It comes from getStartPoints3
      // once point 1 exists and from getStartPoints2 before that. Only the first two returned
      // points are drawn.
      if( props().getPoint( 1 ) != null )
      {
	points = props().getStartPoints3() ;
      }
      else
      {
 	points = props().getStartPoints2() ;
      }
	
      if( points != null )
      {
	// The line is placed between resetData and finalizeData.
	GenericActor actor = new GenericActor() ;
	actor.resetData() ;
	actor.setLineWidth( 6.0 ) ;
	actor.setEdgeColor( MerlinDispProps.CORRIDOR_COLOR ) ;
	actor.addLine( points[0], points[1] ) ;
	actor.finalizeData() ;
	
	d_lastDisplay = actor ;
	// The actor is added as a renderable, while a GeomDisplay is added as a scene object.
	getModelView().getToolScenes()[0]
	  .addRenderableObjects( (IRenderable) d_lastDisplay ) ;
      }
    }
    else
    {
      d_lastDisplay = new GeomDisplay( getModelView().getDisplayProps(), corr ) ;
      getModelView().getToolScenes()[0]
	.addSceneObjects( (ISceneObject) d_lastDisplay ) ;
    }
  }

  protected static class Func<PropT extends CorridorBuilder>
    extends AToolFunction<NewCorrTool2Pt<PropT>>
  {
    public Cursor getCursor( NewCorrTool2Pt<PropT> tool ) { return null ; }

    public void mouseMoved( NewCorrTool2Pt<PropT> tool, MouseEvent e )
    {
      // At step 0, the first snap becomes point 0 without a validity check. With no snaps, point 0
      // is cleared, which makes regenDisplay return without drawing.
      if( tool.props().getCurrentStep() == 0 )
      {
	Collection<IsectInfo> isects = tool.getP1().snaps ;
	
	if( !isects.isEmpty() )
	{
	  tool.props().setPoint( 0, isects.iterator().next().isectPoint, false ) ;
	}
	else
	{
	  tool.props().setPoint( 0, null, false ) ;
	}
      }
      else if( tool.props().getCurrentStep() == 2 )
      {
	// At step 2, snaps are tried as point 2 until isValid holds. If none works, point 2 is cleared
	// rather than left at the last candidate.
	tool.props().pause() ;

	Collection<IsectInfo> isects = tool.getP1().snaps ;
	boolean pointsValid = false ;
	for( IsectInfo ii : isects )
	{
	  tool.props().setPoint( 2, ii.isectPoint, false ) ;
	  if( tool.props().isValid() )
	  {
	    pointsValid = true ;
	    break ;
	  }
	}

	if( !pointsValid )
	{
	  tool.props().setPoint( 2, null, false ) ;
	}

	tool.props().resume() ;
      }
    }

    public void mousePressed( NewCorrTool2Pt<PropT> tool, MouseEvent e )
    {
      if( e.getButton() != 1 ) return ;

      // A press only sets point 0, and only at step 0. It passes true where hovering passes false.
      // Presses at other steps are ignored.
      if( tool.props().getCurrentStep() == 0 )
      {
	Collection<IsectInfo> isects = tool.getP0().snaps ;
	if( !isects.isEmpty() )
	{
	  tool.props().setPoint( 0, isects.iterator().next().isectPoint, true ) ;
	}
      }
    }

    public void mouseDragged( NewCorrTool2Pt<PropT> tool, MouseEvent e )
    {
      if( !tool.isDragging( 1 ) ) return ;

      // Candidates are checked with areStartPointsValid3 instead of isValid, because point 2 does
      // not exist yet.
      if( tool.props().getCurrentStep() == 1 )
      {
	Collection<IsectInfo> isects = tool.getP1().snaps ;

	tool.props().pause() ;
	boolean pointsValid = false ;
	for( IsectInfo ii : isects )
	{
	  tool.props().setPoint( 1, ii.isectPoint, false ) ;
	  if( tool.props().areStartPointsValid3() )
	  {
	    pointsValid = true ;
	    break ;
	  }
	}

	if( !pointsValid )
	{
	  tool.props().setPoint( 1, null, false ) ;
	}
	
	tool.props().resume() ;
      }
    }

    public void mouseReleased( NewCorrTool2Pt<PropT> tool, MouseEvent e )
    {
      if( e.getButton() != 1 ) return ;

      if( tool.props().getCurrentStep() == 1 )
      {
	// A drag within tolerance drops point 1. A longer drag commits it.
	if( !tool.dragAboveTolerance( 0 ) )
	{
	  tool.props().setPoint( 1, null, true ) ;
	}
	else
	{
	  tool.props().commitLastPoint() ;
	}
      }
      else if( tool.props().getCurrentStep() == 2 )
      {
	tool.props().pause() ;

	Collection<IsectInfo> isects = tool.getP1().snaps ;

	// The release rescans the snaps at the current position. finish runs only for the first valid
	// candidate. Each invalid one is cleared, so point 2 ends null when none fits.
	tool.props().setPoint( 2, null, false ) ;
	
	for( IsectInfo ii : isects )
	{
	  tool.props().setPoint( 2, ii.isectPoint, false ) ;

	  if( tool.props().isValid() )
	  {
	    tool.props().finish( e.getComponent() ) ;
	    break ;
	  }
	  else
	  {
	    tool.props().setPoint( 2, null, false ) ;
	  }
	}

	tool.props().resume() ;
      }

      // Runs after every left-button release, whatever the step.
      tool.repaintSurface() ;
    }
  }
}
