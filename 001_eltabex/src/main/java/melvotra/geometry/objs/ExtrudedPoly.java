/*
 * Builds the faces of a prism swept from a polygon along a vector. makeFaces passes the base's
 * loops in stored order and its front normal to extrude, which emits one side quad per loop edge
 * and then puts the bottom and top polygons at the front of the list. A single square loop
 * therefore gives six faces: bottom, top, then four sides.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;

/** The solid swept by a polygon moved along a vector. */
public class ExtrudedPoly extends AFacesGeom
{
	private static final long serialVersionUID = 1L;

	public final IPolygon base;
	public final Vector3d dir;

	public ExtrudedPoly(IPolygon base, Vector3d dir)
	{
		this.base = base;
		this.dir = new Vector3d(dir);
	}

	@Override
	List<IPolygon> makeFaces()
	{
		return extrude(PolyUtil.getLoops(base, false), base.getNormal(true), dir);
	}

	/** @return the outward faces of the solid swept by the loops (of a polygon with normal n) along dir */
	static List<IPolygon> extrude(Point3d[][] loops, Vector3d n, Vector3d dir)
	{
		// If dir points behind the base's front, every winding below is flipped so the faces keep
		// one consistent orientation.
		boolean along = n.dot(dir) >= 0;
		List<IPolygon> faces = new ArrayList<>();
		Point3d[][] bottom = new Point3d[loops.length][], top = new Point3d[loops.length][];
		for (int l = 0; l < loops.length; ++l)
		{
			Point3d[] loop = loops[l];
			int k = loop.length;
			bottom[l] = new Point3d[k];
			top[l] = new Point3d[k];
			for (int m = 0; m < k; ++m)
			{
				Point3d a = loop[m], b = loop[(m + 1) % k];
				Point3d at = Util3D.add(a, dir), bt = Util3D.add(b, dir);
				faces.add(along ? new Quad(a, b, bt, at) : new Quad(b, a, at, bt));
				// When along, bottom holds the loop reversed (m=0 lands at k-1) and top holds it
				// as is; otherwise the two swap.
				bottom[l][along ? k - 1 - m : m] = a;
				top[l][along ? m : k - 1 - m] = at;
			}
		}
		faces.add(0, PolyUtil.newPoly(bottom));
		faces.add(1, PolyUtil.newPoly(top));
		return faces;
	}

	@Override
	public IDOF getRetainingDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public ExtrudedPoly transform(TransformInfo ti, int options)
	{
		// The base and the vector are both transformed, so the result is a new solid rather than a
		// moved copy of the old faces.
		return ti.isIdentity() ? this
			: new ExtrudedPoly(base.transform(ti, options), Util3D.xform(ti.getMatrix(), dir));
	}
}
