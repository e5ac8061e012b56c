package eltabex.domain;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.geom.IGeomSource;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;

/** A model object with geometry that shows in the 3D view, where it can be picked and moved. */
public interface IPyroGeomSrc extends IPyroObject, IDisplayableGeomSrc, IGeomSource, IMutableGeomSrc, IPickable
{
	@Override
	IGeomNode getGeom();

	@Override
	void setGeom(IGeomNode geom);

	/** The bounds of the geometry, or null if it has none. */
	@Override
	default AABox getBounds()
	{
		IGeomNode geom = getGeom();
		return geom == null ? null : geom.getBoundingBox(new AABox());
	}

	/** The geometry picking tests against (the display geometry unless the object says otherwise). */
	default DisplayGeom getPickGeom(IDisplayProps props, Runnable validateProgress)
	{
		return getDisplayGeom(props);
	}

	@Override
	default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester, IDisplayProps props)
	{
		IPickable.pickPoints(this, () -> getPickGeom(props, isects::validate), isects, filter, rayBegin, rayDirN, maxDist, tester);
	}

	@Override
	default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps props)
	{
		IPickable.pickBox(this, () -> getPickGeom(props, () -> {}), result, filter, region);
	}
}
