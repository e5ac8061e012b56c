package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.Pair;

/** Receives the primitives of an object that lie in a picking region. */
public interface IBoxCollector extends melvotra.geometry.objs.IBoxCollector
{
	/** Face primIx of obj is in the region; the supplier gives a point of it in the region and its normal. */
	void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal, IPrimElements elements,
			IPrimProps props) throws CancelObjectPicking;

	/** Point or line primIx of obj is in the region. */
	void addNonFace(Object obj, int primIx, IPrimElements elements) throws CancelObjectPicking;
}
