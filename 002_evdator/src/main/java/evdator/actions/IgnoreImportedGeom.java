/*
 * Marks every deep-selected imported geometry as IGNORED in one undoable step. The constructor
 * subscribes to ImportedGeom selection changes, and update keeps the action enabled only while the
 * selection, deep members included, holds at least one.
 */
package evdator.actions;

import java.util.Collection;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.ImportType;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;

public class IgnoreImportedGeom extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new IgnoreImportedGeom(), Intl.intl("Exclude from room extraction"));
	
	public IgnoreImportedGeom() {
		SelectionObserver.add(this, ImportedGeom.class);
		// Runs update once now so the enabled state is correct before the first selection event
		// arrives.
		update(null);
	}
	
	@Override
	public void update(Events events) {
		setEnabled(!EvdatorApp.getApp().getData().selection.isDeepEmpty(ImportedGeom.class));
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Exclude from room extraction"));
				Collection<ImportedGeom> objs = md.selection.getDeepSelected(ImportedGeom.class);
				// Saves each object's imported type before the loop changes it, so undo can put
				// the old values back.
				Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_IMPORTED_TYPE);
				for (ImportedGeom ig : objs) ig.setImportedType(ImportType.IGNORED);
			Undo.end(md);
		}
	}
}
