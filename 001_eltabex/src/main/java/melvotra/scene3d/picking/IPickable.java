package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.Pair;

/** An object that picking can find. */
public interface IPickable
{
	/** Properties of pick geometry: faces, all the same. */
	IPropsSrc DEF_PROPS = IPrimProps.DEF;

	/** Reports to isects where the ray passes near or through this object's primitives. */
	void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester, IDisplayProps props);

	/** Reports to result this object's primitives in the region. */
	void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps props);

	/** Ray picking of an object by its pick geometry; face hits are given the geometry's display properties. */
	static void pickPoints(IPickable obj, Supplier<DisplayGeom> getGeom, IIsectCollector isects, IIsectFilter filter,
			Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
	{
		if (!filter.acceptPickObject(obj))
			return;
		DisplayGeom dg = getGeom.get();
		IGeomNode flat = dg.node.flatten();
		IIsectCollector withProps = new ProxyIsectCollector(isects)
		{
			@Override
			public void addFace(Object o, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
					IPrimElements elements, IPrimProps props)
			{
				base.addFace(o, p, primIx, getPrim, getNormal, elements, props != null ? props : dg.props.get(primIx));
			}
		};
		flat.getLocalGeom().pickPoints(withProps, filter, obj, flat.getElements(Elements.CREASE), rayBegin, rayDirN, maxDist, tester);
	}

	/** Region picking of an object by its pick geometry; stops at the first {@link CancelObjectPicking}. */
	static void pickBox(IPickable obj, Supplier<DisplayGeom> getGeom, IBoxCollector result, IIsectFilter filter, ConvexHull region)
	{
		if (!filter.acceptPickObject(obj))
			return;
		DisplayGeom dg = getGeom.get();
		IGeomNode flat = dg.node.flatten();
		IBoxCollector withProps = new IBoxCollector()
		{
			@Override
			public void addFace(Object o, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal, IPrimElements elements,
					IPrimProps props) throws CancelObjectPicking
			{
				result.addFace(o, primIx, getPointAndNormal, elements, props != null ? props : dg.props.get(primIx));
			}

			@Override
			public void addNonFace(Object o, int primIx, IPrimElements elements) throws CancelObjectPicking
			{
				result.addNonFace(o, primIx, elements);
			}
		};
		try
		{
			flat.getLocalGeom().pickBox(obj, flat.getElements(Elements.CREASE), filter, region, withProps);
		}
		catch (CancelObjectPicking e)
		{
			// the collector has what it needs from this object
		}
	}
}
