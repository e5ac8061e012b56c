package melvotra.scene3d.picking;

/** Decides which objects, geometry kinds and intersections picking accepts. */
public interface IIsectFilter
{
	boolean acceptPickObject(Object obj);

	boolean acceptGeomType(Object obj, GeomType type);

	boolean acceptIntersection(IsectInfo isect);
}
