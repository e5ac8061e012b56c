package eltabex.gui.geom;

import eltabex.domain.IPyroGeomSrc;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.guiPanel;

/**
 * Edits where an object is: the fields of its location (geometry of type G), loaded from and saved into
 * the object.
 *
 * @param <G> the type of the geometry edited.
 */
public interface IGeomEditor<G extends IGeom>
{
	/** The panel of the fields. */
	guiPanel getPanel();

	/** Shows where the object is. */
	void load(IPyroGeomSrc obj);

	/** Puts the object where the fields say. */
	void save(IPyroGeomSrc obj);
}
