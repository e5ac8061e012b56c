package eltabex.domain.geom;

import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;

import melvotra.cad.bim.BIMType;

/**
 * A named object of the model's geometry tree ({@link ModelComposite}): obstructions, holes, vents, init
 * regions, particle clouds, HVAC components, imported geometry. It has a description.
 */
public interface IModelObj extends IPyroGeomSrc, INamed
{
	String getDesc();

	void setDesc(String desc);

	/** The kind of building element the object was imported as. */
	default BIMType getBIMType()
	{
		return BIMType.UNKNOWN;
	}
}
