package melvotra.geometry.nmt;

import java.io.Serializable;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;

/** A face loop's use of an edge: along it (orient) or against it. */
public class EdgeUse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final Edge edge;
	/** whether the loop runs from the edge's v1 to its v2 */
	public final boolean orient;

	EdgeUse(Edge edge, boolean orient)
	{
		this.edge = edge;
		this.orient = orient;
	}

	/** @return the vertex the use starts at */
	public Vertex v1()
	{
		return orient ? edge.v1 : edge.v2;
	}

	/** @return the vertex the use ends at */
	public Vertex v2()
	{
		return orient ? edge.v2 : edge.v1;
	}

	/** @return the edge's curve, running in the direction of this use */
	public IParametric3D curve()
	{
		return orient ? edge.curve : new LineSeg3D(edge.v2.loc, edge.v1.loc);
	}

	EdgeUse reverse()
	{
		return new EdgeUse(edge, !orient);
	}
}
