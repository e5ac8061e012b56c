/*
 * Replaces the imported texture coordinates of each selected ImportedGeom with the default set, as
 * one undoable step. The action is enabled only while the deep selection holds an ImportedGeom,
 * and it rechecks on selection events. Under the write lock it first computes every new geometry,
 * then records a property-restore undo entry for only the changed objects, then applies the new
 * geometry.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.geom.GeomUtil;

public class RemoveImportedUVAction extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(
			new RemoveImportedUVAction(),
			Intl.intl("Remove Imported Texture Coordinates,-,Removes the imported texture coordinates attached to the object and uses default texture coordinates instead."));
	
	public RemoveImportedUVAction() {
		SelectionObserver.add(this, ImportedGeom.class);
		this.update(null);
	}

	protected Collection<ImportedGeom> getObjs(EvdatorData md) {
		return md.selection.getDeepSelected(ImportedGeom.class);
	}
	
	@Override
	public void update(Events events) {
		this.setEnabled(!getObjs(EvdatorApp.getApp().getData()).isEmpty());
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try( EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Remove Imported Texture Coordinates"));

			Collection<ImportedGeom> geoms = getObjs(md);
			
			// Keeps the changes in selection order, keyed by object identity.
			Map<ImportedGeom, IGeomNode> changes = new LinkedIdentityHashMap<>();
			
			for( ImportedGeom obj : geoms ) {
				IGeomNode geom = obj.getGeom();
				IGeomNode newGeom = geom.initUVElements(GeomUtil.DEFUV);
				// When initUVElements returns the same node, that object gets neither an undo
				// entry nor a setGeom call.
				if( geom != newGeom ) {
					changes.put(obj, newGeom);
				}				
			}
			
			if( !changes.isEmpty() ) {
				// The restore entry is recorded before any setGeom call, while PROP_GEOM still
				// holds the old geometry.
				Undo.insertUndoEntry_propRestore(
						md, 
						new ArrayList<>(changes.keySet()),
						ImportedGeom.PROP_GEOM);
				for ( Map.Entry<ImportedGeom, IGeomNode> change : changes.entrySet() ) {
					change.getKey().setGeom(change.getValue());
				}
			}
			
			Undo.end(md);
		}
	}
}
