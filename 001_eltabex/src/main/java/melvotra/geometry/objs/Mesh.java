package melvotra.geometry.objs;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.util.theUtil;

/**
 * Primitives of one kind sharing a vertex array: each primitive takes the next {@link #getNumVertsPerPrim()}
 * indices into the vertices.
 */
public class Mesh extends APartsGeom
{
	private static final long serialVersionUID = 1L;

	/** primitive types */
	public static final byte TYPE_POINTS = 0, TYPE_LINES = 1, TYPE_TRIANGLES = 2, TYPE_QUADS = 3;

	public final Point3d[] vertices;
	public final int[] indices;
	public final byte primtype;

	public Mesh(Point3d[] vertices, int[] indices, byte primtype)
	{
		this.vertices = vertices;
		this.indices = indices;
		this.primtype = primtype;
	}

	/** @return 1 for points, 2 for lines, 3 for triangles, 4 for quads */
	public int getNumVertsPerPrim()
	{
		// Relies on the type constants running 0 to 3 in this order, so TYPE_QUADS (3) gives 4.
		return primtype + 1;
	}

	private int numPrims()
	{
		// Integer division drops a trailing partial primitive: 7 indices in a triangle mesh give 2
		// triangles.
		return indices.length / getNumVertsPerPrim();
	}

	/** @return primitive ix as a primitive object */
	IPrimitive getPrim(int ix)
	{
		int b = ix * getNumVertsPerPrim();
		switch (primtype)
		{
			case TYPE_POINTS:
				return new Point(vertices[indices[b]]);
			case TYPE_LINES:
				return new LineSeg(vertices[indices[b]], vertices[indices[b + 1]]);
			case TYPE_TRIANGLES:
				return new Triangle(vertices[indices[b]], vertices[indices[b + 1]], vertices[indices[b + 2]]);
			// Any type other than points, lines or triangles is read as quads.
			default:
				return new Quad(vertices[indices[b]], vertices[indices[b + 1]], vertices[indices[b + 2]],
					vertices[indices[b + 3]]);
		}
	}

	@Override
	List<? extends IGeom> parts()
	{
		return new AbstractList<IPrimitive>()
		{
			@Override
			public IPrimitive get(int ix)
			{
				return getPrim(ix);
			}

			@Override
			public int size()
			{
				return numPrims();
			}
		};
	}

	@Override
	public int getNumPrims(int types)
	{
		return (types & primBit()) != 0 ? numPrims() : 0;
	}

	private int primBit()
	{
		// Triangles and quads both count as faces.
		return primtype == TYPE_POINTS ? POINTS : (primtype == TYPE_LINES ? CURVES : FACES);
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset)
	{
		// An offset past the end gives no types rather than a negative count.
		return theUtil.iterate((byte) primBit(), Math.max(0, numPrims() - offset));
	}

	@Override
	public Mesh transform(TransformInfo ti, int options)
	{
		// The identity returns this same mesh, not a copy.
		if (ti.isIdentity())
			return this;
		Matrix4d m = ti.getMatrix();
		Point3d[] verts = new Point3d[vertices.length];
		for (int v = 0; v < verts.length; ++v)
		{
			// Null vertex slots stay null in the result.
			if (vertices[v] == null)
				continue;
			verts[v] = new Point3d(vertices[v]);
			m.transform(verts[v]);
		}
		// The index array is shared between this mesh and the result, not copied.
		return new Mesh(verts, indices, primtype);
	}

	/** @return the sides of the faces (each shared side once) as a line mesh; a line mesh gives itself */
	public Mesh generateOutlines()
	{
		// Point meshes are returned unchanged as well.
		if (primtype == TYPE_LINES || primtype == TYPE_POINTS)
			return this;
		int vpp = getNumVertsPerPrim();
		Set<Long> seen = new LinkedHashSet<>();
		List<Integer> ixes = new ArrayList<>();
		// Stops before an incomplete trailing primitive.
		for (int p = 0; p + vpp <= indices.length; p += vpp)
		{
			for (int k = 0; k < vpp; ++k)
			{
				// (k + 1) % vpp joins the last corner back to the first.
				int a = indices[p + k], b = indices[p + (k + 1) % vpp];
				// The smaller index goes in the high 32 bits, so for nonnegative indices a-b and
				// b-a give one key: 2-5 and 5-2 both give (2 << 32) | 5.
				long key = ((long) Math.min(a, b) << 32) | Math.max(a, b);
				if (seen.add(key))
				{
					ixes.add(a);
					ixes.add(b);
				}
			}
		}
		// Shares the vertex array; each side keeps the direction in which it was first met.
		return new Mesh(vertices, theUtil.toIntArray(ixes), TYPE_LINES);
	}
}
