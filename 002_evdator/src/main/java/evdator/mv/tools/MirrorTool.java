/*
 * Ties the library mirror tool to the application's MirrorManip. Activation and deactivation are
 * passed on to the manip. The manip's property changes arrive through update and make the tool
 * finish, cancel or repaint. When the base tool gets a new plane, that plane is also written into
 * the manip while it is paused.
 */
package evdator.mv.tools;

import java.util.Observable;
import java.util.Observer;

import melvotra.geometry.Plane3d;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;

import evdator.data.EvdatorData;
import evdator.manip.ATransformManip;
import evdator.manip.MirrorManip;
import evdator.mv.ModelView;
import evdator.util.MerlinProps;

public class MirrorTool extends melvotra.scene3d.tools.transform.MirrorTool
  implements Observer
{
  /**
   * Reached only through val(), which each method below calls for the current manip. The reference
   * is built with this tool and then given the mirror.
   */
  private final MerlinProps.WeakRef<MirrorManip> d_props ;

  public MirrorTool( EvdatorData           md,
		     ModelView            mv,
		     MirrorManip          mirror,
		     ModelScene           toolScene,
		     INativeDisplayProps  dispProps,
		     MerlinToolHooks      tHooks )
  {
    super( mv, mirror, toolScene, dispProps, tHooks ) ;

    d_props = new MerlinProps.WeakRef<MirrorManip>( this ) ;
    d_props.set( mirror ) ;
  }

  @Override
  public void activate()
  {
    super.activate() ;
    // The base tool is activated before the manip, and deactivate undoes them in the reverse
    // order.
    d_props.val().activate() ;
  }

  @Override
  public void deactivate()
  {
    d_props.val().deactivate() ;
    super.deactivate() ;
  }

  @Override
  public void update( Observable o, Object arg )
  {
    MirrorManip xform = d_props.val() ;

    // The three checks are independent, so if one notification carries several flags, every
    // matching branch runs.
    if( xform.aPropChanged( ATransformManip.OBJS_TRANSFORMED ) )
    {
      finish() ;
    }

    if( xform.aPropChanged( ATransformManip.CANCELLED ) )
    {
      cancel() ;
    }

    if( xform.aPropChanged( ATransformManip.TRANSFORM_CHANGED
			   ,ATransformManip.COPY_MODE_CHANGED
			   ) )
    {
      repaintSurface() ;
    }
  }

  @Override
  protected void setTransform( Plane3d plane )
  {
    // pause the manip so its change events only fire after
    // we've finished updating.

    d_props.val().pause() ;
    super.setTransform( plane ) ;
    // The manip gets the same plane the base tool was just given, so the two stay in step.
    d_props.val().setPlane( plane ) ;
    d_props.val().resume() ;
  }
}
