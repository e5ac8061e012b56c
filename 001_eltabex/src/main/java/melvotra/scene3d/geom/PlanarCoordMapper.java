package melvotra.scene3d.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.elem.ElementMesh;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;

/**
 * Texture coordinates by planar projection: each face's vertices are projected onto the axis plane its normal
 * is closest to, measured from an origin in units of the size of the face's material (so a texture repeats
 * once per material size).
 */
public class PlanarCoordMapper implements IElemSource<Point2d>
{
	private static final long serialVersionUID = 1L;
	private final Function<IMaterial, Point2d> d_matSize;
	private final Point3d d_origin;

	/** @param matSize gives the (width, height) one texture repeat of a material covers */
	public PlanarCoordMapper(Function<IMaterial, Point2d> matSize, Point3d origin)
	{
		d_matSize = matSize;
		d_origin = new Point3d(origin);
	}

	/** @return the coordinates of p on the axis plane the normal is closest to */
	private Point2d map(Point3d p, Vector3d normal, Point2d size)
	{
		double ax = Math.abs(normal.x), ay = Math.abs(normal.y), az = Math.abs(normal.z);
		double x = p.x - d_origin.x, y = p.y - d_origin.y, z = p.z - d_origin.z;
		double u, v;
		if (az >= ax && az >= ay)
		{
			u = x;
			v = y;
		}
		else if (ax >= ay)
		{
			u = y;
			v = z;
		}
		else
		{
			u = x;
			v = z;
		}
		return new Point2d(u / size.x, v / size.y);
	}

	/** The coordinates are per vertex: a primitive has no single value. */
	@Override
	public Point2d getPrimElement(int primIx)
	{
		return null;
	}

	@Override
	public IElemSource<Point2d> subset(int offset, int count)
	{
		return this;
	}

	@Override
	public List<Point2d> generate(Class<Point2d> type, List<? extends IFace> faces, IElemSource<Elements.Orient> orients,
			IPropsSrc props)
	{
		List<Point2d> result = new ArrayList<>();
		for (int m = 0; m < faces.size(); ++m)
		{
			if (!(faces.get(m) instanceof IPolygon poly))
				continue;
			Vector3d n = poly.getNormal(true);
			Point2d size = d_matSize.apply(props.get(m).getMaterial());
			for (int l = 0; l < poly.getNumLoops(); ++l)
				for (int k = 0; k < poly.getNumPoints(l); ++k)
					result.add(map(poly.getPoint(l, k), n, size));
		}
		return result;
	}

	@Override
	public ElementMesh<Point2d> generate(Class<Point2d> type, IFace face, Elements.Orient orient, Mesh mesh, IPrimProps props)
	{
		Vector3d n;
		if (face instanceof IPolygon poly)
			n = poly.getNormal(true);
		else
		{
			Vector3d e1 = new Vector3d(), e2 = new Vector3d();
			e1.sub(mesh.vertices[mesh.indices[1]], mesh.vertices[mesh.indices[0]]);
			e2.sub(mesh.vertices[mesh.indices[2]], mesh.vertices[mesh.indices[0]]);
			n = new Vector3d();
			n.cross(e1, e2);
		}
		Point2d size = d_matSize.apply(props.getMaterial());
		Point2d[] vals = new Point2d[mesh.indices.length];
		for (int m = 0; m < vals.length; m++)
			vals[m] = map(mesh.vertices[mesh.indices[m]], n, size);
		return new ElementMesh<>(ElementMesh.Mapping.PER_INDEX, vals, 1);
	}
}
