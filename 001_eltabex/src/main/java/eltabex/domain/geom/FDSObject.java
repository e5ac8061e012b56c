package eltabex.domain.geom;

import java.awt.Color;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.signals.ISignalSink;

/**
 * A geometry object written to the FDS input as records of its own (OBST, HOLE, VENT, INIT): it has colors
 * (one for all faces, or one a face), evacuation settings, custom FDS parameters and an input pin by which a
 * device or control activates or removes it.
 */
public interface FDSObject extends IModelObj, ISignalSink, ICustomFDSPropsContainer
{
	/** Whether the object is found by proximity searches (snapping to and finding nearby objects). */
	boolean registerProximity();

	/**
	 * The evacuation settings the object carries with its FDS records, set and read as one value.
	 */
	void setEvac(EvacProps evac);

	EvacProps getEvac();

	/** Sets one color for all faces, or one a face; a null color means the color of the surface. */
	void setColors(Color... c);

	/** One color for all faces, or one a face; never empty (a single null if none is set). */
	Color[] getColors();
}
