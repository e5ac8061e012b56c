package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;

/**
 * A wall standing on a curve (in a horizontal plane): each straight piece of the curve gives a vertical slab of
 * the thickness, placed beside the curve as the alignment says, rising by height.
 */
public class WallGeom extends AFacesGeom
{
	private static final long serialVersionUID = 1L;

	/** Where the wall lies, looking along the curve. */
	public enum Alignment
	{
		LEFT,
		CENTER,
		RIGHT
	}

	public final ICurve curve;
	public final Alignment alignment;
	public final double thickness, height;
	/** reserved options */
	public final int options;

	public WallGeom(ICurve curve, Alignment alignment, double thickness, double height, int options)
	{
		this.curve = curve;
		this.alignment = alignment;
		this.thickness = thickness;
		this.height = height;
		this.options = options;
	}

	@Override
	List<IPolygon> makeFaces()
	{
		List<IPolygon> faces = new ArrayList<>();
		Mesh segs = curve.getSegments(1e-3);
		double leftOff = alignment == Alignment.LEFT ? thickness : (alignment == Alignment.CENTER ? thickness / 2 : 0);
		Vector3d up = new Vector3d(0, 0, height);
		for (int m = 0; m + 1 < segs.indices.length; m += 2)
		{
			Point3d p = segs.vertices[segs.indices[m]], q = segs.vertices[segs.indices[m + 1]];
			Vector3d d = new Vector3d(q.x - p.x, q.y - p.y, 0);
			if (Util3D.safeNormalize(d, 0) == 0)
				continue;
			Vector3d left = Util3D.cross(GeomConstants.VEC3D_ZPOS, d);
			Vector3d lo = Util3D.scale(left, leftOff - thickness), hi = Util3D.scale(left, leftOff);
			Point3d[] foot = {Util3D.add(p, lo), Util3D.add(q, lo), Util3D.add(q, hi), Util3D.add(p, hi)};
			faces.addAll(ExtrudedPoly.extrude(new Point3d[][] {foot}, GeomConstants.VEC3D_ZPOS, up));
		}
		return faces;
	}

	@Override
	public IDOF getRetainingDOF()
	{
		return IDOF.NONE;
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		return ti.isIdentity() ? this : transformFaces(ti);
	}
}
