package melvotra.scene3d.picking;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

/** A group of pickable objects sharing a clipping region. */
public interface IPickConfig
{
	/** @return the region outside of which points of this group are not picked */
	ConvexHull getClippingRegion();

	/** Reports the objects of this group that may meet the test region. */
	void find(ITest<AABox> test, IResult<IPickable> result, boolean quick);
}
