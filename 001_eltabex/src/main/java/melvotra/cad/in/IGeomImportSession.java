package melvotra.cad.in;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.cad.bim.BIMCoveringType;
import melvotra.cad.bim.BIMTransportType;
import melvotra.cad.bim.BIMType;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.util.IPropertySet;

/**
 * A CAD file opened for import: what it holds, and its contents as a tree of {@link Node}s.
 */
public interface IGeomImportSession
{
	/** The length unit the imported geometry is given in. */
	IPropertySet.Prop<Unit> DST_LENGTH_UNIT = new IPropertySet.Prop<>("IGeomImportSession.DST_LENGTH_UNIT", SI.METER);

	/** @return the name of the file's format */
	String getFormat();

	/** @return the number of faces in the file */
	int getNumFaces();

	/** @return the file's materials by name, with their attributes (colour, opacity) */
	Map<String, MatAttrs> getMaterials();

	/** @return what the reader could not read or understand */
	List<String> getWarnings();

	/**
	 * Builds the imported tree.
	 * @param srcUnit the length unit the file is drawn in
	 * @param dstUnit the length unit of the result
	 * @param offset added to every point, in <code>dstUnit</code>
	 * @param matFactory makes the material of a name and attributes; called once for each material used
	 * @return the top nodes, whose transforms scale the file to <code>dstUnit</code> and add the offset
	 */
	Collection<Node> getNodes(Unit srcUnit, Unit dstUnit, Vector3d offset,
			BiFunction<String, IMatAttrs, IMaterial> matFactory);

	/** The building-model properties of a node; "no value" is NaN, -1 or "-1". */
	public static class NodeProps
	{
		/** the kind of object in the file's own terms */
		public String nodeType = "";
		public BIMType bimType = BIMType.UNKNOWN;
		public BIMCoveringType coveringType = BIMCoveringType.UNKNOWN;
		public BIMTransportType transportType = BIMTransportType.UNKNOWN;
		public double doorWidth = Double.NaN;
		public double doorHeight = Double.NaN;
		/** the id of the opening node the door fills, -1 for none */
		public long doorOpening = -1;
		/** the direction a door opens to, zero if unknown */
		public final Vector3d doorDir = new Vector3d();
		/** null if unknown */
		public Boolean doorIsAccessible = null;
		public double doorFlowrate = Double.NaN;
		public int spaceOccupancyNumber = -1;
		public double spaceAreaPerOccupant = -1;
		public int spaceOccupancyNumberPeak = -1;
		public String buildingPreEvacuationTime = "-1";
		public String buildingOccProfilesList = "-1";

		public BIMType getBIMType()
		{
			return bimType;
		}

		public BIMCoveringType getBIMCoveringType()
		{
			return coveringType;
		}

		public BIMTransportType getBIMTransportType()
		{
			return transportType;
		}

		public Vector3d getDoorDir()
		{
			return doorDir;
		}
	}

	/** A node of the imported tree: its geometry is in its own frame, which its transform places in its parent's. */
	public static class Node
	{
		/** unique within the session */
		public final long id;
		public final String name;
		public final TransformInfo transform;
		/** the node's own geometry, {@link DisplayGeom#EMPTY} for none */
		public final DisplayGeom dg;
		public final NodeProps props;
		public final List<Node> children;

		public Node(long id, String name, TransformInfo transform, DisplayGeom dg, NodeProps props, List<Node> children)
		{
			this.id = id;
			this.name = name;
			this.transform = transform;
			this.dg = dg;
			this.props = props;
			this.children = List.copyOf(children);
		}
	}
}
