package eltabex.mv.snappers;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;

/** A grid the drawing tools snap to: the sketch grid or the divisions of the model's meshes. */
public interface IGridSnapper
{
	/**
	 * The cell of the grid around p in the plane across the axis (0 X, 1 Y, 2 Z): a box flat along the axis at the
	 * coordinate of p; null if the grid has no cell there.
	 */
	AABox getCell(Point3d p, int axis);
}
