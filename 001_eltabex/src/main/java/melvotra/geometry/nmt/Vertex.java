package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

/** A vertex of a {@link Model}. */
public class Vertex extends Element
{
	private static final long serialVersionUID = 1L;

	public final Point3d loc;
	/** The edges ending here (rebuilt by the model when it is read). */
	public transient List<Edge> edges = new ArrayList<>();
	/** The face this vertex lies in as a lone vertex (a vertex loop of it), or null. */
	public Face face;
	/** per face attributes (see {@link IAttribInterpolator}), or null */
	private Map<Face, Object> d_attribs;

	Vertex(Point3d loc, int[] groups)
	{
		super(groups);
		this.loc = loc;
	}

	/** @return the attribute this vertex has in the face, or null */
	public Object getFaceAttrib(Face f)
	{
		return d_attribs == null ? null : d_attribs.get(f);
	}

	void setFaceAttrib(Face f, Object attrib)
	{
		if (attrib == null)
		{
			if (d_attribs != null)
				d_attribs.remove(f);
			return;
		}
		if (d_attribs == null)
			d_attribs = new IdentityHashMap<>(2);
		d_attribs.put(f, attrib);
	}

	void replaceAttribs(java.util.function.UnaryOperator<Object> op)
	{
		if (d_attribs != null)
			d_attribs.replaceAll((f, a) -> op.apply(a));
	}

	/** Whether the face uses this vertex. */
	public boolean isAdjacent(Face f)
	{
		if (face == f)
			return true;
		for (Edge e : edges)
		{
			if (e.faces.contains(f))
				return true;
		}
		return false;
	}

	/** @return the other end of an edge ending here */
	Vertex other(Edge e)
	{
		return e.v1 == this ? e.v2 : e.v1;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		edges = new ArrayList<>();
	}

	@Override
	public String toString()
	{
		return "Vertex" + loc;
	}
}
