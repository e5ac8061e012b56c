package eltabex.geom;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;

import melvotra.geometry.AABox;
import melvotra.geometry.RTree;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Finds the geometry of the model (and the snapping aids of the view) by location. Geometry with no
 * finite bounds (grids, infinite planes) is kept apart and offered to every search.
 */
public class GeomLocator
{
	private final RTree<IDisplayableGeomSrc> d_finite = new RTree<>(2, 16);
	private final Set<IDisplayableGeomSrc> d_infinite = new LinkedIdentityHashSet<>();

	public void add(IDisplayableGeomSrc geom)
	{
		AABox bounds = geom.getBounds();
		if (bounds != null && !bounds.isInfinite())
		{
			d_finite.insert(bounds, geom);
		}
		else
		{
			d_infinite.add(geom);
		}
	}

	public void add(Collection<? extends IDisplayableGeomSrc> geoms)
	{
		geoms.forEach(this::add);
	}

	public boolean remove(IDisplayableGeomSrc geom)
	{
		return d_infinite.remove(geom) || d_finite.remove(geom);
	}

	/** Takes in the new bounds of the geometry. */
	public void update(IDisplayableGeomSrc geom)
	{
		remove(geom);
		add(geom);
	}

	/**
	 * Marks in the result the geometry that the test finds.
	 *
	 * @param includeInvisible also geometry that is hidden.
	 * @param includeDisabled also model objects that are disabled.
	 */
	public void find(ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result, boolean includeInvisible, boolean includeDisabled)
	{
		IResult<IDisplayableGeomSrc> filtered = (obj, ctmt) ->
		{
			if ((includeInvisible || obj.isVisible()) && (includeDisabled || !(obj instanceof IPyroObject p) || p.isEnabled()))
			{
				result.mark(obj, ctmt);
			}
		};
		d_finite.find(test, filtered);
		for (IDisplayableGeomSrc geom : d_infinite)
		{
			filtered.mark(geom, Containment.INTERSECTS);
		}
	}
}
