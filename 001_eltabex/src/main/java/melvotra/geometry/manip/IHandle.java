package melvotra.geometry.manip;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * A manipulation handle of geometry: the user drags it from begin, through modify, to end; each step gives the
 * changed geometry.
 */
public interface IHandle
{
	/** @return the geometry that shows the handle (and that picking finds) */
	IGeomNode getGeom();

	/** @return how to snap while dragging the handle, or null for the default */
	Pair<SnapMode, IIsectFilter> getPickFilter();

	/** @return what to keep the dragged point on, or null for nothing */
	ISnapConstraint getConstraint(Point3d handleLoc);

	/** Starts dragging from handleLoc. */
	void begin(Point3d handleLoc, ISnapConstraint constraint);

	/** @return the geometry changed by dragging the handle to newLoc */
	Object modify(Point3d newLoc) throws ManipException;

	/** @return the final geometry */
	Object end();
}
