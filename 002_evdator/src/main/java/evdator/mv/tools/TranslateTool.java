/*
 * Adapts the shared translate tool to a TranslateManip. Activation, deactivation and move vectors
 * are forwarded to that manip. Its property changes are mapped back to finishing, cancelling or
 * repainting the tool.
 */
package evdator.mv.tools;

import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Vector3d;

import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.units.UnitPoint3D;

import evdator.data.EvdatorData;
import evdator.geom.Geometry;
import evdator.manip.ATransformManip;
import evdator.manip.TranslateManip;
import evdator.mv.ModelView;
import evdator.util.MerlinProps;

/**
 * Custom TranslateTool used in Evdator. Inherits common low-level functionality from
 * melvotra.scene3d's TranslateTool.
 */
public class TranslateTool extends melvotra.scene3d.tools.transform.TranslateTool implements Observer
  {
  /**
   * Holds the manip passed to the constructor; every method reads it through val().
   */
  private final MerlinProps.WeakRef<TranslateManip> d_props =
    new MerlinProps.WeakRef<>(this);
  
  public TranslateTool(EvdatorData md, ModelView mv, TranslateManip translate,
    ModelScene toolScene, INativeDisplayProps dispProps, MerlinToolHooks tHooks)
    {
    super(mv, translate, toolScene, dispProps, tHooks);
    d_props.set(translate);
    }

  /**
   * The base tool is activated first and deactivated last, with the manip in between.
   */
  @Override
  public void activate()
    {
    super.activate();
    d_props.val().activate();
    }
  
  @Override
  public void deactivate()
    {
    d_props.val().deactivate();
    super.deactivate();
    }

  /**
   * Called when translation data changes; should update manip
   */
  @Override
  protected void setTransform(Vector3d dir)
    {
    d_props.val().pause();
    d_props.val().setMoveVec(new UnitPoint3D(dir, Geometry.LENGTH_UNIT));
    super.setTransform(dir);     
    d_props.val().resume();
    }
  
  /**
   * The checks are independent, so one notification can finish or cancel the tool and also request
   * a repaint.
   */
  @Override
  public void update(Observable o, Object arg)
    {
    final TranslateManip xform = d_props.val();
    
    // Completion of transformation
    if (xform.aPropChanged(ATransformManip.OBJS_TRANSFORMED))
      finish();    
    if (xform.aPropChanged(ATransformManip.CANCELLED))
      cancel();
    if (xform.aPropChanged(ATransformManip.TRANSFORM_CHANGED, ATransformManip.COPY_MODE_CHANGED))
      repaintSurface();
    }

  }
