package pyroloader;

import java.io.PrintStream;
import java.util.List;

import melvotra.cad.bim.BIMType;
import melvotra.geometry.AABox;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMaterial;

/**
 * An EltaBex model (read from an FDS input or an EltaBex project by a {@link PyroLoader}) as the importing
 * application sees it: the meshes and the geometric objects. Geometry and display properties are made of
 * melvotra classes only (they go into the importer's saved model); the materials they reference may be the
 * loader's own and are named by {@link #getMaterialName}. Objects hold only geometry of the types
 * {@link PyroLoadOptions#getSupportedGeomTypes()} names, with holes cut where {@link PyroLoadOptions#isCutHoles()}.
 */
public interface IPyroDataStore
{
	/** @return the revision of the EltaBex that loaded the model */
	String getEltaBexRevision();

	/** Prints what was loaded (counts of meshes, objects ...). */
	void printSummary(PrintStream out);

	/** @return the meshes (FDS MESH), in model order */
	List<? extends IGrid> getGrids();

	/** @return the top-level objects and groups of the model */
	List<? extends INode> getObjects();

	/** @return the name of a material referenced by the display properties of an object */
	String getMaterialName(IMaterial mat);

	/** A computational mesh. */
	interface IGrid
	{
		String getName();

		/** @return the extent of the mesh, in meters */
		AABox getBounds();
	}

	/** An object (with geometry) or a group (with children) of the model. */
	interface INode
	{
		String getName();

		/** @return the geometry in meters with its properties per primitive; null for a group */
		DisplayGeom getDisplayGeom();

		/** @return the members of a group, empty for an object */
		List<? extends INode> getChildren();

		/** @return the building element type the object was imported as, {@link BIMType#UNKNOWN} if none */
		BIMType getBIMType();

		/** @return the object type named by the source of the object (e.g. a CAD layer type), "" if none */
		String getObjectType();
	}
}
