/*
 * Turns the node tree produced by the CAD import wizard into a group of imported geometry objects
 * for the model. getCard fills the shared option set with unit, file and material-factory entries
 * before handing off to the wizard, and cleanup removes them again. read first collects the
 * geometry of subtraction (opening) nodes into a map keyed by node id. It then drops those nodes
 * and converts each remaining root recursively, composing transforms down the tree so geometry
 * ends up in world coordinates and doors can find their opening's geometry. An optional background
 * quad is put first, and everything is wrapped in a group named after the file.
 */
package evdator.actions.importgeom;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.stage.FileChooser;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.cad.bim.BIMType;
import melvotra.cad.in.CadImportUI;
import melvotra.cad.in.CadImporter;
import melvotra.cad.in.IGeomImportSession;
import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.wizard.AWizardCard;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.ImportType;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.material.MaterialCache;
import evdator.geom.Geometry;
import evdator.unitsystem.UnitSystem;

/**
 * Imports geometry from CAD files.
 */
public class ImportCAD implements IImporter {

    @Override
    public FileChooser.ExtensionFilter[] getFileFilters() {
        // The filters come straight from the CAD library, so the offered formats are whatever it
        // reports.
        return CadImporter.getSupportedFileFormats();
    }

    @Override
    public void initDefaultOptions(EvdatorData md, String ext, IPropertySet options) {
    }

    @Override
    public AWizardCard<IPropertySet> getCard(IPropertySet options) {
        //options for UI and conversion
        options.setIfNotDefault(IGeomImportSession.DST_LENGTH_UNIT, Geometry.LENGTH_UNIT);
        options.setIfNotDefault(CadImportUI.LENGTH_UNIT_SRC, UnitSystem.getType(UnitSystem.LENGTH, false));
        // The wizard calls this factory with a material name and attributes. The new Material is
        // passed to the import's material cache, and whatever its add returns is used, so the
        // cache decides which instance the imported geometry refers to.
        options.setIfNotDefault(CadImportUI.MAT_FACTORY, (BiFunction<String, IMatAttrs, IMaterial>) (name, attrs) -> {
            Material mat = new Material(name, attrs);
            return options.get(ImportOptions.MAT_CACHE).get().add(mat);
        });
        // Copies the chosen file into the key the CAD wizard reads. Unlike the calls above, this
        // always overwrites, so a newly chosen file replaces the one from an earlier run.
        options.set(CadImportUI.FILE, options.get(ImportOptions.FILE));
        return CadImportUI.getFirstWizardCard(options);
    }

    @Override
    public void cleanup(IPropertySet options) {
        // Removes the keys getCard set, plus DEF_OFFSET and WARNINGS, then calls
        // CadImportUI.cleanup.
        options.remove(IGeomImportSession.DST_LENGTH_UNIT);
        options.remove(CadImportUI.FILE);
        options.remove(CadImportUI.LENGTH_UNIT_SRC);
        options.remove(CadImportUI.DEF_OFFSET);
        options.remove(CadImportUI.MAT_FACTORY);
        options.remove(CadImportUI.WARNINGS);
        CadImportUI.cleanup(options);
    }

