/*
 * Gathers the materials that a set of imported geometries refer to through their geometry and
 * display properties.
 */
package evdator.actions.importgeom;

import java.util.Collection;
import java.util.Set;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsUtil;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

import evdator.data.ImportedGeom;
import evdator.data.material.Material;

public class ImportUtil {

	public static void getUsedMaterials(Collection<? extends ImportedGeom> newGeoms, Collection<Material> used){
		// The identity set removes duplicates by reference while keeping first-seen order.
		Set<IMaterial> usedMats = new LinkedIdentityHashSet<>();
		for(ImportedGeom ig : newGeoms){
			IGeomNode geom = ig.getGeom();
			IPropsSrc props = ig.getDisplayProps();
			PropsUtil.getReferencedMaterials(geom, props, usedMats);
		}
		// Only entries that are Material instances are appended; used is added to, not cleared.
		used.addAll(theUtil.filter(usedMats, Material.class));
	}	
	
}
