package melvotra.geometry.objs;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.picking.GeomType;

/**
 * Receives what ray picking finds on geometry. Geometry gives the elements of a primitive if its element
 * sources know them, and null display properties (the display layer fills them in).
 */
public interface IIsectCollector
{
	/** The ray crosses face primIx of obj at p. */
	void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
		IPrimElements elements, IPrimProps props);

	/** A point or curve primIx of obj, or a corner or side of face primIx, passes near the ray at p. */
	void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements elements);

	/** An unbounded primitive of obj meets the ray at p. */
	void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim);

	/** @throws CancellationException when picking is cancelled */
	void validate() throws CancellationException;
}
