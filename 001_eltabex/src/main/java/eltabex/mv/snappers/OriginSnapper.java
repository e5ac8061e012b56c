package eltabex.mv.snappers;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.OriginDisp;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;

/** The origin of the 2D view: a cross drawn at the origin, which picking finds as a guide point while it shows. */
public class OriginSnapper extends OriginDisp implements IDisplayableGeomSrc, IPickable
{
	public OriginSnapper()
	{
		setVisible(false);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester, IDisplayProps props)
	{
		Point3d origin = new Point3d();
		if (filter.acceptGeomType(this, GeomType.GUIDE_POINT) && tester.test(new AABox(origin, origin)).positive)
		{
			isects.addInfinite(this, origin, GeomType.GUIDE_POINT, null);
		}
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps props)
	{
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return DisplayGeom.EMPTY;
	}

	/** @return null: kept with the unbounded geometry, offered to every search */
	@Override
	public AABox getBounds()
	{
		return null;
	}
}
