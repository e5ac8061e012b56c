/*
 * Applies one fixed state and options value, set at construction, to every deep-selected imported
 * geometry as a single undo step named by d_name. The action watches ImportedGeom selection and is
 * enabled only while at least one is selected.
 */
package evdator.actions;

import java.util.Collection;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;

public class ImportedGeomOpts extends AMerlinOp implements IEventObserver {
	private final String d_name;
	private final int d_options;
	private final boolean d_state;
	
	public ImportedGeomOpts(String name, boolean state, int options) {
		d_name = name;
		d_options = options;
		d_state = state;
		
		SelectionObserver.add(this, ImportedGeom.class);
		// Sets the enabled state at once instead of waiting for the first selection event.
		update(null);
	}
	
	@Override
	public void update(Events events) {
		setEnabled(!EvdatorApp.getApp().getData().selection.isDeepEmpty(ImportedGeom.class));
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(d_name);
				Collection<ImportedGeom> objs = md.selection.getDeepSelected(ImportedGeom.class);
				// Records each object's options before setOptions runs, so undo restores the prior
				// values.
				Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_OPTIONS);
				for (ImportedGeom ig : objs) {
					ig.setOptions(d_state, d_options);
				}
			Undo.end(md);
		}
	}
	
}
