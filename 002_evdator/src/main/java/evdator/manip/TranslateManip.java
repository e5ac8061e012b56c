/*
 * Moves the selection by a vector. setMoveVec stores the vector, converts it to
 * Geometry.LENGTH_UNIT and hands TranslateTool's per-copy transforms to modify. reset clears the
 * vector.
 */
package evdator.manip;

import melvotra.scene3d.tools.transform.TranslateTool;
import melvotra.units.UnitPoint3D;

import evdator.Intl;
import evdator.geom.Geometry;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;

public class TranslateManip extends ATransformManip
{
private UnitPoint3D d_moveVec = null;

public TranslateManip(ModelView mv, GlobalDisplayMgr dispMgr, GlobalDisplayMgr xformDispMgr)
	{ super(mv, dispMgr, xformDispMgr); }

public void setMoveVec(UnitPoint3D moveVec)
	{
	if (!lock()) return;
	d_moveVec = moveVec;
	// The vector must be non-null, because it is converted before any check.
	modify(TranslateTool.generateTransforms(d_moveVec.getVector3dValue(Geometry.LENGTH_UNIT)));
	firePropChanged(TRANSFORM_CHANGED);
	release();
	}

public UnitPoint3D getMoveVec()
	{ return d_moveVec; }

@Override
protected void reset()
	{ d_moveVec = null; }

@Override
protected String getActionName()
	{ return Intl.intl("Move"); }
}
