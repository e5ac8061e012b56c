package evdator.actions.importgeom;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pyroloader.IPyroDataStore;

import melvotra.geometry.AABox;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.WallGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;

import evdator.data.EvdatorData;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.ImportType;
import evdator.data.ImportedGeom;
import evdator.data.material.Material;
import evdator.data.material.MaterialCache;
import evdator.geom.GeomUtil;

/**
 * Turns a model loaded through pyroloader into evdator geometry: the floors of the meshes and the objects,
 * as {@link ImportedGeom}s in {@link GeomComposite}s, their materials taken through the import's
 * {@link MaterialCache}.
 */
public class PyroGeomConverter {

	private final IPropertySet d_options;
	private final IPyroDataStore d_data;
	/** loader material -> material of the cache */
	private final Map<IMaterial, IMaterial> d_mats = new IdentityHashMap<>();

	public PyroGeomConverter(IPropertySet ioptions, IPyroDataStore data){
		d_options = ioptions;
		d_data = data;
	}

	/** @return the geometry classes the converter takes: those with faces */
	public static Set<Class<? extends IGeom>> getSupportedPyroGeomTypes(){
		return Set.of(AABoxGeom.class, WallGeom.class, ExtrudedPoly.class, GeomGroup.class, Mesh.class);
	}

	/**
	 * @return per mesh, the floor of the meshes' union that lies in it (a face shared by meshes goes to the
	 * first), as a floor object named after the mesh
	 */
	public List<ICompElement> convertGrids(){
		List<? extends IPyroDataStore.IGrid> grids = d_data.getGrids();
		List<AABox> bounds = new ArrayList<>(grids.size());
		for(IPyroDataStore.IGrid grid : grids){
			bounds.add(grid.getBounds());
		}
		Model merged = PyroUtil.mergeGrids(bounds);
		PyroUtil.deleteNonFloorBoundaries(merged);
		
		List<ICompElement> result = new ArrayList<>();
		Set<Face> used = new IdentityHashSet<>();
		for(int m=0;m<grids.size();m++){
			List<IFace> faces = new ArrayList<>();
			for(Face face : PyroUtil.getGridFaces(merged, m)){
				IFace gface = used.add(face) ? GeomUtil.toGeomFace(face) : null;
				if(gface!=null){
					faces.add(gface);
				}
			}
			if(!faces.isEmpty()){
				IGeom geom = melvotra.geometry.objs.GeomUtil.group(faces);
				ImportedGeom floor = new ImportedGeom(grids.get(m).getName(), GeomNodeUtil.newNode(geom), IPrimProps.DEF);
				floor.setImportedType(ImportType.FLOOR);
				result.add(floor);
			}
		}
		return result;
	}

	/** @return a group of the given name holding the model's objects, groups kept */
	public ICompElement convertObjects(String rootName){
		GeomComposite<ICompElement> root = new GeomComposite<>(rootName);
		for(IPyroDataStore.INode node : d_data.getObjects()){
			root.add(convert(node));
		}
		return root;
	}

	private ICompElement convert(IPyroDataStore.INode node){
		DisplayGeom dg = node.getDisplayGeom();
		if(dg==null){
			GeomComposite<ICompElement> group = new GeomComposite<>(node.getName());
			for(IPyroDataStore.INode child : node.getChildren()){
				group.add(convert(child));
			}
			return group;
		}
		
		//take the materials through the cache
		IMaterial[] mats = (IMaterial[])GeomUtil.getCadGeomProp(dg.node, dg.props, EvdatorData.MATERIAL);
		for(int m=0;m<mats.length;m++){
			if(mats[m]!=null){
				mats[m] = d_mats.computeIfAbsent(mats[m], this::toMaterial);
			}
		}
		dg = GeomUtil.setCadGeomProp(dg.node, dg.props, EvdatorData.MATERIAL, mats);
		
		ImportedGeom obj = new ImportedGeom(node.getName(), GeomUtil.finalizeTexCoords(dg.node, dg.props), dg.props);
		obj.set(ImportedGeom.PROP_OBJECT_TYPE, node.getObjectType());
		obj.setBIMType(node.getBIMType());
		obj.setImportedType(obj.getImportedTypeFromBIMType());
		return obj;
	}

	private IMaterial toMaterial(IMaterial pyroMat){
		//copy the attributes: the loader's own classes stay out of the model
		MatAttrs attrs = new MatAttrs().mergeWith(pyroMat.getAttributes(), IMatAttrs.ALL);
		Material mat = new Material(d_data.getMaterialName(pyroMat), attrs);
		return d_options.get(ImportOptions.MAT_CACHE).get().add(mat);
	}
}
