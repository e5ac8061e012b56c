/*
 * Turns a plane into a mirror transform for the shared transform machinery. setPlane normalizes a
 * usable plane and hands a reflection to modify; otherwise it hands over the identity. reset
 * forgets the plane.
 */
package evdator.manip;

import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;

/** Mirrors the selection across a plane.
 */
public class MirrorManip extends ATransformManip
{
private Plane3d d_mirrorPlane = null;

public MirrorManip(ModelView mv, GlobalDisplayMgr dispMgr, GlobalDisplayMgr xformDispMgr)
	{ super(mv, dispMgr, xformDispMgr); }

public void setPlane(Plane3d plane)
	{
	if (!lock()) return;
	d_mirrorPlane = plane;
	// A normal whose x, y and z are all within 1e-12 of zero cannot define a reflection. Such a
	// plane, or null, gives the identity, so isTransforming reports false.
	if (d_mirrorPlane != null && isValid(d_mirrorPlane))
		{
		Plane3d tplane = d_mirrorPlane.normalize();
		modify((i) -> { return TransformUtil.mirror(tplane); });
		}
	else
		modify((i) -> { return TransformUtil.IDENTITY; });
	release();
	}

private static boolean isValid(Plane3d plane)
	{ return !theUtil.eq0(plane.x, 1e-12) || !theUtil.eq0(plane.y, 1e-12) || !theUtil.eq0(plane.z, 1e-12); }

public Plane3d getPlane()
	{ return d_mirrorPlane; }

@Override
protected void reset()
	{ d_mirrorPlane = null; }

@Override
protected String getActionName()
	{ return Intl.intl("Mirror"); }
}
