/*
 * Base for tools that draw planar shapes at the builder's Z level. Func.getSnapConstraint confines
 * snapping to the horizontal plane at that level. The helpers lift 2D points to 3D at that level
 * and flatten the final snap to 2D. Subclasses supply the shape name and their own Func. The
 * default Func ignores presses, releases and moves, and sends drags on to the tool's mouseMoved.
 */
package evdator.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.geometry.Plane3d;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;

import evdator.builders.PlanarGeomBuilder;
import evdator.geom.Geometry;
import evdator.mv.ModelView;

public abstract class NewPlanarGeomTool<T extends PlanarGeomBuilder>
    extends MerlinTool<T>
{
  public NewPlanarGeomTool( ModelView mv, Func<? extends T,? extends NewPlanarGeomTool<T>> func )
  {
    super( mv, func ) ;

    setSnapInfo( SnapMode.FILTERED_ONE_PASS, new DefaultFilter() ) ;
  }
  
  @Override
  public boolean cancel()
  {
    props().cancel() ;
    return super.cancel() ;
  }

  protected Point3d getLoc( Point2d p2d )
  {
    if( p2d == null ) return null ;

    // The Z value is read in Geometry.LENGTH_UNIT. For example, (3, 4) at level 2.5 gives (3, 4,
    // 2.5).
    return new Point3d( p2d.x,
                        p2d.y,
                        props().getZLoc().getValue(Geometry.LENGTH_UNIT)) ;
  }

  protected Point3d getAddLoc()
  {
    return getP1().getFinalSnapLocation() ;
  }

  protected Point2d getPlanarAddLoc()
  {
    Point3d loc = getAddLoc() ;

    // z is dropped, and the result is null when there is no final snap.
    if( loc == null ) return null ;
    else return new Point2d( loc.x, loc.y ) ;
  }

  protected abstract String getShapeName() ;

  protected String getStatusMessage()
  {
    // The message reads as the shape name, a colon, then the current add location.
    return getShapeName() + ": " + toString(getAddLoc()) ;
  }

  protected static class Func<PropT extends PlanarGeomBuilder, ToolT extends NewPlanarGeomTool<PropT>>
    extends AToolFunction<ToolT>
  {
    public Cursor getCursor( ToolT tool )
    {
      return null ;  // for default cursor
    }

    public void mousePressed( ToolT tool, MouseEvent e ) {}
    public void mouseReleased( ToolT tool, MouseEvent e ) {}
    public void mouseMoved( ToolT tool, MouseEvent e ) {}
    public void mouseDragged( ToolT tool, MouseEvent e )
    {
      // Drags are treated as moves, so the same handling runs whether or not a button is held.
      tool.mouseMoved( e ) ;
    }

    public ISnapConstraint getSnapConstraint(ToolT tool)
    {
      double z = tool.props().getZLoc().getValue(Geometry.LENGTH_UNIT) ;
      // Built from a normal along +Z and the negated level. For example, a level of 2.5 gives (0,
      // 0, 1, -2.5).
      Plane3d plane = new Plane3d( 0, 0, 1, -z ) ;
      return new PlanarConstraint(plane ) ;
    }
  }
}