    /**
     * Converts one node and its subtree. A node that yields an object and has no children returns
     * that ImportedGeom directly. Any other node returns a GeomComposite named after it, holding
     * its own object first (if any), then one converted entry per child. Example: a building node
     * with two storey children gives a group of three members, while a node without geometry and
     * with two children gives a group of two.
     */
    private static IMerlinObj convert(final IPropertySet options, final Map<Long,IGeomNode> holeGeoms, final TransformInfo parentToWorldXform, final IGeomImportSession.Node node) {
        final List<IMerlinObj> objs = new ArrayList<>();
        // nodeToWorld accumulates every transform from the root down. It places this node's
        // geometry and is passed on so each child's transform composes on top of it.
        final TransformInfo nodeToWorld = parentToWorldXform.concatenate(node.transform);

        //create the geom object (if it has geom or is a building)
	if (node.dg != DisplayGeom.EMPTY || node.props.getBIMType().isDescendentOf(BIMType.Building)) {
	    ImportedGeom obj = new ImportedGeom(node.name, node.dg.transform(nodeToWorld));
	    obj.set(ImportedGeom.PROP_OBJECT_TYPE, node.props.nodeType);
	    obj.setBIMType(node.props.getBIMType());
	    if (node.props.getBIMType().isDescendentOf(BIMType.Door)) {
		// NaN marks a missing dimension. Only present values are stored, in Geometry.LENGTH_UNIT,
		// the destination unit getCard sets.
		if (!Double.isNaN(node.props.doorWidth))
		    obj.set(ImportedGeom.PROP_DOOR_WIDTH, new UnitDouble(node.props.doorWidth, Geometry.LENGTH_UNIT));
		if (!Double.isNaN(node.props.doorHeight))
		    obj.set(ImportedGeom.PROP_DOOR_HEIGHT, new UnitDouble(node.props.doorHeight, Geometry.LENGTH_UNIT));
		// -1 means there is no linked opening. Otherwise the id is looked up in the map from
		// getHoleGeom, and an id with no collected geometry leaves the void unset.
		if (node.props.doorOpening!=-1) {
        	    IGeomNode holeGeom = holeGeoms.get(node.props.doorOpening);
        	    if (holeGeom!=null)
        		obj.set(ImportedGeom.PROP_DOOR_VOID, holeGeom);
		}
		// The direction is copied before normalizing so the node's own vector is left as it was.
		// It is stored only if safeNormalize returns nonzero, so a zero vector leaves the property
		// unset.
		Vector3d doorDir = new Vector3d(node.props.getDoorDir());
                if (Util3D.safeNormalize(doorDir, 0) != 0)
        	    obj.set(ImportedGeom.PROP_DOOR_DIR, doorDir);
		obj.set(ImportedGeom.PROP_DOOR_IS_ACCESSIBLE, node.props.doorIsAccessible);
		// The flow rate is kept only when it is a positive number, and it is stored as a rate per
		// second.
		if (!Double.isNaN(node.props.doorFlowrate) && node.props.doorFlowrate>0)
		    obj.set(ImportedGeom.PROP_DOOR_FLOWRATE, new UnitDouble(node.props.doorFlowrate,Unit.ONE.divide(SI.SECOND)));
	    }
	    if (node.props.getBIMType().isDescendentOf(BIMType.Covering)) {
		obj.set(ImportedGeom.PROP_COVERING_TYPE, node.props.getBIMCoveringType());
	    }
	    if (node.props.getBIMType().isDescendentOf(BIMType.TransportElement)) {
		obj.set(ImportedGeom.PROP_TRANSPORT_TYPE, node.props.getBIMTransportType());
	    }
	    if (node.props.getBIMType().isDescendentOf(BIMType.Space)) {
		obj.set(ImportedGeom.PROP_SPACE_OCCUPANCY_NUMBER, node.props.spaceOccupancyNumber);
		// Area per occupant is kept only when positive, in square metres per "pers".
		if (!Double.isNaN(node.props.spaceAreaPerOccupant) && node.props.spaceAreaPerOccupant>0)
		    obj.set(ImportedGeom.PROP_SPACE_AREA_PER_OCCUPANT, new UnitDouble(node.props.spaceAreaPerOccupant,SI.METER.pow(2).divide(Unit.ONE.alternate("pers"))));
		obj.set(ImportedGeom.PROP_SPACE_OCCUPANCY_NUMBER_PEAK, node.props.spaceOccupancyNumberPeak);
		// A space whose three occupancy values are all -1 carries no occupancy data and loses its
		// display geometry.
		if (node.props.spaceAreaPerOccupant==-1 && node.props.spaceOccupancyNumber==-1 && node.props.spaceOccupancyNumberPeak==-1)
		    obj.setDisplayGeom(DisplayGeom.EMPTY);
	    }
	    if (node.props.getBIMType().isDescendentOf(BIMType.Building)) {
		obj.set(ImportedGeom.PROP_BUILDING_PRE_EVACUATION_TIME, node.props.buildingPreEvacuationTime);
		obj.set(ImportedGeom.PROP_BUILDING_OCC_PROFILES_LIST, node.props.buildingOccProfilesList);
		// Display geometry is emptied even when the node has some, so the building object carries
		// only its properties.
		obj.setDisplayGeom(DisplayGeom.EMPTY);
	    }
	    // Nodes rejected by testFloorExtract are still added, but marked IGNORED. Every other node
	    // takes its import type from its BIM type.
	    if (!testFloorExtract(node)) {
		obj.setImportedType(ImportType.IGNORED);
	    } else {
		obj.setImportedType(obj.getImportedTypeFromBIMType());
	    }
            objs.add(obj);
            // A leaf returns its object itself instead of a one-member group.
            if (node.children.isEmpty()) {
                return objs.get(0);
            }
        }

        //recurse to the children
        for (IGeomImportSession.Node child : node.children) {
            // Children receive nodeToWorld as their parent transform.
            objs.add(convert(options, holeGeoms, nodeToWorld, child));
        }

        //create the group
        GeomComposite group = new GeomComposite(node.name);
        group.addAll(objs);

        return group;
    }

    /**
     * Decides whether a node's object is imported or marked ignored. It rejects spaces without
     * display geometry and buildings whose pre-evacuation time and occupancy profile list are both
     * "-1". It also rejects building element proxies whose name contains one of three listed
     * markers. Everything else passes, including proxies with an empty name.
     */
    private static boolean testFloorExtract(IGeomImportSession.Node node) {
	BIMType type = node.props.getBIMType();
	// An empty space is detected by comparing its geometry node with the node of DisplayGeom.EMPTY
	// by identity.
	if (type.isDescendentOf(BIMType.Space) && node.dg.node ==DisplayGeom.EMPTY.node) return false;
	if (type.isDescendentOf(BIMType.Building) && node.props.buildingPreEvacuationTime.equals("-1") && node.props.buildingOccProfilesList.equals("-1")) return false;
	if (type.isDescendentOf(BIMType.BuildingElementProxy)) {
	    String name = node.name;
	    if (name.isEmpty()) return true;
	    if (name.contains("Path of Travel") || name.contains("RPC Male") || name.contains("RPC Female")) return false;
	}
	return true;
    }

