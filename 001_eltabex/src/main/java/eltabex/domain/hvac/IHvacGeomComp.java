package eltabex.domain.hvac;

import eltabex.domain.geom.IModelObj;

/**
 * An HVAC component placed in space (node, duct): it is drawn in the 3D view and kept in the model's geometry
 * tree.
 */
public interface IHvacGeomComp extends IModelObj
{
}
