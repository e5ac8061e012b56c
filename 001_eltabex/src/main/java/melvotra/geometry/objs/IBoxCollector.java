package melvotra.geometry.objs;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.util.Pair;

/** Receives the primitives of geometry found in a picking region (props null from geometry, see IIsectCollector). */
public interface IBoxCollector
{
	/** Face primIx of obj reaches into the region; the supplier gives a point of it there and its normal. */
	void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal, IPrimElements elements,
		IPrimProps props) throws CancelObjectPicking;

	/** Point or curve primIx of obj reaches into the region. */
	void addNonFace(Object obj, int primIx, IPrimElements elements) throws CancelObjectPicking;
}