    /**
     * Walks the whole tree depth first, composing transforms. For each subtraction node with
     * non-empty geometry, it appends that geometry in world space to the list for the node's id.
     * It recurses into every node's children, including those of subtraction nodes.
     */
    private void getHoleGeom(final TransformInfo parentXform, final Collection<IGeomImportSession.Node> nodes, final Map<Long, ArrayList<IGeomNode>> geoms) {
	for (IGeomImportSession.Node node : nodes) {
	    TransformInfo nxform = parentXform.concatenate(node.transform);
	    if (node.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction)) {
		if (node.dg.node !=DisplayGeom.EMPTY.node) {
		    // Several nodes with the same id share one list.
		    List<IGeomNode> holeGeom = geoms.computeIfAbsent(node.id, id -> new ArrayList<>());
		    holeGeom.add(node.dg.node.transform(nxform));
		}
	    }
	    getHoleGeom(nxform,node.children,geoms);
	}
    }

    /**
     * Reduces each id's list to one geometry node. A single piece is used as is, and several
     * pieces are combined with GeomNodeUtil.newNode. Example: id 7 with one piece and id 9 with
     * two pieces give {7: the piece, 9: a combined node}. Ids with no geometry are absent from the
     * result.
     */
    private Map<Long, IGeomNode> getHoleGeom(final Collection<IGeomImportSession.Node> nodes) {
	final Map<Long, ArrayList<IGeomNode>> geoms = new HashMap<>();
	getHoleGeom(TransformUtil.IDENTITY_INFO, nodes, geoms);
	final Map<Long, IGeomNode> hgeoms = new HashMap<>();
	for (Map.Entry<Long, ArrayList<IGeomNode>> entry : geoms.entrySet()) {
	    if (entry.getValue().size()==1) {
		hgeoms.put(entry.getKey(), entry.getValue().get(0));
		continue;
	    }
	    // Drops the list's spare capacity before it is handed to newNode.
	    entry.getValue().trimToSize(); //paranoid!
	    hgeoms.put(entry.getKey(), GeomNodeUtil.newNode(entry.getValue()));
	}
	return hgeoms;
    }

    @Override
    public Result read(EvdatorApp app, String fn, IPropertySet options) {
        System.out.println("Converting CAD file: " + fn);
        final List<IMerlinObj> newGeoms = new ArrayList<>();

        //init display options
        options.set(CadImportUI.INCLUDE_ELEMENT_SUBTRACTIONS, true);
        Collection<IGeomImportSession.Node> nodes = CadImportUI.finalizeResult(options);
	Map<Long,IGeomNode> holeGeom = getHoleGeom(nodes);
	
	Predicate<IGeomImportSession.Node> nodeFilter = n -> !n.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction);
	nodes = CadImportUI.filter(nodes, nodeFilter);

	for (IGeomImportSession.Node node : nodes) {
	    // Each root starts from the identity transform.
	    newGeoms.add(convert(options, holeGeom, TransformUtil.IDENTITY_INFO, node));
	}

        //add the background quad
        DisplayGeom bgquad = CadImportUI.createBackgroundQuad(options, () -> {
            AABox importBounds = new AABox();
            for (GeomComposite<? extends IMerlinObj> group : theUtil.filter(newGeoms, GeomComposite.class)) {
                for (ImportedGeom geom : group.getDeepMembers(ImportedGeom.class)) {
                    geom.getGeom().getBoundingBox(importBounds);
                }
            }
            return importBounds;
        });
        // A null result means no quad is added. A quad with infinite bounds is also skipped, and
        // any other quad is inserted at index 0 so it comes first.
        if (bgquad != null) {
            ImportedGeom ig = createBackgroundQuad(bgquad);
            if (!ig.getBounds().isInfinite()) {
                newGeoms.add(0, ig);
            }
        }

        //params of the group
        String name = new File(fn).getName();
        GeomComposite root = new GeomComposite<>(name);
        root.addAll(newGeoms);

        return new Result(root);
    }
    
    /**
     * Create a background quad for the specified bounds and color.
     */
    public static ImportedGeom createBackgroundQuad(AABox geomBounds, Color color) {
        // Builds the quad geometry from the bounds and colour, then wraps it with the DisplayGeom
        // overload.
        DisplayGeom dg = CadImportUI.createBackgroundQuad(geomBounds, color);
        return createBackgroundQuad(dg);
    }
    
    /**
     * Create a background quad for the specified DisplayGeom.
     */
    public static ImportedGeom createBackgroundQuad(DisplayGeom dg) {
        // The quad gets a localized name and is marked IGNORED, like nodes rejected by
        // testFloorExtract.
        String name = Intl.intl("background");
        ImportedGeom ig = new ImportedGeom(name, dg);
        ig.setImportedType(ImportType.IGNORED);
        return ig;
    }
    
}
