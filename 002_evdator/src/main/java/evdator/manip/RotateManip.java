/*
 * Builds a rotation by an angle about an axis through a base point, and rebuilds the transform
 * maker through modify whenever one of the three changes. The constructor starts at 0 degrees
 * about +Z through the origin. A new selection moves the base to the center of its bounds unless
 * copy mode is on. reset zeroes only the angle and keeps axis and base.
 */
package evdator.manip;

import java.util.Collection;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.scene3d.tools.transform.RotateTool;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

import evdator.Intl;
import evdator.actions.TransformAction;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;

public class RotateManip extends ATransformManip
{
private final EvdatorData d_data;

private Vector3d d_axis = null;
private UnitPoint3D d_base = null;
private UnitDouble d_angle = null;

public RotateManip(EvdatorData md, ModelView mv, GlobalDisplayMgr dispMgr, GlobalDisplayMgr xformDispMgr)
	{ super(mv, dispMgr, xformDispMgr);
	  d_data = md;
	  d_angle = new UnitDouble(0, NonSI.DEGREE_ANGLE);
	  d_base = new UnitPoint3D(0,0,0, SI.METER);
	  d_axis = new Vector3d(0,0,1);
	  updateXform(); }

@Override
public void setSelection(Collection<? extends IMerlinObj> objs)
	{
	pause();
	super.setSelection(objs);
	// In copy mode the base stays where it was, so further copies turn about the same point.
	if (!getCopyMode()) setBaseToCenter();
	resume();
	}

public void setRotateAxis(Vector3d rotAxis)
	{
	if (!lock()) return;
	// Copies the vector, so later edits to the caller's object leave the axis unchanged.
	d_axis = new Vector3d(rotAxis);
	updateXform();
	release();
	}

public Vector3d getAxis()
	{ return d_axis; }

public void setBaseToCenter()
	{
	// Merges the bounds of every geometry under the selection; the box center, in
	// Geometry.LENGTH_UNIT, becomes the base.
	AABox bounds = new AABox();
	for (IMerlinGeomSrc obj : TransformAction.getGeom(d_data, getSelection()))
		bounds.add(obj.getBounds());
	setBase(new UnitPoint3D(bounds.getCenter(), Geometry.LENGTH_UNIT));
	}

public void setBase(UnitPoint3D base)
	{
	if (!lock()) return;
	d_base = base;
	updateXform();
	release();
	}

public UnitPoint3D getBase()
	{ return d_base; }

public void setAngle(UnitDouble angle)
	{
	if (!lock()) return;
	d_angle = angle;
	updateXform();
	release();
	}

public UnitDouble getAngle()
	{ return d_angle; }

@Override
protected void reset()
	{ d_angle = new UnitDouble(0, NonSI.DEGREE_ANGLE); }

@Override
protected String getActionName()
	{ return Intl.intl("Rotate"); }

/**
 * Base and angle are converted to Geometry units, and getDOF is passed as a supplier rather than
 * as a value.
 */
private void updateXform()
	{ modify(RotateTool.generateTransforms(() -> getDOF(),
		d_base.getPoint3dValue(Geometry.LENGTH_UNIT),
		d_axis,
		d_angle.getValue(Geometry.ANGLE_UNIT))); }
}
