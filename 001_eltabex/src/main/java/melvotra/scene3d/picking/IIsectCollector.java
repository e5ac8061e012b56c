package melvotra.scene3d.picking;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.geom.IPrimProps;

/** Receives the points that ray picking finds on the primitives of an object. */
public interface IIsectCollector extends melvotra.geometry.objs.IIsectCollector
{
	/** The ray hits face primIx of obj at p. */
	void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
			IPrimElements elements, IPrimProps props);

	/** A point or a line (primitive primIx of obj, or a corner or side of a face) passes near the ray at p. */
	void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements elements);

	/** An infinite construction of obj (a guide) passes near the ray at p. */
	void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim);

	/** @throws CancellationException when the pick is cancelled */
	void validate() throws CancellationException;
}
