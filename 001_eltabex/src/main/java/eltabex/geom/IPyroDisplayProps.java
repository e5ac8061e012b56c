package eltabex.geom;

import melvotra.scene3d.geom.IDisplayProps;

/** The display settings the model's objects are drawn with in the 3D view. */
public interface IPyroDisplayProps extends IDisplayProps
{
}
