/*
 * Adapts the shared rotate tool to a RotateManip. The tool keeps that manip in sync with itself:
 * activation and deactivation are passed on to it, and transform data is copied into it. Property
 * changes on the manip are mapped back to finishing, cancelling or repainting the tool.
 */
package evdator.mv.tools;

import java.util.Observable;
import java.util.Observer;

import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

import evdator.data.EvdatorData;
import evdator.geom.Geometry;
import evdator.manip.ATransformManip;
import evdator.manip.RotateManip;
import evdator.mv.ModelView;
import evdator.util.MerlinProps;

/**
 * Custom RotateTool used in Evdator. Inherits common low-level functionality from
 * melvotra.scene3d's RotateTool.
 */
public class RotateTool extends melvotra.scene3d.tools.transform.RotateTool implements Observer
  {
  /**
   * Holds the manip passed to the constructor; every method reaches it through val().
   */
  private final MerlinProps.WeakRef<RotateManip> d_props =
    new MerlinProps.WeakRef<>(this);
    
  public RotateTool(EvdatorData md,
    ModelView mv, RotateManip translate, ModelScene toolScene,
    INativeDisplayProps dispProps, MerlinToolHooks tHooks)
    {
    super(mv, translate, toolScene, dispProps, tHooks);
    d_props.set(translate);
    }
  
  /**
   * The base tool is activated before the manip, and deactivate() runs the two in the reverse
   * order.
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
   * The three checks are separate ifs, so one notification can both finish or cancel the tool and
   * trigger a repaint.
   */
  @Override
  public void update(Observable o, Object arg)
    {
    final RotateManip xform = d_props.val();
    
    // Completion of transformation
    if (xform.aPropChanged(ATransformManip.OBJS_TRANSFORMED))
      finish();
    if (xform.aPropChanged(ATransformManip.CANCELLED))
      cancel();
    if (xform.aPropChanged(ATransformManip.TRANSFORM_CHANGED, ATransformManip.COPY_MODE_CHANGED))
      repaintSurface();
    }
  
  /**
   * Called when rotation data changes; should update manip
   */
  @Override
  protected void setTransform(RotInfo ri)
    {
    // Updates to the manip are bracketed by pause() and resume(). A null base, a null axis or a
    // NaN angle is skipped, so the manip keeps its previous value for that part.
    final RotateManip rot = d_props.val();
    rot.pause();
    super.setTransform(ri);
    if (ri.base != null)
      rot.setBase(new UnitPoint3D(ri.base, Geometry.LENGTH_UNIT));
    if (ri.axis != null)
      rot.setRotateAxis(ri.axis);
    if (!Double.isNaN(ri.angle))
      rot.setAngle(new UnitDouble(ri.angle, Geometry.ANGLE_UNIT));
    rot.resume();
    }

  }
