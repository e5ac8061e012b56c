package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;

/** A straight edge of a {@link Model}, from v1 to v2. */
public class Edge extends Element
{
	private static final long serialVersionUID = 1L;

	public final Vertex v1, v2;
	/** the segment from v1 to v2 */
	public IParametric3D curve;
	/** The faces using this edge, each once (rebuilt by the model when it is read). */
	public transient List<Face> faces = new ArrayList<>();

	Edge(Vertex v1, Vertex v2, int[] groups)
	{
		super(groups);
		this.v1 = v1;
		this.v2 = v2;
		curve = new LineSeg3D(v1.loc, v2.loc);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		faces = new ArrayList<>();
	}

	@Override
	public String toString()
	{
		return "Edge(" + v1.loc + ", " + v2.loc + ")";
	}
}
